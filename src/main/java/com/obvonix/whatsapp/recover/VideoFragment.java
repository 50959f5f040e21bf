/*
 * Streams a video from a fixed HTTPS address in a VideoView with playback controls, next to a
 * banner ad and an interstitial ad. onCreateView() inflates the layout, sets up the
 * MediaController, starts both ad loads and then starts playback. onDestroyView() stops playback
 * and destroys the banner.
 */
package com.obvonix.whatsapp.recover;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class VideoFragment extends Fragment {

    /**
     * Assigned in onCreateView() and read again in onDestroyView() to stop playback.
     */
    private VideoView videoView;

    private AdView adView ;
    private InterstitialAd interstitialAd;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the stream and the banner when this fragment's view goes away. videoView and
        // adView are set in onCreateView(), which must have run first.
        videoView.stopPlayback();
        adView.destroy();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_vide, container, false);

        videoView = (VideoView) rootView.findViewById(R.id.webview);
        MediaController mediaController = new MediaController(getContext());
        // The anchor is set here, and the controller is attached to the view only later, just
        // before playback starts.
        mediaController.setAnchorView(videoView);

        //инициализируем Mobile Ads SDK
        MobileAds.initialize(getActivity().getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        interstitialAd = new InterstitialAd(getActivity().getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.banner_ad_unit_id_iner));
        AdRequest adRequest2 = new AdRequest.Builder().build();


        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Shown only while the fragment is resumed. An ad that loads after the user has
                // left is not shown, and it is not requested again.
                if (isResumed()) interstitialAd.show();
            }
        });

        interstitialAd.loadAd(adRequest2);


        // Kept in a field so onDestroyView() can destroy it.
        adView = (AdView) rootView.findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        videoView.setMediaController(mediaController);
        // The address is fixed and parsed into a Uri, so playback needs network access.
        String path = "https://web.whatsapp.com/whatsapp-webclient-login_a0f99e8cbba9eaa747ec23ffb30d63fe.mp4";
        videoView.setVideoURI(Uri.parse(path));
        videoView.requestFocus();
        // start() is called right after the URI is set. VideoView starts playing once the stream
        // is prepared.
        videoView.start();
        return rootView;
    }

}
