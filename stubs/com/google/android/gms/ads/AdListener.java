package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's AdListener (the SDK can't be had here): callbacks that do nothing by default. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
