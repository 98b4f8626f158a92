package com.prilania.urlchecker_amazon;

import app.ads.InterstitialAds;
import app.util.Log2;

import android.app.Application;

import com.prilania.urlchecker_amazon.validation.ValidationAgent;
import com.prilania.urlchecker_amazon.utils.UiUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Application used to initialize various parts of the application.
 */
public class URLCheckerApplication extends Application {

  /** The handler that was in place before this application's, which ends the process. */
  private static final Thread.UncaughtExceptionHandler previousHandler =
      Thread.getDefaultUncaughtExceptionHandler();

  /**
   * Logs exceptions that were not caught in the application, then hands them on to the previous
   * handler.
   */
  public static Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
      Log2.error("URLCheckerApplication", "Uncaugth exception in application.", ex);
      if (previousHandler != null) {
        previousHandler.uncaughtException(thread, ex);
      }
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    // Initialized first so all later steps, including the uncaught handler, can log.
    Log2.init(getApplicationContext());
    // Installed before the remaining initialization so failures in later steps get logged.
    Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);

    String id = Log2.startTrace("URLCheckerApplication", "Init application");
    ValidationAgent.init(getApplicationContext());
    // Forces creating the database instance.
    ValidationAgent.getInstance().getDatabase().getUrls();
    Log2.endTrace(id);

    if (! UiUtils.isPaidBuild()) {
      id = Log2.startTrace("URLCheckerApplication", "Loading ads.");
      // Initializes services to load ads.
      InterstitialAds.init(getApplicationContext());
      InterstitialAds.setAdsEnabled(false);
      Map<String, String> adUnits = new HashMap<String, String>();
      // The key must match the ad unit name passed to setAdUnit in EditURLsActivity.
      adUnits.put("ADDS_DEFAULT_INTERSTITIAL", getString(R.string.intersitial_ad_unit_id));
      InterstitialAds.setAdmobNetwork("ca-app-pub-0000000000000000~0000000000", adUnits);
      if (UiUtils.isAmazonBuild()) {
        InterstitialAds.setTappxKey("AMAZON_APP_KEY_PLACEHOLDER");
      }
      Log2.endTrace(id);
    }
  }
}
