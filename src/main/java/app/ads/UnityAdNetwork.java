/*
 * Wraps the UnityAds SDK as an AdAdapter that offers interstitials and rewarded videos only.
 * Banner requests are passed straight back as failures so the manager moves on. Each load stores
 * the calling activity and the app-level placement key, then maps that key to a Unity placement ID
 * through the placements map. The result is reported to the AdEvents listener right away if the
 * SDK is ready, or later through the SDK callbacks. The SDK is initialized once, on the first
 * load, with this adapter's callback object.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.Map;

public class UnityAdNetwork implements AdAdapter {
    /**
     * The SDK reports Unity placement IDs, while the listener receives the app-level placement and
     * activity kept from the most recent load.
     */
    private IUnityAdsListener adsListener = new IUnityAdsListener() {
        @Override
        public void onUnityAdsReady(String placement) {
            if (placement.equals("rewardedVideo")) {
                listener.onRewardedLoaded(activity, videoPlacement, UnityAdNetwork.this);
            } else if (placement.equals("video")) {
                listener.onInterstitialLoaded(activity, interstitialPlacement, UnityAdNetwork.this);
            }
        }

        @Override
        public void onUnityAdsStart(String placement) {

        }

        @Override
        public void onUnityAdsFinish(String placement, UnityAds.FinishState finishState) {
            // Called for every finished ad, whatever its placement or finish state.
            listener.onRewarded();
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String placement) {
            // Any error not on the rewarded placement, including one with no placement, is
            // reported as an interstitial failure.
            if ("rewardedVideo".equals(placement)) {
                listener.onRewardedFailed(activity, videoPlacement, UnityAdNetwork.this);
            } else {
                listener.onInterstitialFailed(activity, interstitialPlacement, UnityAdNetwork.this);
            }
        }
    };
    private String gameId;
    private AdEvents listener;
    private Activity activity;
    private String videoPlacement;
    private Map<String, String> placements;
    private String interstitialPlacement;

    public UnityAdNetwork(Context context, String gameId, Map<String, String> placements, AdEvents listener) {
        this.gameId = gameId;
        this.placements = placements;
        this.listener = listener;
    }

    private void initUnityAds(Activity screen) {
        // Only the first initialization registers a listener. Later instances reuse the
        // already-initialized SDK, and its callbacks go to the first instance's adsListener.
        if (!UnityAds.isInitialized()) {
            UnityAds.initialize(screen, gameId, adsListener);
        }
    }

    @Override
    public void releaseInterstitial() {

    }

    @Override
    public void attachBanner(View container, String placement) {
        // Banners are not supported here, so hand over to the next network
        listener.onBannerFailed(container, placement, this);
    }

    @Override
    public void hideBanner() {

    }

    @Override
    public void clearBanner() {

    }

    @Override
    public void loadInterstitial(Activity screen, String placement) {
        this.activity = screen;
        this.interstitialPlacement = placement;
        initUnityAds(screen);
        // When the ad is not ready yet, nothing is reported now, and onUnityAdsReady reports the
        // load once the SDK has one.
        if (UnityAds.isReady(placements.get(interstitialPlacement))) {
            listener.onInterstitialLoaded(activity, interstitialPlacement, this);
        }
    }

    @Override
    public void showInterstitial() {
        // Shows nothing if the ad is not ready. showInterstitial needs a prior loadInterstitial
        // for the activity and placement.
        if (UnityAds.isReady(placements.get(interstitialPlacement))) {
            UnityAds.show(activity, placements.get(interstitialPlacement));
        }
    }

    @Override
    public void loadRewarded(Activity screen, String placement) {
        this.activity = screen;
        this.videoPlacement = placement;
        initUnityAds(screen);
        if (UnityAds.isReady(placements.get(videoPlacement))) {
            listener.onRewardedLoaded(activity, videoPlacement, this);
        }
    }

    @Override
    public void destroy(Activity screen) {

    }

    @Override
    public String getName() {
        // This name is what the manager stores and matches when it restores the last network used.
        return "Unity3D";
    }
}
