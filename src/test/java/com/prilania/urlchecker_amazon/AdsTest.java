package com.prilania.urlchecker_amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.ads.AdEvents;
import app.ads.HouseAdsAdapter;
import app.ads.InterstitialAds;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The banner, once ads are on, and interstitials fall back to the house ads when the ad networks have none. */
public class AdsTest extends AppTestBase {

    @Test
    public void bannerShowsOnlyOnceAdsAreEnabledAndFallsBackToTheHouseAdWhoseTapOpensItsStorePage() {
        ActivityController<ListUrlsActivity> list = startList();
        ViewGroup banner = list.get().findViewById(R.id.adView);
        assertNull(banner.findViewById(R.id.prilania_ads_title));

        InterstitialAds.setAdsEnabled(true);
        list.pause().resume();
        idle();
        assertEquals(View.GONE, banner.getChildAt(0).getVisibility());
        TextView title = banner.findViewById(R.id.prilania_ads_title);
        assertEquals(View.VISIBLE, ((View) title.getParent().getParent()).getVisibility());
        assertTrue(title.getText().length() > 0);
        assertEquals("House", prefs().getString("ListUrlsActivity.ADDS_DEFAULT_BANNER.last.implementation", null));
        assertTrue(prefs().getLong("ListUrlsActivity.ADDS_DEFAULT_BANNER.last.switched", 0) > 0);

        ((View) title.getParent().getParent()).performClick();
        String store = shadowOf(app).getNextStartedActivity().getDataString();
        assertTrue(store, store.startsWith("market://details?id=com.prilania."));
        assertNotEquals("market://details?id=" + app.getPackageName(), store);
    }

    @Test
    public void houseAdsRotateOneStepEvery30SecondsSkippingThisAppAndOtherCountries() {
        InterstitialAds.setAdsEnabled(true);
        ActivityController<ListUrlsActivity> list = startList();
        list.pause().resume();
        idle();
        TextView title = list.get().findViewById(R.id.prilania_ads_title);
        List<String> cycle = List.of("Best", "LRC player", "Moca", "URL checker");
        for (int i = 0; i < 8; i++) {
            int shown = cycle.indexOf(title.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertEquals(cycle.get((shown + 1) % cycle.size()), title.getText().toString());
        }
    }

    @Test
    public void houseBannerAttachedToANewContainerShowsThere() {
        HouseAdsAdapter adapter = new HouseAdsAdapter(new AdEvents());
        LinearLayout first = new LinearLayout(app);
        LinearLayout second = new LinearLayout(app);
        adapter.attachBanner(first, "ADDS_DEFAULT_BANNER");
        adapter.attachBanner(second, "ADDS_DEFAULT_BANNER");
        assertEquals(View.GONE, first.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, second.getChildAt(0).getVisibility());
        assertTrue(((TextView) second.findViewById(R.id.prilania_ads_title)).getText().length() > 0);
    }

    @Test
    public void interstitialFallsBackToTheHouseAdapterAndCoversNothing() throws Exception {
        ActivityController<ListUrlsActivity> list = startList();
        waitFor(() -> "House".equals(prefs().getString(
                "ListUrlsActivity.ADDS_DEFAULT_INTERSTITIAL.last.implementation", null)));
        list.get().findViewById(R.id.add_check).performClick();
        Intent editor = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(EditURLsActivity.class, editor).setup();
        waitFor(() -> "House".equals(prefs().getString(
                "EditURLsActivity.ADDS_DEFAULT_INTERSTITIAL.last.implementation", null)));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void limitDialogsBuyButtonOpensThePaidAppsStorePage() {
        for (int i = 1; i <= 5; i++) {
            addCheck("Check " + i, "https://www.amazon.com/" + i);
        }
        startList().get().findViewById(R.id.add_check).performClick();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("market://details?id=com.prilania.urlchecker_amazonpaid",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(5, db.getUrls().size());
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
