/*
 * Exercises the checking side of the app against pages served by AppTestBase's local server.
 * Checks run either through ValidationAgent, via runCheck, or through the timer of the
 * CheckerService that startList starts. Results are read back from the database, list rows,
 * notifications and the editor's dialogs. Tests move a price by serving a new body at the same
 * path before the next run; clearing the shared pages map makes every path answer 404. Some tests
 * destroy the service and build a new one with a new start id after changing the network or the
 * paused state, to see what it checks when it starts.
 */
package com.prilania.urlchecker_amazon.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.prilania.contentExtractor.ContentExtractor;
import com.prilania.urlchecker_amazon.AppTestBase;
import com.prilania.urlchecker_amazon.EditURLsActivity;
import com.prilania.urlchecker_amazon.ListUrlsActivity;
import com.prilania.urlchecker_amazon.R;
import com.prilania.urlchecker_amazon.model.MonitoredUrl;
import com.prilania.urlchecker_amazon.model.MonitoredUrl.ValidationStatus;
import com.prilania.urlchecker_amazon.utils.NotificationUtils;
import com.prilania.urlchecker_amazon.utils.UiUtils;
import com.prilania.urlchecker_amazon.validation.ValidationAgent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Pages checked now and by the service's timer, notifications, pause, clipboard and the editor's page tools. */
public class PageChecksTest extends AppTestBase {

    @Test
    public void checkNowShowsStatusPriceAndIconInTheRow() throws Exception {
        // Served at the path that productPage's og:image points to, using the app's launcher icon
        // file as the image bytes.
        serve("/icon.png", Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png")));
        MonitoredUrl check = addCheck("Phone", serve("/phone", productPage("$10.00")));
        ActivityController<ListUrlsActivity> list = startList();

        // Tapping the row's status icon runs the check; a first price reading stores FAIL.
        row(list).findViewById(R.id.status_check).performClick();
        waitFor(() -> db.getCheck(check.getId()).getStatus() == ValidationStatus.FAIL);
        // The row is built again, because the row view from before the check holds old values.
        View row = row(list);
        assertEquals("$10.00", ((TextView) row.findViewById(R.id.list_validation_type)).getText().toString());
        assertNotNull(ContentExtractor.getContentExtractor(app).getCurrentIcon(app, check));
        ImageView icon = row.findViewById(R.id.list_item_icon);
        waitFor(() -> icon.getDrawable() != null);
        // The icon loads later, and it differs from the launcher resource, so it was taken from
        // the page and not from the app's default.
        assertNotEquals(R.mipmap.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void priceRuleFailsFirstAndUnchangedPassesOnChangeAndErrsWithoutPriceOrPage() throws Exception {
        MonitoredUrl check = addCheck("Phone", serve("/phone", productPage("$10.00")));
        // The first reading has no earlier price to compare with, and an unchanged price fails
        // too.
        assertEquals(ValidationStatus.FAIL, runCheck(check));
        assertEquals(ValidationStatus.FAIL, runCheck(check));

        serve("/phone", productPage("$12.00"));
        // A different price passes, and the old price is kept for the was part of the text.
        assertEquals(ValidationStatus.OK, runCheck(check));
        assertEquals("$12.00 (was $10.00)", UiUtils.buildPriceText(app, check));
        assertEquals("Price changed", NotificationUtils.getStatusLabel(app, check));

        serve("/phone", "<html><body><p>Currently unavailable.</p></body></html>");
        // A page that loads but has no price gives ERR.
        assertEquals(ValidationStatus.ERR, runCheck(check));
        assertEquals("Price could not be read", NotificationUtils.getStatusLabel(app, check));

        // With the map empty the server answers 404 for the page.
        pages.clear();
        assertEquals(ValidationStatus.ERR, runCheck(check));
        // The last good price survives the failed fetch and shows as the was value.
        assertEquals("Not available (was $12.00)", UiUtils.buildPriceText(app, check));
        // The 404 did not replace the stored page, which is still the one without a price.
        assertTrue(ContentExtractor.getContentExtractor(app).getCurrentHtml(app, check).contains("unavailable"));
    }

    @Test
    public void priceChangeNotifiesAndTheNotificationOpensTheEditorShowingThePage() throws Exception {
        MonitoredUrl check = addCheck("Phone", serve("/phone", productPage("$10.00")));
        startList();
        runCheck(check);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs pending main-thread work first, so the null below means the FAIL run posted no
        // notification.
        idle();
        assertNull(shadowOf(manager).getNotification(check.hashCode()));
        serve("/phone", productPage("$12.00"));
        runCheck(check);

        // Notifications are keyed by the check's hashCode, and the price change posts one after
        // the check.
        waitFor(() -> shadowOf(manager).getNotification(check.hashCode()) != null);
        Notification notification = shadowOf(manager).getNotification(check.hashCode());
        assertEquals("Phone", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Price changed. $12.00 (was $10.00)",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The last saved intent is the editor; any earlier ones in the array are not looked at.
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        Intent editor = opened[opened.length - 1];
        assertEquals(EditURLsActivity.class.getName(), editor.getComponent().getClassName());
        Robolectric.buildActivity(EditURLsActivity.class, editor).setup();
        idle();
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_webview);
        // Opening the editor from the notification shows the stored page, with the new price, in a
        // dialog.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("$12.00"));
    }

    @Test
    public void timerChecksWhatIsDueAndWifiOnlyChecksOnlyOnWifi() throws Exception {
        MonitoredUrl due = addCheck("Due", serve("/due", productPage("$1.00")));
        Calendar dayAgo = Calendar.getInstance();
        // The test relies on 721 minutes ago making Due due, while Recent, checked a moment ago,
        // is not.
        dayAgo.add(Calendar.MINUTE, -721);
        due.setLastChecked(dayAgo);
        db.saveCheck(due);
        MonitoredUrl recent = addCheck("Recent", serve("/recent", productPage("$2.00")));
        MonitoredUrl wifiOnly = addCheck("Wifi", serve("/wifi", productPage("$3.00")));
        // Never checked, but it waits for a network that the test has not set up yet.
        wifiOnly.setLastChecked(null);
        wifiOnly.setOnlyWhenOnline(true);
        db.saveCheck(wifiOnly);

        startList();
        waitFor(() -> db.getCheck(due.getId()).getStatus() != null);
        assertNull(db.getCheck(recent.getId()).getStatus());
        assertNull(db.getCheck(wifiOnly.getId()).getStatus());

        // The network is changed with no service running, and a new service then starts with
        // connected wifi.
        service.destroy();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        service = Robolectric.buildService(CheckerService.class).create().startCommand(0, 2);
        waitFor(() -> db.getCheck(wifiOnly.getId()).getStatus() != null);
        // Even with wifi, Recent is not checked, so only due checks run.
        assertNull(db.getCheck(recent.getId()).getStatus());
    }

    @Test
    public void bootStartsTheCheckerService() {
        // The boot broadcast alone must queue a start of the checker service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(CheckerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pauseStopsTheTimersChecksUntilResumed() throws Exception {
        MonitoredUrl check = addCheck("Phone", serve("/phone", productPage("$10.00")));
        // Never checked, so the service checks it as soon as it starts.
        check.setLastChecked(null);
        db.saveCheck(check);
        ActivityController<ListUrlsActivity> list = startList();
        waitFor(() -> db.getCheck(check.getId()).getStatus() != null);

        shadowOf(list.get()).clickMenuItem(R.id.play_pause_check);
        assertEquals("Checks are paused", ShadowToast.getTextOfLatestToast());
        // Pausing also changes the running service's foreground notification title.
        assertEquals("Checks: 1 (paused)", foregroundTitle());
        // Status and last check are cleared, so any run after the restart would show as a non-null
        // status.
        check.setStatus(null);
        check.setLastChecked(null);
        db.saveCheck(check);
        service.destroy();
        service = Robolectric.buildService(CheckerService.class).create().startCommand(0, 2);
        // There is no change to wait for, so a fixed wait lets the new service run before the
        // status is checked.
        Thread.sleep(500);
        idle();
        assertNull(db.getCheck(check.getId()).getStatus());

        shadowOf(list.get()).clickMenuItem(R.id.play_pause_check);
        // Resuming removes the paused mark from the same notification.
        assertEquals("Checks: 1", foregroundTitle());
        service.destroy();
        service = Robolectric.buildService(CheckerService.class).create().startCommand(0, 3);
        waitFor(() -> db.getCheck(check.getId()).getStatus() != null);
    }

    @Test
    public void copiedAmazonUrlShowsTheFloatingButtonThatOpensTheEditor() {
        startList();
        // The floating view belongs to the service started by startList.
        View floating = service.get().floatingView;
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.example.com/p"));
        idle();
        // A non-Amazon link leaves the floating button hidden.
        assertFalse(floating.getVisibility() == View.VISIBLE);

        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.amazon.com/dp/B01"));
        idle();
        assertEquals(View.VISIBLE, floating.getVisibility());
        floating.findViewById(R.id.floating_component_image).performClick();
        Intent editor = shadowOf(app).getNextStartedActivity();
        // The tapped button passes the copied URL in the PARAM_CHECK_ID extra, and the editor puts
        // it in the URL field.
        assertEquals("https://www.amazon.com/dp/B01", editor.getStringExtra("PARAM_CHECK_ID"));
        EditURLsActivity activity = Robolectric.buildActivity(EditURLsActivity.class, editor).setup().get();
        assertEquals("https://www.amazon.com/dp/B01",
                ((EditText) activity.findViewById(R.id.store_url)).getText().toString());

        assertTrue(floating.isAttachedToWindow());
        service.destroy();
        // Set to null so stopAll does not destroy the service a second time.
        service = null;
        // Destroying the service removes the floating view from its window.
        assertFalse(floating.isAttachedToWindow());
    }

    @Test
    public void checkEndingWhileTheListHasNoViewIsShownOnceItReturns() throws Exception {
        MonitoredUrl check = addCheck("Phone", serve("/phone", productPage("$10.00")));
        ActivityController<ListUrlsActivity> list = startList();
        Fragment fragment = list.get().getSupportFragmentManager().getFragments().get(0);
        // The list fragment loses its view while the check runs.
        list.get().getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        runCheck(check);
        idle();
        list.get().getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        // A row built after the fragment is attached again shows the price from the run that ended
        // while it had no view.
        assertEquals("$10.00", ((TextView) row(list).findViewById(R.id.list_validation_type)).getText().toString());
    }

    @Test
    public void editorOpensThePageInTheBrowserOrTheStoredPageInADialog() throws Exception {
        MonitoredUrl check = addCheck("Phone", serve("/phone", productPage("$10.00")));
        // The check is run first, so a stored page exists for the content dialog.
        runCheck(check);
        // The id is passed as a string in PARAM_CHECK_ID.
        EditURLsActivity editor = Robolectric.buildActivity(EditURLsActivity.class,
                new Intent().putExtra("PARAM_CHECK_ID", String.valueOf(check.getId()))).setup().get();

        editor.findViewById(R.id.check_view_content).performClick();
        idle();
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("$10.00"));

        editor.findViewById(R.id.open_in_browser).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(check.getUrl(), browser.getDataString());
        ((EditText) editor.findViewById(R.id.store_url)).setText("https://www.example.com/p");
        editor.findViewById(R.id.open_in_browser).performClick();
        // For a non-Amazon URL, the editor shows a toast and does not start a browser.
        assertEquals("Only Amazon product links can be checked", ShadowToast.getTextOfLatestToast());
    }

    /** Checks the page now, as a row's status icon does, and gives the status that results. */
    private ValidationStatus runCheck(MonitoredUrl check) throws InterruptedException {
        // Clearing the status first keeps waitFor from returning on the previous run's status; the
        // agent updates this same object, and the stored status is then read from the database.
        check.setStatus(null);
        ValidationAgent.getInstance().checkUrl(check);
        waitFor(() -> check.getStatus() != null && !check.isValidating());
        return db.getCheck(check.getId()).getStatus();
    }

    private String foregroundTitle() {
        // Reads the foreground notification of the service instance running at the time.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /**
     * Builds a fresh view for the first row, so it shows the current values.
     */
    private static View row(ActivityController<ListUrlsActivity> list) {
        ListView listView = list.get().findViewById(R.id.check_url_list);
        return listView.getAdapter().getView(0, null, listView);
    }
}
