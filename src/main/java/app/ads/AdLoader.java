/*
 * Collects ad settings through chained setters and, when executed as an AsyncTask, posts a fixed
 * sequence of Runnables to the activity's UI thread, where each one calls the InterstitialAds
 * instance built from the activity's local class name. The Runnables read the fields only when
 * they run, so the setters must be called before execute. The interstitial unit is created first
 * when one is set, then the label step runs, then the optional failure report and show follow the
 * flag bits. refresh posts the banner display on its own.
 */
package app.ads;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Loading of ads in background
 */
public class AdLoader extends AsyncTask{

    private Activity activity;
    private InterstitialAds adManager;
    private int flags;
    private int adType;
    private String adNote;
    private String adUnit;
    private String adLabel;
    private int bannerId;
    private String bannerPlacement;

    @Override
    protected Object doInBackground(Object[] param) {
        return runSteps();
    }

    public AdLoader(Activity activity) {
        this.activity = activity;
        adManager = InterstitialAds.create(activity.getLocalClassName());
    }

    public AdLoader setFlags(int flags){
        this.flags = flags;
        return this;
    }

    public AdLoader setAdType(int adType, String adNote){
        this.adType = adType;
        this.adNote = adNote;
        return this;
    }

    public AdLoader setAdUnit(String adUnit) {
        this.adUnit = adUnit;
        return this;
    }

    /**
     * bannerId is a container view ID that refresh later passes to showBannerById together with
     * the placement.
     */
    public AdLoader setBanner(int containerId, String placement) {
        this.bannerId = containerId;
        this.bannerPlacement = placement;
        return this;
    }

    /**
     * Runs on the background thread but does no ad work itself; runOnUiThread queues each step on
     * the main thread in posting order. For example, flags 3 queues the failure report and then
     * the show, flags 2 only the show, and flags 0 neither.
     */
    protected Void runSteps(Void... voids) {
        if(adUnit!=null) {
            activity.runOnUiThread(unitNotifier);
        }
        activity.runOnUiThread(loadedNotifier);
        // Bit 1 reports the failure, bit 2 shows the interstitial
        if ((flags & 1) == 1)
            notifyFailed();
        if ((flags & 2) == 2)
            notifyShown();

        return null;
    }


    private Runnable loadedNotifier = new Runnable() {
        @Override
        public void run() {
            if (adLabel!= null)
                adManager.applyLabel(activity, adLabel);
        }
    };

    /**
     * Creates the interstitial for adUnit first and only then calls resetInterstitialShown, so the
     * reset always follows the creation.
     */
    private Runnable unitNotifier = new Runnable() {
        @Override
        public void run() {
            adManager.createInterstitial(activity, adUnit);
            InterstitialAds.resetInterstitialShown();
        }
    };


    private Runnable failNotifier = new Runnable() {
        @Override
        public void run() {
            adManager.onAdFailed(activity, adType, adNote);
        }
    };

    private Runnable shownNotifier = new Runnable() {
        @Override
        public void run() {
            adManager.showInterstitial();
        }
    };

    public void notifyFailed(){
        activity.runOnUiThread(failNotifier);
    }

    public void notifyShown() {
        activity.runOnUiThread(shownNotifier);
    }

    /**
     * Shows the banner in its container.
     */
    public void refresh() {
        activity.runOnUiThread(bannerNotifier);
    }

    private Runnable bannerNotifier = new Runnable() {
        @Override
        public void run() {
            adManager.showBannerById(activity, bannerId, bannerPlacement);
        }
    };
}
