/*
 * Builds the screen for creating, editing, cloning and deleting a monitored URL check, and for
 * viewing the page content last fetched for it. onCreate prepares the spinner and default switch
 * states, then applyIntent loads the check named by the intent and binds the form, its listeners
 * and the save button. The save and clone paths share one sequence: readFormValues copies the form
 * into checkUrl, isDataValid rejects bad input, then the check is saved, checked at once and the
 * screen closes. The checkUrl and validationType fields carry state between these steps and the
 * spinner callback.
 */
package com.prilania.urlchecker_amazon;

import app.util.Log2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.prilania.contentExtractor.ContentExtractor;
import com.prilania.urlchecker_amazon.fragments.ContentDialogFragment;
import com.prilania.urlchecker_amazon.model.MonitoredUrl;
import com.prilania.urlchecker_amazon.model.MonitoredUrl.ValidationMode;
import com.prilania.urlchecker_amazon.utils.HttpUtils;
import com.prilania.urlchecker_amazon.utils.NotificationUtils;
import com.prilania.urlchecker_amazon.utils.UiUtils;
import com.prilania.urlchecker_amazon.validation.ValidationAgent;
import com.prilania.urlchecker_amazon.services.CheckerService;
import app.ads.AdLoader;
import app.util.AppLinks;

/**
 * Activity to add or update checks for store validations.
 */
public class EditURLsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

  /** Tag used for logger statements */
  private static String TAG = "EditURLsActivity";

  /** Check being edited. */
  private MonitoredUrl checkUrl;
  /** Validation type for this check. */
  private ValidationMode validationType;

  /** Interstitial ad to show over that screen. */
  private AdLoader interstitialAd;

  /** Dialog fragment that shows the page content. */
  private ContentDialogFragment contentDialog;

  /**
   * The spinner listener is attached before applyIntent runs, so the setSelection calls there
   * reach onItemSelected, which updates validationType and the validation string's visibility. The
   * three switches are turned on first so a new check starts with them enabled; applyIntent
   * overwrites them when it loads an existing check.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.edit_urls_activity);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    Spinner spinner = findViewById(R.id.store_validation_type);
    // Create an ArrayAdapter using the string array and a default spinner layout
    ArrayAdapter<CharSequence> adapter =
        ArrayAdapter.createFromResource(this, R.array.validation_types_array,
            android.R.layout.simple_spinner_item);
    // Specify the layout to use when the list of choices appears
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    // Apply the adapter to the spinner
    spinner.setAdapter(adapter);
    spinner.setOnItemSelectedListener(this);
    ((Switch) findViewById(R.id.store_validation_enabled)).setChecked(true);
    ((Switch) findViewById(R.id.check_wifi_period)).setChecked(true);
    ((Switch) findViewById(R.id.check_only_once)).setChecked(true);
    applyIntent(getIntent());

    // In paid builds interstitialAd stays null, which the content dialog's dismiss listener checks
    // before using it.
    if (! UiUtils.isPaidBuild()) {
      Log2.d(TAG, "Creating adds");
      interstitialAd = new AdLoader(this).setAdUnit("ADDS_DEFAULT_INTERSTITIAL");
      interstitialAd.execute();
    }
  }

  /**
   * Shows a dialog with the content of the page.
   */
  private void showContentDialog() {
    // Dismissing the previous dialog keeps a single content dialog on screen when this is called
    // again, for example after onNewIntent reapplies an intent that asks for content.
    if (contentDialog != null) {
      contentDialog.dismiss();
    }
    contentDialog = new ContentDialogFragment();

    Bundle bundle = new Bundle();
    ContentExtractor extractor = ContentExtractor.getContentExtractor(EditURLsActivity.this);
    // Both values come from the extractor's stored data for the current check; when either is null
    // its key is left out of the bundle.
    String content = extractor.getCurrentHtml(EditURLsActivity.this, checkUrl);
    String highlight =
        extractor.getCurrentValidationText(EditURLsActivity.this, checkUrl);
    bundle.putString("PARAM_URL", checkUrl.getUrl());
    if (content != null) {
      bundle.putString("PARAM_CONTENT", content);
    }
    if (highlight != null) {
      // The highlight text is passed on only for checks using the OK_IF_REGEXP rule; other rules
      // show the content without highlighting.
      if (checkUrl.getRule() == ValidationMode.OK_IF_REGEXP) {
        bundle.putString("PARAM_HIGHLIGHT", highlight);
      }
    }
    contentDialog.setArguments(bundle);
    contentDialog.setListener(new ContentDialogFragment.DismissListener() {
      @Override
      public void onDismiss() {
        if (interstitialAd != null) {
          // Notifies the ad loader that the content dialog was viewed.
          if (! UiUtils.isPaidBuild()) {
            interstitialAd.notifyShown();
          }
        }
      }
    });
    // The dialog is shown through the framework fragment manager, not the support one.
    contentDialog.show(getFragmentManager(), null);
  }

  /**
   * The activity instance is reused, so the new intent is applied to the existing views;
   * applyIntent rebinds every listener and resets the fields it fills.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    applyIntent(intent);
  }

  /**
   * Applies the intent caused the activity to be shown: it may contain the id of the check to show
   * or an indicator that the content of the check was requested to be shown.
   */
  private void applyIntent(Intent intent) {
    // Both extras are read as Objects and cast to String, so callers must put them as strings.
    String checkId = (String) getExtra(intent, "PARAM_CHECK_ID");
    String showContentId = (String) getExtra(intent, "PARAM_SHOW_CONTENT");
    boolean displayContent = false;
    // For example, an intent with PARAM_CHECK_ID "3" and PARAM_SHOW_CONTENT "7" edits check 7 and
    // opens its content dialog.
    if (showContentId != null) {
      displayContent = true;
      // The id of the content to show takes precedence over the check id.
      checkId = showContentId;
    }

    if (checkId == null) {
      checkUrl = null;
      setTitle(getString(R.string.new_url_title));
    } else {
      Log2.d(TAG, "Received id: " + checkId);
      // The id may be a URL, for example one shared from another app, which becomes a new unsaved
      // check holding only that URL; otherwise it must be a numeric database id, and a non-numeric
      // one makes Integer.parseInt throw NumberFormatException.
      if (HttpUtils.isCheckableUrl(checkId)) {
        // URL provided as parameter. 
        checkUrl = new MonitoredUrl();
        checkUrl.setUrl(checkId);
      } else {
        checkUrl = ValidationAgent.getInstance().getDatabase().getCheck(Integer.parseInt(checkId));
        setTitle(getString(R.string.edit_url_title));
      }
      Log2.d(TAG, "Check for received id: " + checkUrl);
    }

    EditText validationString = findViewById(R.id.check_validation_string);
    TextView validationStringLabel = findViewById(R.id.label_validation_string);
    TextView validationTypeLabel = findViewById(R.id.label_validation_type);
    TextView checkDescription = findViewById(R.id.store_icon);
    Spinner validationTypeSpinner = findViewById(R.id.store_validation_type);
    Switch validationEnabled = findViewById(R.id.store_validation_enabled);
    Switch checkWifiPeriod = findViewById(R.id.check_wifi_period);
    Switch checkOnlyOnce = findViewById(R.id.check_only_once);
    if (UiUtils.isAmazonBuild()) {
      // Amazon app only compares text from sector comments.
      validationType = MonitoredUrl.ValidationMode.OK_IF_SECTOR_CHANGED;
      if (checkUrl != null) {
        checkUrl.setRule(validationType);
      }
      validationTypeSpinner.setVisibility(View.GONE);
      validationTypeLabel.setVisibility(View.GONE);
      // getStatusCode maps a rule to its spinner position; onItemSelected maps the position back
      // with statusFromCode.
      validationTypeSpinner.setSelection(NotificationUtils.getStatusCode(validationType));
      validationEnabled.setVisibility(View.GONE);
      checkOnlyOnce.setVisibility(View.GONE);
      // Needs a text.
      validationString.setText(".");
      validationString.setVisibility(View.GONE);
      validationStringLabel.setVisibility(View.GONE);
    } else {
      // Visibility is restored explicitly because onItemSelected may have hidden the validation
      // string for a previous selection.
      validationTypeSpinner.setVisibility(View.VISIBLE);
      validationTypeLabel.setVisibility(View.VISIBLE);
      validationEnabled.setVisibility(View.VISIBLE);
      checkOnlyOnce.setVisibility(View.VISIBLE);
      validationString.setVisibility(View.VISIBLE);
      validationStringLabel.setVisibility(View.VISIBLE);
    }
    TextView url = findViewById(R.id.store_url);
    // A null checkUrl means a new check: the form keeps its defaults and validationType keeps its
    // current value.
    if (checkUrl != null) {
      validationType = checkUrl.getRule();
      validationTypeSpinner.setSelection(
          NotificationUtils.getStatusCode(checkUrl.getRule()));
      EditText checkName = findViewById(R.id.check_name);
      EditText checkPeriod = findViewById(R.id.check_period);
      checkDescription.setText(checkUrl.getDescription());
      validationEnabled.setChecked(checkUrl.isEnabled());
      checkName.setText(checkUrl.getTitle());
      checkPeriod.setText(String.valueOf(checkUrl.getIntervalMinutes()));
      checkWifiPeriod.setChecked(checkUrl.isOnlyWhenOnline());
      // The "check only once" switch is stored as the suspended flag.
      checkOnlyOnce.setChecked(checkUrl.isSuspended());
      if (checkUrl.getRegexp() != null) {
        validationString.setText(checkUrl.getRegexp());
        validationString.selectAll();
      }
      url.setText(checkUrl.getUrl());
      TextView checkLastValidated = findViewById(R.id.check_last_validated);
      TextView checkLastResult = findViewById(R.id.check_last_result);
      // The last check fields are cleared when the check was never run, so values left by a
      // previously applied intent do not remain on screen.
      if (checkUrl.getLastChecked() != null) {
        checkLastValidated.setText(checkUrl.getLastCheckedLabel());
        if (checkUrl.getStatus() != null) {
          checkLastResult.setText(NotificationUtils.getStatusLabel(EditURLsActivity.this,
              checkUrl));
        }
      } else {
        checkLastValidated.setText("");
        checkLastResult.setText("");
      }
    }

    ImageView viewContentIcon = findViewById(R.id.check_view_content);
    // The content icon appears only for a check that has been run and whose HTML the extractor
    // still holds.
    final boolean hasContent =
        (checkUrl != null && checkUrl.getLastChecked() != null && ContentExtractor
            .getContentExtractor(EditURLsActivity.this).getCurrentHtml(EditURLsActivity.this, checkUrl) != null);
    viewContentIcon.setVisibility((hasContent ? View.VISIBLE : View.GONE));
    if (hasContent) {
      viewContentIcon.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          showContentDialog();
        }
      });
    }

    FloatingActionButton button = findViewById(R.id.save_check);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The limit applies only to new checks, where checkUrl is null or has id 0. In a free
        // build with 5 saved checks, adding a sixth shows the limit dialog and saves nothing;
        // edits to existing checks are never limited.
        if (checkUrl == null || checkUrl.getId() == 0) {
          // Limits the number of checks when adding a new one.
          int count = ValidationAgent.getInstance().getDatabase().getUrls().size();
          if (! UiUtils.isPaidBuild()) {
            if (count >= 5) {
              UiUtils.showLimitDialog(EditURLsActivity.this);
              return;
            }
          }
        }
        // readFormValues creates checkUrl when it is null, so isDataValid has a check to inspect;
        // when validation fails the form stays open with the values already copied into checkUrl.
        readFormValues();

        if (! isDataValid()) {
          return;
        }
        // Clearing the last check time and status makes the saved check look never checked; it is
        // then stored before ValidationAgent is asked to check it immediately.
        checkUrl.setLastChecked(null);
        checkUrl.setStatus(null);
        ValidationAgent.getInstance().getDatabase().saveCheck(checkUrl);
        ValidationAgent.getInstance().checkUrl(checkUrl);
        finish();
      }
    });
    ImageView openInBrowser = findViewById(R.id.open_in_browser);
    openInBrowser.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The URL field's current text is used, not the saved URL, so an edited address can be
        // opened before saving.
        if (HttpUtils.isCheckableUrl(url.getText().toString())) {
          AppLinks.openUrl(EditURLsActivity.this, url.getText().toString());
        } else {
          Toast.makeText(EditURLsActivity.this, R.string.message_invalid_url,
              Toast.LENGTH_LONG).show();
        }
      }
    });

    // The content dialog opens only when stored HTML exists; otherwise the requested check is just
    // shown for editing.
    if (displayContent) {
      if (ContentExtractor.getContentExtractor(this).getCurrentHtml(this, checkUrl) != null) {
        showContentDialog();
      }
    }
  }

  /**
   * Retrieves an extra supplied to the activity.
   * 
   * @return Extra value, null if it wasn't found.
   */
  private Object getExtra(Intent intent, String key) {
    // Returns null when the intent carries no extras at all, as well as when the key is absent.
    Bundle bundle = intent.getExtras();
    if (bundle == null) {
      return null;
    } else {
      return bundle.get(key);
    }
  }

  /**
   * Validates that the form data contains valid values, and displays a message if required.
   * 
   * @return true if the data was valid, false otherwise.
   */
  private boolean isDataValid() {
    // Every failing field is collected so one toast lists them all; for example a bad URL and an
    // empty name append both labels, joined by "; ", into the validation_errors format.
    if (checkUrl == null) {
      return false;
    }
    StringBuffer buffer = new StringBuffer();
    boolean showMessage = false;
    if (! HttpUtils.isCheckableUrl(checkUrl.getUrl())) {
      appendLabel(buffer, R.string.store_url_label);
      showMessage = true;
    }
    if (! checkUrl.hasTitle()) {
      appendLabel(buffer, R.string.check_name_label);
      showMessage = true;
    }
    if (! checkUrl.usesRegexpOrChange()) {
      appendLabel(buffer, R.string.check_validation_string_label);
      showMessage = true;
    }
    // Zero is accepted; only negative values, including the -1 readFormValues stores for
    // unparsable text, are rejected.
    if (checkUrl.getIntervalMinutes() < 0) {
      appendLabel(buffer, R.string.check_period_label);
      showMessage = true;
    }
    if (showMessage) {
      Toast.makeText(this, String.format(getString(R.string.validation_errors), buffer.toString()),
          Toast.LENGTH_LONG).show();
    }
    return ! showMessage;
  }

  /**
   * Appends a label name to the buffer, to display the fields with errors.
   */
  private void appendLabel(StringBuffer buffer, int labelResourceId) {
    // Colons are removed so a form label such as "Name:" reads naturally inside the error message.
    String label = getString(labelResourceId).replace(":", "");
    if (buffer.length() != 0) {
      buffer.append("; ");
    }
    buffer.append(label);
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    // validationType set here is what readFormValues later copies into the check's rule.
    validationType = NotificationUtils.statusFromCode(pos);
    Log2.d(TAG, "Selected type " + validationType + " from position " + pos);
    // For monitoring changes, there is no text to provide; Amazon builds keep the text hidden.
    final int visibility = (validationType == ValidationMode.OK_IF_CHANGED || UiUtils.isAmazonBuild()
        ? View.GONE : View.VISIBLE);
    EditText validationString = findViewById(R.id.check_validation_string);
    TextView validationStringLabel = findViewById(R.id.label_validation_string);
    validationString.setVisibility(visibility);
    validationStringLabel.setVisibility(visibility);
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }

  /**
   * Delete and clone are shown only for checks already saved, which have a non-zero id.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_edit_check, menu);
    MenuItem deleteItem = menu.findItem(R.id.delete_check);
    MenuItem cloneItem = menu.findItem(R.id.clone_check);
    deleteItem.setVisible(checkUrl != null && checkUrl.getId() != 0);
    cloneItem.setVisible(checkUrl != null && checkUrl.getId() != 0);
    return true;
  }

  /**
   * Copies every form field into checkUrl, creating a new MonitoredUrl when none is loaded. It is
   * used before saving and cloning.
   */
  private void readFormValues() {
    if (checkUrl == null) {
      checkUrl = new MonitoredUrl();
    }
    // Reads fields.
    EditText checkName = findViewById(R.id.check_name);
    EditText checkPeriod = findViewById(R.id.check_period);
    Switch checkWifiPeriod = findViewById(R.id.check_wifi_period);
    Switch checkOnlyOnce = findViewById(R.id.check_only_once);
    EditText validationString = findViewById(R.id.check_validation_string);
    checkUrl.setTitle(checkName.getText().toString());

    // An empty or non-numeric period is kept as -1, which isDataValid reports.
    try {
      checkUrl.setIntervalMinutes(Integer.parseInt(checkPeriod.getText().toString()));
    } catch (NumberFormatException e) {
      checkUrl.setIntervalMinutes(-1);
    }
    checkUrl.setOnlyWhenOnline(checkWifiPeriod.isChecked());
    checkUrl.setSuspended(checkOnlyOnce.isChecked());

    TextView url = findViewById(R.id.store_url);
    TextView checkDescription = findViewById(R.id.store_icon);
    Switch validationEnabled = findViewById(R.id.store_validation_enabled);
    if (checkUrl.getUrl() != null && checkUrl.getUrl().length() > 0) {
      if (! url.getText().toString().equals(checkUrl.getUrl())) {
        // Removes content related to previous url.
        ContentExtractor.getContentExtractor(this).deleteAllContent(this, checkUrl);
      }
    }
    checkUrl.setUrl(url.getText().toString());
    // The category is derived from the URL's host each time the form is read.
    checkUrl.setCategory(HttpUtils.getHost(checkUrl.getUrl()));
    checkUrl.setDescription(checkDescription.getText().toString());
    checkUrl.setRule(validationType);
    checkUrl.setEnabled(validationEnabled.isChecked());
    checkUrl.setRegexp(validationString.getText().toString());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The home arrow behaves like Back, returning to the list screen.
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    } else if (id == R.id.delete_check) {
      if (checkUrl == null) {
        return true;
      }
      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Only the positive button acts: the check is removed from the database, the foreground
          // notification is refreshed through the running service, and the check's stored content
          // is deleted.
          if (which == DialogInterface.BUTTON_POSITIVE) {
            Log2.d(TAG, "Deleting check " + checkUrl.getTitle());
            ValidationAgent.getInstance().getDatabase().delete(checkUrl);
            NotificationUtils.showForegroundNotification(CheckerService.getInstance(), CheckerService.startId);
            ContentExtractor.getContentExtractor(EditURLsActivity.this).deleteAllContent(EditURLsActivity.this, checkUrl);
            finish();
          }
        }
      };
      UiUtils.showDeleteDialog(this, checkUrl, clickListener);
      return true;
    } else if (id == R.id.clone_check) {
      // Cloning always adds a check, so the free-build limit of 5 is checked against all saved
      // checks.
      int count = ValidationAgent.getInstance().getDatabase().getUrls().size();
      if (! UiUtils.isPaidBuild()) {
        if (count >= 5) {
          UiUtils.showLimitDialog(EditURLsActivity.this);
          return true;
        }
      }
      // Forces readFormValues to build a fresh MonitoredUrl from the form, so the original is not
      // modified. Content cleanup is skipped because the new object has no URL yet. When the form
      // is invalid the screen goes on editing the original.
      MonitoredUrl original = checkUrl;
      checkUrl = null;
      readFormValues();
      if (! isDataValid()) {
        checkUrl = original;
        return true;
      }
      // From here the clone follows the same save sequence as the save button, with the new object
      // getting its own database entry.
      checkUrl.setLastChecked(null);
      checkUrl.setStatus(null);
      ValidationAgent.getInstance().getDatabase().saveCheck(checkUrl);
      ValidationAgent.getInstance().checkUrl(checkUrl);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void finish() {
    // The soft keyboard is hidden from the focused view before closing, so it does not stay open
    // over the next screen.
    View view = getCurrentFocus();
    if (view != null) {
      InputMethodManager imm =
          (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    super.finish();
  }

  @Override
  public void onBackPressed() {
    finish();
    // CLEAR_TOP with SINGLE_TOP returns to the existing list activity instead of stacking a new
    // copy on top of it.
    startActivity(new Intent(this, ListUrlsActivity.class).setFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
  }
}
