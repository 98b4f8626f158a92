/*
 * Adapts the Google Mobile Ads SDK to AdAdapter: the constructor initializes the SDK with the app
 * key and keeps a map from placement key to ad unit ID. Each load call stores the activity and
 * placement, builds a request and returns; the SDK later calls the listener fields, which forward
 * results to AdEvents with the stored placement and this adapter. Because those fields hold only
 * the latest call, a callback reports the placement of the most recent load of that kind. Banners
 * are AdViews already in the layout; attachBanner finds them, and hideBanner sets them GONE so a
 * later attach requests again.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Map;

import app.util.Log2;

public class AdmobAdapter implements AdAdapter {
    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedAd;
    private AdView bannerAd;
    /**
     * Maps the placement keys passed to the load and attach methods to the unit IDs sent to the
     * SDK.
     */
    private Map<String, String> unitIds;
    private AdEvents events;
    private String rewardPlacement;
    private String bannerPlacement;
    private String interstitialPlacement;
    private View bannerContainer;
    private Activity activity;

    public AdmobAdapter(Context context, String appKey, Map<String, String> unitIds, AdEvents adEvents) {
        this.events = adEvents;
        this.unitIds = unitIds;
        MobileAds.initialize(context,  appKey);
    }

    @Override
    public void loadInterstitial(Activity activity, String adUnitKey) {
        this.activity = activity;
        interstitialPlacement = adUnitKey;
        // A new InterstitialAd is created on every call, replacing the previous one, so
        // showInterstitial only sees the latest request.
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(unitIds.get(interstitialPlacement));
        interstitialAd.setAdListener(interstitialListener);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void loadRewarded(Activity activity, String adUnitKey) {
        this.activity = activity;
        rewardPlacement = adUnitKey;
        // The listener is attached before loading so that the load result reaches rewardListener.
        rewardedAd = MobileAds.getRewardedVideoAdInstance(activity);
        rewardedAd.setRewardedVideoAdListener(rewardListener);
        loadRewardedAd();
    }

    /**
     * Also called after a rewarded video closes, reusing the stored rewardPlacement to request the
     * next one.
     */
    private void loadRewardedAd() {
        rewardedAd.loadAd(unitIds.get(rewardPlacement), new AdRequest.Builder().build());

    }

    @Override
    public void showInterstitial() {
        // Does nothing when no interstitial was requested or it has not finished loading; nothing
        // is queued to show later.
        if(interstitialAd!=null && interstitialAd.isLoaded()){
            interstitialAd.show();
        }
    }

    @Override
    public void releaseInterstitial() {
        // Not applicable
    }

    /**
     * Accepts an AdView itself or the first AdView among a LinearLayout's direct children; null
     * returns null, and any other view, or a LinearLayout with no AdView child, throws
     * NullPointerException.
     */
    private AdView findAdView(View view){
        if(view==null){
            return null;
        }

        if(view instanceof AdView){
            return (AdView)view;
        }

        if(view instanceof LinearLayout){
            LinearLayout linearLayout = (LinearLayout)view;
            for(int i = 0; i< linearLayout.getChildCount(); i++){
                View child = linearLayout.getChildAt(i);
                if(child instanceof AdView){
                    return (AdView)child;
                }
            }
        }

        throw new NullPointerException("View is not an AdView, nor a LinearLayout with AdView child");
    }

    @Override
    public void attachBanner(View view, String adUnitKey) {
        bannerContainer = view;
        bannerPlacement = adUnitKey;
        bannerAd = findAdView(view);

        // A request is made only when the banner is GONE, so attaching again while it is visible
        // just updates listener, container and placement; after a failure or click hides it, the
        // next attach loads a new ad.
        if(bannerAd!=null){
            bannerAd.setAdListener(bannerListener);
            try {
                if (bannerAd.getVisibility() == View.GONE) {
                    bannerAd.setVisibility(View.VISIBLE);
                    bannerAd.loadAd(new AdRequest.Builder().build());
                }
            } catch (Exception e){
                Log2.error("AdmobAds", "Error changing adView banner visibility" + e.getMessage());
            }
        }
    }

    @Override
    public void clearBanner() {

    }

    private AdListener bannerListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            Log2.debug("AdmobAds", "onAdLoaded");
            events.onBannerLoaded(bannerContainer, bannerPlacement, AdmobAdapter.this);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log2.debug("AdmobAds", "onAdFailedToLoad " + errorCode);
            // Hiding first leaves the view GONE, which lets the next attachBanner send a fresh
            // request.
            hideBanner();
            events.onBannerFailed(bannerContainer, bannerPlacement, AdmobAdapter.this);
        }

        @Override
        public void onAdOpened() {
            Log2.debug("AdmobAds", "onAdOpened");
        }

        @Override
        public void onAdLeftApplication() {
            Log2.debug("AdmobAds", "onAdLeftApplication");

            // Leaving the app through the banner hides it and reports a click, again leaving it
            // ready to reload on the next attach.
            hideBanner();
            events.onBannerClicked();
        }

        @Override
        public void onAdClosed() {
            Log2.debug("AdmobAds", "onAdClosed");
        }
    };

    private AdListener interstitialListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            Log2.debug("AdmobAds", "onAdLoaded");
            events.onInterstitialLoaded(activity, interstitialPlacement, AdmobAdapter.this);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log2.debug("AdmobAds", "onAdFailedToLoad " + errorCode);
            events.onInterstitialFailed(activity, interstitialPlacement, AdmobAdapter.this);
        }

        @Override
        public void onAdOpened() {
            Log2.debug("AdmobAds", "onAdOpened");
        }

        @Override
        public void onAdLeftApplication() {
            Log2.debug("AdmobAds", "onAdLeftApplication ");
            events.onInterstitialClicked();
        }

        @Override
        public void onAdClosed() {
            Log2.debug("AdmobAds", "onAdClosed");
        }
    };

    private RewardedVideoAdListener rewardListener = new RewardedVideoAdListener() {

        @Override
        public void onRewardedVideoAdLoaded() {
            Log2.debug("AdmobAds", "onRewardedVideoAdLoaded");
            events.onRewardedLoaded(activity, rewardPlacement, AdmobAdapter.this);
        }

        @Override
        public void onRewardedVideoAdOpened() {
            Log2.debug("AdmobAds", "onRewardedVideoAdOpened");
        }

        @Override
        public void onRewardedVideoStarted() {
            Log2.debug("AdmobAds", "onRewardedVideoStarted");
        }

        // On close, the next video is requested with the stored placement, so a rewarded ad stays
        // pending without another loadRewarded call.
        @Override
        public void onRewardedVideoAdClosed() {
            Log2.debug("AdmobAds", "onRewardedVideoAdClosed");

            // Load next video
            AdmobAdapter.this.loadRewardedAd();
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            Log2.debug("AdmobAds", "onRewardedVideoAdClosed");
            events.onRewarded();
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            events.onRewardedFailed(activity, rewardPlacement, AdmobAdapter.this);
        }
    };

    @Override
    public void hideBanner() {
        if(bannerAd!=null){
            try {
                bannerAd.setVisibility(View.GONE);
            } catch (Exception e){
                Log2.error("AdmobAds", "Error changing adView banner visibility" + e.getMessage());
            }
        }
    }

    @Override
    public void destroy(Activity activity) {
        // Only the rewarded ad is torn down; interstitial and banner references are left as they
        // are.
        if(rewardedAd!=null){
            rewardedAd.destroy(activity);
        }
    }

    @Override
    public String getName() {
        return "Admob";
    }
}
