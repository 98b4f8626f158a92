/*
 * Runs URL checks for the app through a single shared instance that init creates, which owns the
 * URL database and a one-minute timer. On each tick, checkTask reads every URL and starts a
 * ValidationTask for enabled ones whose interval has passed. checkUrl and checkNeverChecked start
 * tasks directly. Each task fetches content through the content extractor, sets the status by
 * comparing with earlier text or by matching the pattern, saves the check, and notifies the
 * registered listeners before and after. getInstance returns null until init has been called.
 */
package com.prilania.urlchecker_amazon.validation;

import lib.android.common.tools.util.ConnectionUtils;
import app.util.Log2;
import lib.android.common.tools.util.NetworkUtils;

import android.content.Context;
import android.os.AsyncTask;

import com.prilania.contentExtractor.ContentExtractor;
import com.prilania.urlchecker_amazon.data.UrlDatabase;
import com.prilania.urlchecker_amazon.model.MonitoredUrl;
import com.prilania.urlchecker_amazon.services.CheckerService;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * URL Checker logic
 */

public class ValidationAgent {
    /**
     * Each call to init replaces this with a new agent and a new database.
     */
    private static ValidationAgent instance;

    /**
     * Copy-on-write lets listeners be added or removed while a background task iterates over them,
     * without a ConcurrentModificationException.
     */
    private List<ValidationListener> listeners = new CopyOnWriteArrayList<>();

    private Timer timer;
    private UrlDatabase database;
    private static String TAG = "URLCheckerLogic";
    private Context context;

    private ValidationAgent(Context context) {
        this.context = context;
        database = new UrlDatabase(context);
    }

    public void addListener(ValidationListener listener) {
        // Duplicates are detected with equals and are not added twice.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(ValidationListener listener) {
        listeners.remove(listener);
    }

    public UrlDatabase getDatabase() {
        return database;
    }

    public static void init(Context context) {
        instance = new ValidationAgent(context);
    }

    public static ValidationAgent getInstance() {
        return(instance);
    }

    /**
     * Stopping first keeps repeated starts from leaving two timers firing. A failure while
     * stopping is logged and the start continues.
     */
    public void start() {
        try {
            stop();
        }
        catch (Exception e) {
            Log2.error(TAG, "Error stopping validation agent", e);
        }
        timer = new Timer();
        // Runs once at once, then every 60000 ms (one minute); per-URL intervals are measured in
        // whole minutes against this tick. A TimerTask is scheduled once only, so each start
        // schedules a new one that runs checkTask.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                checkTask.run();
            }
        }, 0l, 60000l);
    }

    public void stop() {
        // A cancelled Timer cannot be scheduled again, so start always creates a new one. The
        // field keeps the cancelled timer.
        if (timer != null)
            timer.cancel();
    }

    /**
     * An AsyncTask instance can run only once, so every check gets a new task. Results reach
     * callers only through listeners.
     */
    public void checkUrl(MonitoredUrl url) {
        new ValidationTask().execute(url);
    }

    public void checkNeverChecked() {
        List<MonitoredUrl> urls = database.getUrls();
        for (MonitoredUrl url : urls) {
            // A null status marks a URL that has never been checked.
            if (url.getStatus() == null)
                checkUrl(url);
        }
    }

    /**
     * Runs on the Timer's background thread once per minute, reading the URL list from the
     * database on every tick.
     */
    private TimerTask checkTask = new TimerTask() {
        public void run() {
            if (!CheckerService.checkingEnabled) {
                Log2.debug(TAG, "Validation is disabled; exit!!!");
                return;
            }
            if (!NetworkUtils.isNetworkAvailable(context)) {
                Log2.debug(TAG, "No internet connection... returning.");
                return;
            }
            // Truncating to the minute makes elapsed time a whole-minute count.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);

            long nowEpochMinutes = now.getTimeInMillis() / 1000 / 60;
            List<MonitoredUrl> urls = database.getUrls();
            Boolean isOnline = null;
            for (MonitoredUrl url : urls) {
                if (!url.isEnabled())
                    continue;
                // A suspended URL whose last result is an alert is skipped, unless its title
                // contains "TEST".
                if (url.isAlert() && !url.getTitle().contains("TEST") && url.isSuspended())
                    continue;
                boolean doCheckNow = false;
                Calendar lastChecked = url.getLastChecked();
                if (lastChecked == null)
                    doCheckNow = true;
                else {
                    long checkEpochMinutes = lastChecked.getTimeInMillis() / 1000 / 60;
                    // Example: last checked at 10:00 with an interval of 720 minutes, the URL is
                    // due again at 22:00, when 720 >= 720.
                    long minutesSinceLastCheck = nowEpochMinutes - checkEpochMinutes;
                    int intervalInMinutes = url.getIntervalMinutes();
                    if (minutesSinceLastCheck >= intervalInMinutes)
                        doCheckNow = true;
                }
                if (doCheckNow && url.isOnlyWhenOnline()) {  // Only if internet connection...
                    // Connectivity is probed at most once per tick, and only when some due URL
                    // requires being online.
                    if (isOnline == null)   // not determined yet
                        isOnline = ConnectionUtils.isOnline(context);
                    if (!isOnline)
                        doCheckNow = false;
                }
                if (doCheckNow) {
                    checkUrl(url);
                }
            }
        }
    };

    private class ValidationTask extends AsyncTask<MonitoredUrl, Void, Void> {

        @Override
        protected Void doInBackground(MonitoredUrl... args) {
            return (validateUrl(args));
        }

        /**
         * before=true marks the URL as validating and calls onValidationStarted; false clears the
         * flag and calls onUrlChecked. A listener's exception is logged so the other listeners are
         * still notified.
         */
        private void notifyListeners(MonitoredUrl url, boolean before) {
            url.setValidating(before);
            if (listeners != null) {
                for (ValidationListener listener : listeners) {
                    try {
                        if (before)
                            listener.onValidationStarted();
                        else
                            listener.onUrlChecked(url);
                    } catch (Exception e) {
                        Log2.error(TAG, "Error notifying to listener. " + e);
                    }
                }
            }
        }

        /**
         * Runs on the AsyncTask background thread. Without a network it returns before lastChecked
         * changes, so the timer finds the URL due again on the next tick.
         */
        protected Void validateUrl(MonitoredUrl... args) {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                Log2.debug(TAG, "No internet connection... returning.");
                return null;
            }
            MonitoredUrl url = args[0];

            Log2.debug(TAG, "Validating " + url.getTitle());
            notifyListeners(url, true);
            Calendar now = Calendar.getInstance();
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            // lastChecked is set before fetching, so a failed fetch still waits a full interval
            // before the next scheduled try.
            url.setLastChecked(now);
            try {
                Log2.debug(TAG, " URL: " + url.getUrl());

                // Read Web site BODY text or SECTOR text
                ContentExtractor contentExtractor = ContentExtractor.getContentExtractor(context);
                contentExtractor.fetchAndCacheContent(context, url, true);
                try {
                    // A failure to fetch the icon is logged and does not affect the status.
                    contentExtractor.fetchAndCacheIcon(context, url, false);   // update icon every time we fetch URL
                } catch (Exception e) {
                    Log2.debug(TAG, "Cannot fetch icon " + e);
                }
                contentExtractor.evaluateRuleResult(context, url);
                String text = contentExtractor.getCurrentValidationText(context, url);
                Log2.debug(TAG, " " + (text.length()) + " bytes read");

                if (text != null) {
                    boolean isOk = false;

                    // For Change and Sector Change check if page changed
                    if (url.getRule() == MonitoredUrl.ValidationMode.OK_IF_CHANGED || url.getRule() == MonitoredUrl.ValidationMode.OK_IF_SECTOR_CHANGED) {
                        String textEarlier = contentExtractor.getPreviousValidationText(context, url);
                        // With no earlier text, as on a first check, the page counts as unchanged
                        // and the status becomes FAIL.
                        boolean changed = (textEarlier != null && !text.equals(textEarlier));
                        isOk = changed;
                    } else { // regexp check
                        Pattern pattern = url.getPattern();
                        // The pattern is wrapped in .*( ).*, so matches() acts as a search
                        // anywhere in the text.
                        isOk = pattern.matcher(text).matches();
                        Log2.debug(TAG, " Matches '" + pattern.toString() + "'? " + isOk);
                    }
                    url.setStatus(isOk ? MonitoredUrl.ValidationStatus.OK : MonitoredUrl.ValidationStatus.FAIL);
                }
            } catch (Exception e) {
                Log2.error(TAG, "Error checking url." + e.getMessage());
                // Any exception during fetching or evaluation records ERR, which isAlert never
                // reports as an alert.
                url.setStatus(MonitoredUrl.ValidationStatus.ERR);
            } finally {
                // The check is saved in finally, so ERR results and the new lastChecked are stored
                // too.
                getDatabase().saveCheck(url);
            }
            // Listeners are told after the save, so a listener that reloads from the database sees
            // the new result.
            notifyListeners(url, false);
            return null;
        }
    }
}
