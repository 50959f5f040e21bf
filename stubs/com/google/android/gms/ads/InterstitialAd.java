/*
 * Stand-in for the Google Mobile Ads SDK, which is not rebuilt here: no network and no ad. Only
 * the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** A load finds no ad, so its listener is never told of one and there is nothing to show. */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest request) {
    }

    public void show() {
    }
}
