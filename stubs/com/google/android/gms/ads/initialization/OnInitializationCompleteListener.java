/*
 * Stand-in for the Google Mobile Ads SDK, which is not rebuilt here: no network and no ad. Only
 * the members the app calls.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
