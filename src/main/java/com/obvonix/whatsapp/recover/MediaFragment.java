/*
 * Lists recovered media files from DatabaseHelper in a RecyclerView through an AudioAdapter, next
 * to banner and interstitial ads, and reacts to refresh actions from RecoverApplication.
 * onCreateView() resolves three folders, "whatsapp", "image" and "video", under the app's private
 * files directory, builds the store and adapter, and registers the fragment as a RefreshListener.
 * onRefresh() reloads on "refreshMedia", removes the selected entries from store and disk on
 * "deleteMedia", and empties the three folders on "ecrase", then installs a new adapter. onPause()
 * and onDestroyView() stop audio in both the application and the adapter, and onDestroyView() also
 * unregisters.
 */
package com.obvonix.whatsapp.recover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.obvonix.whatsapp.recover.adapter.AudioAdapter;
import com.obvonix.whatsapp.recover.application.RecoverApplication;
import com.obvonix.whatsapp.recover.database.DatabaseHelper;
import com.obvonix.whatsapp.recover.database.FileItem;
import com.obvonix.whatsapp.recover.listener.RefreshListener;

import java.io.File;

public class MediaFragment extends Fragment implements RefreshListener{

    private RecyclerView recyclerView;
    private DatabaseHelper store;
    private AudioAdapter adapter;
    /**
     * The three folders that deleteMedia and ecrase remove files from; a file's name prefix
     * decides its folder.
     */
    private File whatsappDir;
    private File imageDir;
    private File videoDir;

    private AdView adView ;
    private InterstitialAd interstitialAd;


    private RecoverApplication app ;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.app.removeRefreshListener(this);
        // Audio is stopped both in the application and in the adapter. The adapter is
        // null-checked, while app relies on onCreateView() having run.
        this.app.stopOpus();
        if(this.adapter != null)
            this.adapter.releasePlayer();
    }

    /**
     * Stops audio before super.onPause(). app is set only in onCreateView(), so that must have run
     * first.
     */
    @Override
    public void onPause() {


        this.app.stopOpus();
        if(this.adapter != null)
            this.adapter.releasePlayer();

        super.onPause();
    }

    /**
     * Path of the activity's private files directory as a string, assigned in onCreateView() and
     * used as the parent of the three folders.
     */
    String filesDir;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_media, container, false);

        //инициализируем Mobile Ads SDK
        MobileAds.initialize(getActivity().getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        adView = (AdView) rootView.findViewById(R.id.adView);
        interstitialAd = new InterstitialAd(getActivity().getApplicationContext());

        interstitialAd.setAdUnitId(getString(R.string.banner_ad_unit_id_iner));
        AdRequest adRequest2 = new AdRequest.Builder().build();


        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }
        });

        interstitialAd.loadAd(adRequest2);



        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvmedia);

        filesDir = getActivity().getFilesDir().toString();
        whatsappDir = new File(filesDir,"whatsapp");
        imageDir = new File(filesDir,"image");
        videoDir = new File(filesDir,"video");
        store = new DatabaseHelper(getActivity().getApplicationContext());
        this.app = (RecoverApplication) getActivity().getApplicationContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the activity, and the file list is read from the store at this moment.
        adapter = new AudioAdapter(store.getFiles(getActivity()),getActivity());
        recyclerView.setAdapter(adapter);
        // Registered only after recyclerView, store and adapter are assigned, because onRefresh()
        // uses all three.
        this.app.addRefreshListener(this);

        return rootView;
    }



    @Override
    public void onRefresh(final String action) {

        // Each branch builds a new adapter, and the shared setAdapter() call at the end installs
        // it. A null or unknown action returns before that call, so the list is left as it is.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(action != null && action.equals("refreshMedia")) {

                    // A new layout manager is set along with each new adapter.
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
                    adapter = new AudioAdapter(store.getFiles(getActivity()),getActivity());
                }else if(action != null && action.equals("deleteMedia")){
                    // The selection is read from the current adapter before it is replaced below,
                    // so this loop must run first. Each item is removed from the store by id, then
                    // from disk.
                    for(FileItem file : adapter.getSelectedItems() ){
                        store.deleteFile(file.getId());
                        String fileName = file.getFileName();
                        File filetodel;
                        // Routes by a case-sensitive prefix. For example, "IMG-1.jpg" goes to
                        // imageDir and "VID-2.mp4" to videoDir, while any other name, such as
                        // "img-3.jpg", goes to whatsappDir.
                        if(fileName.startsWith("IMG"))
                            filetodel = new File(imageDir.getAbsolutePath() +"/"+fileName);
                        else if (fileName.startsWith("VID"))
                            filetodel = new File(videoDir.getAbsolutePath() +"/"+fileName);
                        else
                            filetodel = new File(whatsappDir.getAbsolutePath() +"/"+fileName);
                        // The boolean from delete() is not read, and the store row was already
                        // removed above.
                        filetodel.delete();
                    }
                    // The selection kept by the application is reset to an empty string, then the
                    // adapter's own selection is cleared.
                    app.setSelectedMedia("");
                    adapter.clearSelection();
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    adapter = new AudioAdapter(store.getFiles(getActivity()),getActivity());

                }else if(action != null && action.equals("ecrase")) {
                    // Only files on disk are deleted in this branch. The store is not changed
                    // before getFiles() runs again below.
                    File whatsappFilesArray[] = whatsappDir.listFiles();
                    File imageFilesArray[] = imageDir.listFiles();
                    File videoFilesArray[] = videoDir.listFiles();
                    for (File file : whatsappFilesArray) {
                        file.delete();
                    }
                    for (File file : imageFilesArray) {
                        file.delete();
                    }

                    for (File file : videoFilesArray) {
                        file.delete();
                    }

                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
                    adapter = new AudioAdapter(store.getFiles(getActivity()),getActivity());
                }else return;

                // Reached only by the three handled actions, so the adapter built in that branch
                // is installed.
                recyclerView.setAdapter(adapter);

            }
        });

    }

}
