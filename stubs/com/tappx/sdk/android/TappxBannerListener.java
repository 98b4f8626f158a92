package com.tappx.sdk.android;

/** Stand-in for the Tappx SDK's TappxBannerListener (the SDK can't be had here). */
public interface TappxBannerListener {

    void onBannerLoaded(TappxBanner banner);

    void onBannerLoadFailed(TappxBanner banner, TappxAdError error);

    void onBannerExpanded(TappxBanner banner);

    void onBannerClicked(TappxBanner banner);

    void onBannerCollapsed(TappxBanner banner);
}
