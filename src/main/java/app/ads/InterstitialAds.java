/*
 * Picks an ad network for banner, interstitial and rewarded units and fails over between networks
 * at run time. The static init must run first, and the network setters before create, because each
 * new instance builds its adapter list from that static configuration, with HouseAdsAdapter always
 * last. Adapters report back through the shared networkListener, which adopts the network that
 * loaded and stores its name and switch time in AdSettings under adSpace. A failure moves to the
 * next adapter in the list. Clicks push nextAdTime forward, and canShowAd reads it.
 */
package app.ads;

import app.util.Log2;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class InterstitialAds {
    private static final String TAG = "TimeManagedAds";
    private static final String DEFAULT_BANNER = "ADDS_DEFAULT_BANNER";
    private static final String DEFAULT_INTERSTITIAL = "ADDS_DEFAULT_INTERSTITIAL";
    private static final String DEFAULT_VIDEO_REWARD = "ADDS_DEFAULT_VIDEO_REWARD";
    private static final long intervalMillis = TimeUnit.MINUTES.toMillis(5);
    /**
     * Static state, so the enable flag, click delay and showing flag are shared by every instance.
     */
    private static boolean adsEnabled = true;
    private static String unityGameId;
    private static Map<String, String> unityPlacements;
    private static String admobAppId;
    private static Map<String, String> admobPlacements;
    private static Map<String, String> mopubPlacements;
    private static long nextAdTime;
    private static AdSettings adPreferences;
    private static Context appContext;
    private static boolean interstitialShowing;
    private static String tappxKey;
    private List<AdAdapter> networks = new ArrayList<>();
    private AdAdapter defaultBanner;
    private AdAdapter defaultInterstitial;
    private AdAdapter defaultVideoReward;
    private String adSpace;
    /**
     * One listener is handed to every adapter, so all load, fail and click reports from any
     * network meet here.
     */
    private AdEvents networkListener = new AdEvents() {
        @Override
        public void onBannerClicked() {
            Log2.d(TAG, "onBannerClicked");
            updateNextAdTime();
            if (adListener != null) {
                adListener.onBannerClicked();
            }
        }

        @Override
        public void onBannerFailed(View container, String placement, AdAdapter adapterWithError) {
            Log2.d(TAG, "onBannerFailed");
            // Hands the same container and placement to the adapter after the failed one, wrapping
            // to the first after the last.
            getNextNetwork(adapterWithError).attachBanner(container, placement);
        }

        @Override
        public void onInterstitialClicked() {
            Log2.d(TAG, "onInterstitialClicked");
            updateNextAdTime();
            if (adListener != null) {
                adListener.onInterstitialClicked();
            }
        }

        @Override
        public void onInterstitialFailed(Activity screen, String placement, AdAdapter adapterWithError) {
            Log2.d(TAG, "onInterstitialFailed");
            // Cleared so that showInterstitial is not blocked by a show that never happened.
            interstitialShowing = false;
            getNextNetwork(adapterWithError).loadInterstitial(screen, placement);
        }

        @Override
        public void onRewarded() {
            Log2.d(TAG, "onRewarded");
            // A finished rewarded video turns the paid options on in the stored settings.
            adPreferences.setPaidOptionsEnabled(true);
            if (adListener != null) {
                adListener.onRewarded();
            }
        }

        @Override
        public void onRewardedFailed(Activity screen, String placement, AdAdapter adapterWithError) {
            Log2.d(TAG, "onRewardedFailed");
            getNextNetwork(adapterWithError).loadRewarded(screen, placement);
        }

        @Override
        public void onBannerLoaded(View container, String placement, AdAdapter newAdapter) {
            // The old network's banner is hidden and cleared only when another network took over,
            // so two banners never share the container.
            if (isDifferentNetwork(defaultBanner, newAdapter)) {
                defaultBanner.hideBanner();
                defaultBanner.clearBanner();
            }
            // With no previous default, equals(null) is false, so the first loaded adapter is
            // adopted and recorded.
            if (!newAdapter.equals(defaultBanner)) {
                defaultBanner = newAdapter;
                adPreferences.setLastImplementation(adSpace, DEFAULT_BANNER, newAdapter.getName());
                adPreferences.setLastSwitched(adSpace, DEFAULT_BANNER, System.currentTimeMillis());
            }
        }

        @Override
        public void onInterstitialLoaded(Activity screen, String placement, AdAdapter newAdapter) {
            if (isDifferentNetwork(defaultInterstitial, newAdapter)) {
                defaultInterstitial.releaseInterstitial();
            }
            if (!newAdapter.equals(defaultInterstitial)) {
                defaultInterstitial = newAdapter;
                adPreferences.setLastImplementation(adSpace, DEFAULT_INTERSTITIAL, newAdapter.getName());
                adPreferences.setLastSwitched(adSpace, DEFAULT_INTERSTITIAL, System.currentTimeMillis());
            }
            if (adListener != null) {
                adListener.onInterstitialLoaded(screen, placement, newAdapter);
            }
        }

        @Override
        public void onRewardedLoaded(Activity screen, String placement, AdAdapter newAdapter) {
            if (isDifferentNetwork(defaultVideoReward, newAdapter)) {
                defaultVideoReward.destroy(screen);
            }
            if (!newAdapter.equals(defaultVideoReward)) {
                defaultVideoReward = newAdapter;
                adPreferences.setLastImplementation(adSpace, DEFAULT_VIDEO_REWARD, newAdapter.getName());
                adPreferences.setLastSwitched(adSpace, DEFAULT_VIDEO_REWARD, System.currentTimeMillis());
            }
            if (adListener != null) {
                adListener.onRewardedLoaded(screen, placement, newAdapter);
            }
        }

        // Returns false when nothing was chosen yet, so the first load has no previous network to
        // release.
        private boolean isDifferentNetwork(AdAdapter current, AdAdapter newInstance) {
            if (current == null) {
                return false;
            }
            return !current.equals(newInstance);
        }
    };
    private AdEvents adListener;

    private InterstitialAds(Context context, String key) {
        String token = Log2.startTrace(TAG, "Constructor");
        adSpace = key;
        // Each network is added only if its configuration was set beforehand, so the list order
        // decides the failover order.
        if (unityGameId != null) {
            networks.add(new UnityAdNetwork(context, unityGameId, unityPlacements, networkListener));
        }

        if (admobAppId != null) {
            networks.add(new AdmobAdapter(context, admobAppId, admobPlacements, networkListener));
        }

        if (tappxKey != null) {
            networks.add(new TappxAdapter(tappxKey, networkListener));
        }

        if (mopubPlacements != null) {
            networks.add(new MopubAdapter(mopubPlacements, networkListener));
        }

        // Always added last, so the list is never empty and getNextNetwork can take the size
        // modulus without dividing by zero.
        networks.add(new HouseAdsAdapter(networkListener));

        // Restores the network last stored for this ad space. It is null when none was stored or
        // the stored name matches no adapter in the list.
        defaultBanner = getDefaultNetwork(key, DEFAULT_BANNER);
        defaultInterstitial = getDefaultNetwork(key, DEFAULT_INTERSTITIAL);
        defaultVideoReward = getDefaultNetwork(key, DEFAULT_VIDEO_REWARD);

        Log2.endTrace(token);
    }


    private AdAdapter getDefaultNetwork(String key, String name) {
        // Matched against getName, so an adapter's name must stay the same for the stored choice
        // to be found again.
        String implementation = adPreferences.getLastImplementation(key, name);
        if (implementation == null) {
            return null;
        }
        for (AdAdapter adapter: networks) {
            if (adapter.getName().equals(implementation)) {
                return adapter;
            }
        }
        return null;
    }


    public void createInterstitial(Activity screen, String placement) {
        String token = Log2.startTrace(TAG, "createInterstitial");
        // Rotates when no network is remembered, or when the remembered one was chosen more than
        // five minutes ago. Otherwise it reuses that network.
        if (defaultInterstitial == null || isIntervalExpired(adPreferences.getLastSwitched(adSpace, DEFAULT_INTERSTITIAL))) {
            getNextNetwork(defaultInterstitial).loadInterstitial(screen, placement);
        } else {
            defaultInterstitial.loadInterstitial(screen, placement);
        }
        Log2.endTrace(token);
    }

    public void createVideoReward(Activity screen, String placement) {
        String token = Log2.startTrace(TAG, "createVideoReward");
        if (defaultVideoReward == null || isIntervalExpired(adPreferences.getLastSwitched(adSpace, DEFAULT_VIDEO_REWARD))) {
            getNextNetwork(defaultVideoReward).loadRewarded(screen, placement);
        } else {
            defaultVideoReward.loadRewarded(screen, placement);
        }
        Log2.endTrace(token);
    }

    /**
     * The container is looked up in the given screen's view tree before showing.
     */
    public void showBannerById(Activity screen, int adContainerId, String placement) {
        View container = screen.findViewById(adContainerId);
        showBanner(container, placement);
    }

    public void showBanner(View adContainer, String placement) {
        // Skips silently while ads are disabled or the post-click delay is still running.
        if (!canShowAd()) {
            return;
        }
        String token = Log2.startTrace(TAG, "checkAndShowBanner");
        if (defaultBanner == null || isIntervalExpired(adPreferences.getLastSwitched(adSpace, DEFAULT_BANNER))) {
            getNextNetwork(defaultBanner).attachBanner(adContainer, placement);
        } else {
            defaultBanner.attachBanner(adContainer, placement);
        }
        Log2.endTrace(token);
    }

    /**
     * Names the ad space under which the networks chosen for this manager's units are kept.
     */
    public void applyLabel(Activity screen, String label) {
        // Only later stores and lookups use the new label. The defaults picked in the constructor
        // stay as they are.
        adSpace = label;
    }

    /**
     * Reports that the interstitial failed, so that the next network loads one.
     */
    public void onAdFailed(Activity screen, int adType, String placement) {
        // adType is not read. The current default is passed so rotation starts after it, or at the
        // first network when it is null.
        networkListener.onInterstitialFailed(screen, placement, defaultInterstitial);
    }

    public static void resetInterstitialShown() {
        interstitialShowing = false;
    }

    public void showInterstitial() {
        // Stays blocked until a failure report or resetInterstitialShown clears the static flag.
        if (interstitialShowing) {
            return;
        }
        if (defaultInterstitial == null) {
            return;
        }
        if (!canShowAd()) {
            return;
        }
        String token = Log2.startTrace(TAG, "checkAndShowInterstitial");
        defaultInterstitial.showInterstitial();
        interstitialShowing = true;
        Log2.endTrace(token);
    }

    private boolean isIntervalExpired(long lastSwitched) {
        // For example, with lastSwitched at 1,000,000 ms, the interval expires once the clock
        // passes 1,300,000 ms.
        return System.currentTimeMillis() > lastSwitched + intervalMillis;
    }

    // Rotates to the network after the current one, or the first network when there is none
    private AdAdapter getNextNetwork(AdAdapter currentDefault) {
        // indexOf gives -1 for an adapter not in this list, so (−1+1) % size also lands on the
        // first network. With three networks, index 2 wraps to 0.
        int position = 0;
        if (currentDefault != null) {
            int current = networks.indexOf(currentDefault);
            position = (current + 1) % networks.size();
        }
        return networks.get(position);
    }

    private static boolean canShowAd() {
        return adsEnabled && System.currentTimeMillis() >= nextAdTime;
    }

    // Each click pushes the next ad one minute further out than the previous delay
    private static void updateNextAdTime() {
        if (!adsEnabled) {
            return;
        }
        // With a stored increment of 2, interval becomes 3, the next ad waits 180,000 ms, and 3 is
        // stored for the next click.
        int interval = adPreferences.getNextIncrement() + 1;
        nextAdTime = System.currentTimeMillis() + (interval * 1000 * 60);
        adPreferences.setNextShowTime(nextAdTime);
        adPreferences.setNextIncrement(interval);
    }

    public static void init(Context context) {
        appContext = context;
        adPreferences = new AdSettings(appContext);
        // Resumes a delay stored by an earlier run, but never schedules the next ad in the past.
        nextAdTime = Math.max(System.currentTimeMillis(), adPreferences.getNextShowTime());
    }

    public static void setAdsEnabled(boolean isEnabled) {
        InterstitialAds.adsEnabled = isEnabled;
    }

    public static void setAdmobNetwork(String appId, Map<String, String> placements) {
        InterstitialAds.admobAppId = appId;
        InterstitialAds.admobPlacements = placements;
    }

    public static void setTappxKey(String key) {
        InterstitialAds.tappxKey = key;
    }

    public static InterstitialAds create(String key) {
        if (appContext == null) {
            // Thrown because the constructor and AdSettings need the context and settings that
            // init sets.
            throw new NullPointerException("Ads has not being initialized. Use initAds first!");
        }
        return new InterstitialAds(appContext, key);
    }
}
