package com.tappx.sdk.android;

import android.content.Context;

/** Stand-in for the Tappx SDK's TappxInterstitial (the SDK can't be had here): never has an ad; every load reports failure to its listener. */
public class TappxInterstitial {

    private TappxInterstitialListener listener;

    public TappxInterstitial(Context context, String appKey) {
    }

    public void setListener(TappxInterstitialListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (listener != null) {
            listener.onInterstitialLoadFailed(this, TappxAdError.NO_FILL);
        }
    }

    public boolean isReady() {
        return false;
    }

    public void show() {
    }

    public void destroy() {
    }
}
