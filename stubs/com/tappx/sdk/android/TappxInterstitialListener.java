package com.tappx.sdk.android;

/** Stand-in for the Tappx SDK's TappxInterstitialListener (the SDK can't be had here). */
public interface TappxInterstitialListener {

    void onInterstitialLoaded(TappxInterstitial interstitial);

    void onInterstitialLoadFailed(TappxInterstitial interstitial, TappxAdError error);

    void onInterstitialShown(TappxInterstitial interstitial);

    void onInterstitialClicked(TappxInterstitial interstitial);

    void onInterstitialDismissed(TappxInterstitial interstitial);
}
