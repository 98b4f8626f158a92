/*
 * Placeholder adapter: every AdAdapter operation returns without acting and never raises an
 * AdEvents callback, while getName returns MoPub.
 */
package app.ads;

import android.app.Activity;
import android.view.View;

import java.util.Map;

public class MopubAdapter implements AdAdapter {
    private AdEvents events;
    private Map<String,String> unitIds;

    public MopubAdapter(Map<String, String> unitIds, AdEvents adEvents) {
        this.events = adEvents;
        this.unitIds = unitIds;
    }

    /**
     * Nothing is loaded or reported, so a caller waiting for onInterstitialLoaded or
     * onInterstitialFailed receives neither.
     */
    @Override
    public void loadInterstitial(Activity activity, String adUnitKey) {

    }

    @Override
    public void loadRewarded(Activity activity, String adUnitKey) {
    }

    @Override
    public void showInterstitial() {

    }

    @Override
    public void releaseInterstitial() {

    }


    @Override
    public void attachBanner(View view, String adUnitKey) {

    }

    @Override
    public void hideBanner() {
    }

    @Override
    public void clearBanner() {
        // Do nothing for Mopub
    }

    @Override
    public void destroy(Activity activity) {

    }

    @Override
    public String getName() {
        return "MoPub";
    }
}
