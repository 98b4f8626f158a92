/*
 * Adapts the Tappx SDK to AdAdapter using one app key for every placement. Banners are created in
 * code as smart-size TappxBanner views appended to a LinearLayout container; they start GONE and
 * load when attachBanner makes them visible, and hiding destroys the banner, so the next attach
 * builds a new one. Interstitials are created afresh on each load, and listener fields forward
 * results to AdEvents with the stored placement. Rewarded ads are never requested; loadRewarded
 * reports failure at once.
 */
package app.ads;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.tappx.sdk.android.TappxAdError;
import com.tappx.sdk.android.TappxBanner;
import com.tappx.sdk.android.TappxBannerListener;
import com.tappx.sdk.android.TappxInterstitial;
import com.tappx.sdk.android.TappxInterstitialListener;

import app.util.Log2;

public class TappxAdapter implements AdAdapter {
    private AdEvents events;
    private Activity activity;
    private TappxBanner tappxBanner;
    private View bannerContainer;
    private String bannerPlacement;
    private String interstitialPlacement;
    private String rewardPlacement;
    private TappxInterstitial interstitial;
    /**
     * The same key builds banners and interstitials; placement keys only label the AdEvents
     * callbacks.
     */
    private String appKey;

    public TappxAdapter(String appKey, AdEvents adEvents) {
        this.events = adEvents;
        this.appKey = appKey;
    }

    /**
     * Appends the new banner to the end of the container; any other view type throws
     * NullPointerException.
     */
    private TappxBanner createBanner(View view){
        if (view instanceof LinearLayout) {

            LinearLayout linearLayout = (LinearLayout) view;
            TappxBanner tappxBanner = new TappxBanner(view.getContext(), appKey);
            tappxBanner.setAdSize(TappxBanner.AdSize.SMART_BANNER);
            linearLayout.addView(tappxBanner);
            return tappxBanner;
        }
        throw new NullPointerException("View is not a LinearLayout");
    }

    @Override
    public void loadInterstitial(Activity activity, String adUnitKey) {
        this.activity = activity;
        interstitialPlacement = adUnitKey;
        interstitial = new TappxInterstitial(activity, appKey);
        interstitial.setListener(interstitialListener);
        interstitial.loadAd();
    }

    @Override
    public void loadRewarded(Activity activity, String adUnitKey) {
        this.activity = activity;
        rewardPlacement = adUnitKey;
        // Fails synchronously, so onRewardedFailed arrives before this method returns.
        events.onRewardedFailed(activity, rewardPlacement, this);
    }

    @Override
    public void showInterstitial() {
        // Shows only when the last requested interstitial is ready; otherwise the call does
        // nothing.
        if(interstitial!=null && interstitial.isReady()){
            interstitial.show();
        }
    }

    @Override
    public void releaseInterstitial() {
        // Destroys the interstitial but keeps the reference; a later loadInterstitial replaces it.
        if(interstitial!=null)
            interstitial.destroy();
    }

    @Override
    public void attachBanner(View view, String adUnitKey) {
        bannerContainer = view;
        bannerPlacement = adUnitKey;
        // A banner is created only when none exists, which is the first attach or any attach after
        // hideBanner nulled it; new banners start GONE so the check below loads them.
        if(tappxBanner==null){
            tappxBanner = createBanner(view);
            tappxBanner.setVisibility(View.GONE);
        }

        if(tappxBanner!=null){
            tappxBanner.setListener(bannerListener);
            try {
                // An existing visible banner is not reloaded; only the stored container, placement
                // and listener change.
                if (tappxBanner.getVisibility() == View.GONE) {
                    tappxBanner.setVisibility(View.VISIBLE);
                    tappxBanner.loadAd();
                }
            } catch (Exception e){
                Log2.error("TappxAds", "Error changing adView banner visibility" + e.getMessage());
            }
        }
    }

    private TappxBannerListener bannerListener = new TappxBannerListener() {
        @Override
        public void onBannerLoaded(TappxBanner tappxBanner) {
            Log2.debug("TappxAds", "onBannerLoaded");
            events.onBannerLoaded(bannerContainer, bannerPlacement, TappxAdapter.this);
        }

        @Override
        public void onBannerLoadFailed(TappxBanner tappxBanner, TappxAdError tappxAdError) {
            Log2.debug("TappxAds", "onAdFailedToLoad " + tappxAdError);
            // Hiding destroys this banner before the failure is reported, so a later attach starts
            // with a new one.
            hideBanner();
            events.onBannerFailed(bannerContainer, bannerPlacement, TappxAdapter.this);
        }

        @Override
        public void onBannerExpanded(TappxBanner tappxBanner) {
            Log2.debug("TappxAds", "onBannerExpanded");
        }

        @Override
        public void onBannerClicked(TappxBanner tappxBanner) {
            Log2.debug("TappxAds", "onBannerClicked");
            // A click also destroys the banner, so the next attach creates and loads another.
            hideBanner();
            events.onBannerClicked();
        }

        @Override
        public void onBannerCollapsed(TappxBanner tappxBanner) {
            Log2.debug("TappxAds", "onBannerCollapsed");
        }
    };


    private TappxInterstitialListener interstitialListener = new TappxInterstitialListener() {
        @Override
        public void onInterstitialLoaded(TappxInterstitial tappxInterstitial) {
            Log2.debug("TappxAds", "onInterstitialLoaded");
            events.onInterstitialLoaded(activity, interstitialPlacement, TappxAdapter.this);
        }

        @Override
        public void onInterstitialLoadFailed(TappxInterstitial tappxInterstitial, TappxAdError tappxAdError) {
            Log2.debug("TappxAds", "onInterstitialLoadFailed " + tappxAdError);
            events.onInterstitialFailed(activity, interstitialPlacement, TappxAdapter.this);
        }

        @Override
        public void onInterstitialShown(TappxInterstitial tappxInterstitial) {
            Log2.debug("TappxAds", "onInterstitialShown");
        }

        @Override
        public void onInterstitialClicked(TappxInterstitial tappxInterstitial) {
            Log2.debug("TappxAds", "onInterstitialClicked ");
            events.onInterstitialClicked();
        }

        @Override
        public void onInterstitialDismissed(TappxInterstitial tappxInterstitial) {
            Log2.debug("TappxAds", "onInterstitialDismissed");
        }
    };

    @Override
    public void hideBanner() {
        // Destroys the banner after hiding it and then drops the reference; if either call throws,
        // the reference is kept.
        if(tappxBanner !=null){
            try {
                tappxBanner.setVisibility(View.GONE);
                tappxBanner.destroy();
                tappxBanner = null;
            } catch (Exception e){
                Log2.error("TappxAds", "Error changing adView banner visibility" + e.getMessage());
            }
        }
    }

    @Override
    public void clearBanner() {
        hideBanner();
        // Also clears the reference when hideBanner's try block failed before reaching its own
        // assignment.
        tappxBanner = null;
    }

    @Override
    public void destroy(Activity activity) {

    }

    @Override
    public String getName() {
        return "Tappx";
    }

}
