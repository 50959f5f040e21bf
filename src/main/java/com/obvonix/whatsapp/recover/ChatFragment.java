/*
 * Shows the stored messages in a ListView fed by DatabaseHelper, next to a banner ad and an
 * interstitial ad, and rebuilds the list when the application sends a "refresh" action.
 * onCreateView() builds the store and adapter, starts both ad loads, then registers the fragment
 * with RecoverApplication as a RefreshListener. onDestroyView() removes that registration.
 * onRefresh() posts its work to the activity's UI thread before it touches the list.
 */
package com.obvonix.whatsapp.recover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.obvonix.whatsapp.recover.adapter.MessageListAdapter;
import com.obvonix.whatsapp.recover.application.RecoverApplication;
import com.obvonix.whatsapp.recover.database.DatabaseHelper;
import com.obvonix.whatsapp.recover.listener.RefreshListener;

public class ChatFragment extends Fragment implements RefreshListener{

    /**
     * Replaced with a new instance on each refresh, never updated in place, so any adapter state
     * such as scroll position is not carried over.
     */
    private MessageListAdapter adapter;
    private ListView listView;

    /**
     * Created from the application context for each new view, and also passed to the adapter, so
     * list and adapter share one helper.
     */
    private DatabaseHelper store;
    private RecoverApplication app ;
    private AdView adView ;
    private InterstitialAd interstitialAd;


    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Removes the listener added in onCreateView(). app is assigned only there, so that must
        // have run first.
        this.app.removeRefreshListener(this);

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_main, container, false);


        listView = (ListView) rootView.findViewById(R.id.mobile_list);
        store = new DatabaseHelper(getActivity().getApplicationContext());

        //инициализируем Mobile Ads SDK
        MobileAds.initialize(getActivity().getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // A new interstitial is requested each time the view is created, and it is shown as soon
        // as it loads.
        interstitialAd = new InterstitialAd(getActivity().getApplicationContext());

        interstitialAd.setAdUnitId(getString(R.string.banner_ad_unit_id_iner));
        AdRequest adRequest2 = new AdRequest.Builder().build();


        // Set before loadAd() below, so the onAdLoaded callback for this request reaches the
        // listener.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }
        });

        interstitialAd.loadAd(adRequest2);


        adView = (AdView) rootView.findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);


        // The first list is a snapshot of store.getMessages() at the time the view is created.
        adapter = new MessageListAdapter(getActivity(),store.getMessages(),store);
        listView.setAdapter(adapter);

        // The cast holds only when the application class is RecoverApplication; otherwise it
        // throws ClassCastException.
        this.app = (RecoverApplication) getActivity().getApplicationContext();
        // From here on refresh actions reach this fragment until onDestroyView() removes it.
        this.app.addRefreshListener(this);

        return rootView;
    }

    @Override
    public void onRefresh(final String action) {
        // Any action other than "refresh", null included, ends up as a runnable that does nothing.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(action != null && action.equals("refresh")) {
                    // Reads getMessages() again and sets a new adapter, so rows added to the store
                    // since the last load appear.
                    adapter = new MessageListAdapter(getActivity(), store.getMessages(), store);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                }
            }
        });

    }

}
