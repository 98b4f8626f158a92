/*
 * Drives the list screen and the check editor through Robolectric and asserts what the screens
 * show and what ends up in the database that AppTestBase opens. Each test stores checks with
 * addCheck, or writes a file to external storage, then starts the list with startList so the
 * checker service runs too. It then taps views, menu items and dialog buttons, and reads the
 * results back from the list adapter, toasts, dialogs and db. The list never shows the editor by
 * itself: openEditor takes one queued start intent and builds the activity from it, so every tap
 * that opens the editor needs its own openEditor call. rows, pickFile and findList turn list and
 * dialog views into plain values for the assertions.
 */
package com.prilania.urlchecker_amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.prilania.urlchecker_amazon.model.MonitoredUrl;
import com.prilania.urlchecker_amazon.model.MonitoredUrl.ValidationStatus;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Checks stored, listed, added, edited, cloned, deleted, searched, imported and exported. */
public class ChecksTest extends AppTestBase {

    @Test
    public void listShowsEmptyMessageThenChecksGroupedByCategoryAndSorted() {
        // No check is stored yet, so the empty-list layout must be showing.
        ActivityController<ListUrlsActivity> list = startList();
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.no_validations_layout).getVisibility());

        // withStatus writes each status straight to the database, so the ordering below depends on
        // no real check run.
        withStatus(addCheck("Zeta", "https://www.amazon.com/z"), ValidationStatus.FAIL);
        addCheck("Beta", "https://www.amazon.com/b");
        withStatus(addCheck("Uno", "https://www.amazon.es/u"), ValidationStatus.ERR);
        withStatus(addCheck("Alpha", "https://www.amazon.com/a"), ValidationStatus.FAIL);
        withStatus(addCheck("Mid", "https://www.amazon.com/m"), ValidationStatus.OK);
        // The checks were stored after the screen was set up, and the test relies on this pause
        // and resume to make the list read them again.
        list.pause().resume();

        assertEquals(View.GONE, list.get().findViewById(R.id.no_validations_layout).getVisibility());
        // The total counts all five checks, while the OK counter counts only Mid.
        assertEquals("5", text(list.get().findViewById(R.id.check_total)));
        assertEquals("1", text(list.get().findViewById(R.id.check_total_ok)));
        // Category first; then, for price checks, OK before FAIL and no status last; then the title.
        assertEquals(List.of("www.amazon.com|Mid", "|Alpha", "|Zeta", "|Beta", "www.amazon.es|Uno"), rows(list));
    }

    @Test
    public void addsACheckThroughTheEditorOnceNameAndUrlAreValid() throws Exception {
        ActivityController<ListUrlsActivity> list = startList();
        list.get().findViewById(R.id.add_check).performClick();
        EditURLsActivity editor = openEditor();
        assertEquals("New check", editor.getTitle().toString());

        // The example.com URL is reported later like the empty fields, so the editor treats a URL
        // without amazon in it as not filled.
        setText(editor, R.id.store_url, "https://www.example.com/p");
        setText(editor, R.id.check_period, "");
        editor.findViewById(R.id.save_check).performClick();
        assertEquals("Please fill in: URL; Name; Check every (minutes)", ShadowToast.getTextOfLatestToast());

        String url = serve("/phone", productPage("$10.00"));
        setText(editor, R.id.store_url, url);
        setText(editor, R.id.check_name, "Phone");
        setText(editor, R.id.check_period, "60");
        editor.findViewById(R.id.save_check).performClick();
        assertTrue(editor.isFinishing());

        MonitoredUrl saved = db.getUrls().get(0);
        assertEquals("Phone", saved.getTitle());
        assertEquals(url, saved.getUrl());
        // The category is not typed into the form; it comes from the URL's host, here 127.0.0.1.
        assertEquals("127.0.0.1", saved.getCategory());
        assertEquals(60, saved.getIntervalMinutes());
        // The form never sets a rule, so a new check gets the price-change rule.
        assertEquals(MonitoredUrl.ValidationMode.OK_IF_SECTOR_CHANGED, saved.getRule());
        list.pause().resume();
        assertEquals(List.of("127.0.0.1|Phone"), rows(list));
        // Saving leads to the page being fetched in the background, and waitFor polls until some
        // status has been stored.
        waitFor(() -> db.getUrls().get(0).getStatus() != null);
    }

    @Test
    public void editsClonesAndDeletesFromTheEditor() {
        MonitoredUrl check = addCheck("Phone", "https://www.amazon.com/phone");
        ActivityController<ListUrlsActivity> list = startList();
        ListView listView = listOf(list);
        // Tapping a row opens the editor for that stored check, which is why its title reads Edit
        // check.
        shadowOf(listView).performItemClick(0);
        EditURLsActivity editor = openEditor();
        assertEquals("Edit check", editor.getTitle().toString());
        assertEquals("Phone", text(editor.findViewById(R.id.check_name)));
        setText(editor, R.id.check_name, "Phone 2");
        editor.findViewById(R.id.save_check).performClick();
        // The saved title replaces the old one under the same id rather than adding a row.
        assertEquals("Phone 2", db.getCheck(check.getId()).getTitle());

        // The row's edit icon, on a freshly built row view, is another way into the same editor.
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.edit_check).performClick();
        editor = openEditor();
        shadowOf(editor).clickMenuItem(R.id.clone_check);
        // Cloning stores a second check with the same title, and it is listed after the original.
        assertEquals(2, db.getUrls().size());
        assertEquals("Phone 2", db.getUrls().get(1).getTitle());

        shadowOf(listView).performItemClick(0);
        editor = openEditor();
        shadowOf(editor).clickMenuItem(R.id.delete_check);
        // Delete only asks for confirmation; the positive button removes the original, and the
        // clone stays.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(db.getCheck(check.getId()));
        assertEquals(1, db.getUrls().size());
    }

    @Test
    public void deletesFromTheRowBinOnlyAfterConfirmation() {
        addCheck("Phone", "https://www.amazon.com/phone");
        ActivityController<ListUrlsActivity> list = startList();
        // The bin view is built once and reused for both taps below.
        View bin = listOf(list).getAdapter().getView(0, null, listOf(list)).findViewById(R.id.remove_check);

        bin.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the check Phone?", shadowOf(dialog).getMessage().toString());
        // The negative button closes the dialog and keeps the check.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, db.getUrls().size());

        bin.performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db.getUrls().size());
        // With the last check gone, the empty-list layout shows again.
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.no_validations_layout).getVisibility());
    }

    @Test
    public void searchFiltersTheListAsOneTypesAlsoAfterTheScreenIsRecreated() throws Exception {
        addCheck("Phone", "https://www.amazon.com/phone");
        addCheck("Camera", "https://www.amazon.com/camera");
        ActivityController<ListUrlsActivity> list = startList();

        // cam finds Camera, so matching ignores case, and filtering may finish later, which is why
        // the count is polled.
        search(list).setQuery("cam", false);
        waitFor(() -> listOf(list).getAdapter().getCount() == 1);
        assertEquals("Camera", ((MonitoredUrl) listOf(list).getAdapter().getItem(0)).getTitle());
        search(list).setQuery("", false);
        waitFor(() -> listOf(list).getAdapter().getCount() == 2);

        // After recreate the old SearchView belongs to the destroyed activity, so search looks it
        // up again.
        list.recreate();
        search(list).setQuery("pho", false);
        waitFor(() -> listOf(list).getAdapter().getCount() == 1);
    }

    /**
     * Finds the search action view in the appcompat toolbar menu of the current activity.
     */
    private static SearchView search(ActivityController<ListUrlsActivity> list) {
        Toolbar bar = list.get().findViewById(android.support.v7.appcompat.R.id.action_bar);
        return (SearchView) MenuItemCompat.getActionView(bar.getMenu().findItem(R.id.action_search));
    }

    @Test
    public void freeBuildStopsAtFiveChecksFromAddSaveAndClone() {
        // Four checks stay under the free limit of five, so the add button below still opens the
        // editor.
        for (int i = 1; i <= 4; i++) {
            addCheck("Check " + i, "https://www.amazon.com/" + i);
        }
        ActivityController<ListUrlsActivity> list = startList();
        list.get().findViewById(R.id.add_check).performClick();
        EditURLsActivity fifth = openEditor();

        // The fifth check is stored while the editor is already open, so the limit is now reached.
        addCheck("Check 5", "https://www.amazon.com/5");
        list.get().findViewById(R.id.add_check).performClick();
        assertLimitDialog();
        // At the limit, the add button shows the dialog instead of starting the editor.
        assertNull(shadowOf(app).getNextStartedActivity());

        setText(fifth, R.id.check_name, "Sixth");
        setText(fifth, R.id.store_url, "https://www.amazon.com/6");
        // The editor opened earlier is refused too, so the limit is checked again on save, not
        // only on opening.
        fifth.findViewById(R.id.save_check).performClick();
        assertLimitDialog();

        shadowOf(listOf(list)).performItemClick(0);
        // Cloning is refused at the limit as well, and the count stays at five.
        shadowOf(openEditor()).clickMenuItem(R.id.clone_check);
        assertLimitDialog();
        assertEquals(5, db.getUrls().size());
    }

    @Test
    public void exportsEveryCheckToAFolderAndImportsThemBack() throws Exception {
        // The exported URLs point at this test's server, which keeps serving after the import.
        addCheck("Phone", serve("/phone", productPage("$10.00")));
        addCheck("Camera", serve("/camera", productPage("$99.00")));
        ActivityController<ListUrlsActivity> list = startList();

        shadowOf(list.get()).clickMenuItem(R.id.export_to_file);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        String message = ShadowToast.getTextOfLatestToast();
        // The toast carries the full path; the file name is eight digits, an underscore, six
        // digits and -export.txt.
        assertTrue(message, message.matches("Checks exported to .*/\\d{8}_\\d{6}-export\\.txt"));
        File exported = new File(message.substring("Checks exported to ".length()));
        // One line per stored check, so two lines.
        assertEquals(2, Files.readAllLines(exported.toPath()).size());

        for (MonitoredUrl check : db.getUrls()) {
            db.delete(check);
        }
        shadowOf(list.get()).clickMenuItem(R.id.action_load_from_file);
        pickFile(exported.getName());
        assertEquals("Checks imported", ShadowToast.getTextOfLatestToast());
        // Imported checks are run, and a price rule's first reading stores FAIL, as the price test
        // in PageChecksTest shows.
        waitFor(() -> db.getUrls().stream().allMatch(c -> c.getStatus() == ValidationStatus.FAIL));
        waitFor(() -> rows(list).equals(List.of("127.0.0.1|Camera", "|Phone")));
    }

    @Test
    public void importSaysSoWhenALineIsBadOrPastTheFreeLimit() throws Exception {
        // Three stored checks leave room for only two more under the free limit of five.
        for (int i = 1; i <= 3; i++) {
            addCheck("Check " + i, "https://www.amazon.com/" + i);
        }
        File file = new File(Environment.getExternalStorageDirectory(), "checks.txt");
        // A tab-separated line whose fields include the title, URL, rule, pattern and the interval
        // of 60.
        String line = "Phone\thttps://www.amazon.com/phone\tOK_IF_SECTOR_CHANGED\t.\t60\ttrue\tfalse\ttrue\t\n";
        // The second line cannot be read, which is what triggers the warning toast below.
        Files.write(file.toPath(), (line + "not a check\n").getBytes(StandardCharsets.UTF_8));
        ActivityController<ListUrlsActivity> list = startList();

        shadowOf(list.get()).clickMenuItem(R.id.action_load_from_file);
        pickFile("checks.txt");
        assertEquals("Checks imported, but some lines were not read or were left out",
                ShadowToast.getTextOfLatestToast());
        // The imported check is added after the three already stored, at index 3, and its category
        // comes from its URL.
        MonitoredUrl phone = db.getUrls().get(3);
        assertEquals("Phone", phone.getTitle());
        assertEquals("www.amazon.com", phone.getCategory());
        assertEquals(60, phone.getIntervalMinutes());

        // Two good lines, but only one place is left, so the second is left out and the same
        // warning is shown.
        Files.write(file.toPath(), (line + line).getBytes(StandardCharsets.UTF_8));
        shadowOf(list.get()).clickMenuItem(R.id.action_load_from_file);
        pickFile("checks.txt");
        assertEquals("Checks imported, but some lines were not read or were left out",
                ShadowToast.getTextOfLatestToast());
        assertEquals(5, db.getUrls().size());
    }

    /**
     * Sets a status without running a check.
     */
    private void withStatus(MonitoredUrl check, ValidationStatus status) {
        check.setStatus(status);
        db.saveCheck(check);
    }

    /** Each row as "category header|title"; the header is empty where the row shows none. */
    private static List<String> rows(ActivityController<ListUrlsActivity> list) {
        // getView is called with a null convertView, so each row is built fresh and no recycled
        // view carries an earlier value.
        ListView listView = listOf(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            TextView header = row.findViewById(R.id.list_item_title);
            rows.add((header.getVisibility() == View.VISIBLE ? text(header) : "") + "|"
                    + text(row.findViewById(R.id.url_check_name)));
        }
        return rows;
    }

    /**
     * Robolectric only records started activities, so the editor is built here from the recorded
     * intent after checking its target class.
     */
    private EditURLsActivity openEditor() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(EditURLsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EditURLsActivity.class, intent).setup().get();
    }

    /**
     * Dismissing the dialog means the isShowing check in the next call only passes if a new limit
     * dialog was shown.
     */
    private static void assertLimitDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("The free version watches up to 5"));
        dialog.dismiss();
    }

    /** Taps the file in the chooser that is showing. */
    private static void pickFile(String name) {
        // The chooser is the latest alert dialog; its file list is found by walking the dialog's
        // view tree, and items are compared with the name as strings.
        ListView files = findList(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (name.equals(files.getAdapter().getItem(i))) {
                files.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null when the tree has
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Fails with a ClassCastException if the id is not an EditText.
     */
    private static void setText(EditURLsActivity editor, int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    /**
     * Fails with a ClassCastException if the view is not a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
