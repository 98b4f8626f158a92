package app.ads;

import android.app.Activity;
import android.view.View;

/**
 * A base class with empty handlers; subclasses override only what they need. Adapters call these
 * from SDK callbacks. HouseAdsAdapter calls them directly inside its load and attach methods.
 */
public class AdEvents {
    /**
     * Fired when the banner receives ads
     */
    public void onBannerLoaded(View view, String placement, AdAdapter adAdapter) {}

    /**
     * Fired when the banner failed to load
     */
    public void onBannerFailed(View view, String placement, AdAdapter adAdapter) {}

    /**
     * Fired when the banner receives a click
     */
    public void onBannerClicked() {}

    /**
     * Fired when the interstitial ad receives load
     */
    public void onInterstitialLoaded(Activity activity, String placement, AdAdapter adAdapter) {}

    /**
     * Fired when the interstitial ad failed to load
     */
    public void onInterstitialFailed(Activity activity, String placement, AdAdapter adAdapter) {}

    /**
     * Fired when the interstitial ad receives a click
     */
    public void onInterstitialClicked() {}

    /**
     * Fired when the reward ad failed to load
     */
    public void onRewardedFailed(Activity activity, String placement, AdAdapter adAdapter) {}

    /**
     * Fired when the reward ad is loaded
     */
    public void onRewardedLoaded(Activity activity, String placement, AdAdapter adAdapter) {}

    /**
     * Fired when the user gets rewarded
     */
    public void onRewarded() {}
}
