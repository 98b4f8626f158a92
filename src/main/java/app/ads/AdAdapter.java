/*
 * Common contract each ad network adapter implements: loading interstitial and rewarded ads,
 * showing interstitials, managing a banner inside a view, naming and teardown.
 */
package app.ads;

import android.app.Activity;
import android.view.View;

public interface AdAdapter {
    void loadInterstitial(Activity activity, String adUnitKey);
    void loadRewarded(Activity activity, String adUnitKey);
    void showInterstitial();
    void attachBanner(View view, String adUnit);
    void hideBanner();
    void clearBanner();
    void releaseInterstitial();
    String getName();
    void destroy(Activity activity);
}
