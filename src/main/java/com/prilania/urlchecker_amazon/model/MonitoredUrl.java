/*
 * Holds one watched web address with its check settings (rule, regular expression, interval, and
 * the enabled, suspended and online-only flags) and the outcome of its last check (status, time,
 * and whether a check is running). The regular expression is compiled on first use into a cached
 * Pattern, and setRegexp drops that cache when the text changes. isAlert combines status and rule
 * into whether the last result should be flagged. formatTime and toString render the state as
 * text.
 */
package com.prilania.urlchecker_amazon.model;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * Monitored URL
 */

public class MonitoredUrl {

    /**
     * A null status means the URL has never been checked; ERR never counts as an alert in isAlert.
     */
    public static enum ValidationStatus {OK, FAIL, ERR}
    public static enum ValidationMode { OK_IF_REGEXP, OK_IF_NOT_REGEXP, OK_IF_CHANGED, OK_IF_SECTOR_CHANGED }

    private int id;
    private String url, description, title, regexp, category;
    private ValidationMode rule;
    private ValidationStatus status;
    private Calendar lastChecked;
    private boolean enabled = true, suspended;
    /**
     * 12 * 60 = 720 minutes, compared against whole minutes elapsed since lastChecked.
     */
    private int intervalMinutes = 12 * 60; // 12 hours default
    /**
     * validating is true only while a check of this URL is running.
     */
    private boolean onlyWhenOnline = true, validating;

    /**
     * Compiled form of regexp, null until getPattern builds it and again after setRegexp clears
     * it.
     */
    private Pattern pattern;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getIntervalMinutes() {
        return intervalMinutes;
    }

    public void setIntervalMinutes(int intervalMinutes) {
        this.intervalMinutes = intervalMinutes;
    }

    public boolean isOnlyWhenOnline() {
        return onlyWhenOnline;
    }

    public void setOnlyWhenOnline(boolean onlyWhenOnline) {
        this.onlyWhenOnline = onlyWhenOnline;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public ValidationStatus getStatus() {
        return status;
    }

    public void setStatus(ValidationStatus status) {
        this.status = status;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for an unknown name and NullPointerException
     * for null.
     */
    public void setStatusFromName(String statusName) {
        status = ValidationStatus.valueOf(statusName);
    }

    public Calendar getLastChecked() {
        return lastChecked;
    }

    public String getLastCheckedLabel() {
        return formatTime(lastChecked);
    }

    public boolean isValidating() {
        return validating;
    }

    public void setValidating(boolean validating) {
        this.validating = validating;
    }

    /**
     * Example: 5 March at 9:07 gives "Mar 05 09:07" with English month names; the month text
     * follows the default locale, and the year and seconds are left out.
     */
    public static String formatTime(Calendar calValue) { // format for just displaying...
        if (calValue == null)
            return null;
        // Calendar.MONTH is zero-based, which matches the index order of getShortMonths.
        String[] months = new DateFormatSymbols().getShortMonths();
        int hours = calValue.get(Calendar.HOUR_OF_DAY);
        int mins = calValue.get(Calendar.MINUTE);
        int month = calValue.get(Calendar.MONTH);
        int day = calValue.get(Calendar.DAY_OF_MONTH);
        String hs = (hours < 10 ? "0" : "") + hours;
        String ms = (mins < 10 ? "0" : "") + mins;
        String ds = (day < 10 ? "0" : "") + day;
        return months[month] + " " + ds + " " + hs + ":" + ms;
    }

    public void setLastChecked(Calendar lastChecked) {
        this.lastChecked = lastChecked;
    }

    public String toString() {
        StringBuffer s = new StringBuffer("{");
        s.append(id);
        s.append(", ");
        s.append(category);
        s.append(", ");
        s.append(url);
        s.append(", ");
        s.append(description);
        s.append(", ");
        s.append(title);
        s.append(", ");
        s.append(rule);
        s.append(", ");
        s.append(enabled);
        s.append(", ");
        s.append(intervalMinutes);
        s.append(", ");
        s.append(onlyWhenOnline);
        s.append(", ");
        s.append(suspended);
        s.append(", ");
        s.append(regexp);
        s.append(", ");
        s.append(status);
        s.append(", ");
        // The month is the raw zero-based value, so March prints as 2, and no field is
        // zero-padded.
        s.append(lastChecked == null ? "" : lastChecked.get(Calendar.YEAR) + "/" + lastChecked.get(Calendar.MONTH) + "/" + lastChecked.get(Calendar.DAY_OF_MONTH) + " " + lastChecked.get(Calendar.HOUR_OF_DAY) + ":" + lastChecked.get(Calendar.MINUTE) + ":" + lastChecked.get(Calendar.SECOND) + "." + lastChecked.get(Calendar.MILLISECOND));
        s.append("}");
        return (s.toString());
    }

    /**
     * An alert is OK under OK_IF_REGEXP, OK_IF_CHANGED or OK_IF_SECTOR_CHANGED, or FAIL under
     * OK_IF_NOT_REGEXP; FAIL under OK_IF_NOT_REGEXP means the pattern did not match. A null status
     * or null rule gives false.
     */
    public boolean isAlert() {
        if (status == ValidationStatus.ERR)
            return (false);
        else
            return (status == ValidationStatus.OK && (rule == ValidationMode.OK_IF_REGEXP || rule == ValidationMode.OK_IF_CHANGED || rule == ValidationMode.OK_IF_SECTOR_CHANGED) || status == ValidationStatus.FAIL && rule == ValidationMode.OK_IF_NOT_REGEXP);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ValidationMode getRule() {
        return rule;
    }

    public void setRule(ValidationMode rule) {
        this.rule = rule;
    }

    public void setRuleFromName(String ruleName) {
        rule = ValidationMode.valueOf(ruleName);
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        // The cache is cleared when the text becomes null or differs from a non-null earlier
        // value. Setting the same text keeps the compiled Pattern. When the old text was null, no
        // Pattern could have been built, so none needs clearing.
        if (regexp == null || this.regexp != null && !regexp.equals(this.regexp))
            pattern = null; // set to null so will regenerate next time
        this.regexp = regexp;
    }

    public Pattern getPattern() {
        // Returns null when regexp is null or empty.
        if (pattern == null && regexp != null && !regexp.equals("")) {
            // Wrapping the expression in .*( ).* makes matches() on the whole text find it
            // anywhere. DOTALL lets .* cross line breaks. Example: "sold out" matches "Item\nis
            // SOLD OUT today".
            pattern = Pattern.compile(".*(" + regexp + ").*", Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
        }
        return pattern;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean hasTitle() {
        return (title != null && title.trim().length() != 0);
    }

    /**
     * OK_IF_CHANGED needs no expression and always returns true. Every other rule,
     * OK_IF_SECTOR_CHANGED included, returns true only if regexp has non-blank text.
     */
    public boolean usesRegexpOrChange() {
        if (rule == ValidationMode.OK_IF_CHANGED)
            return true;
        else
            return regexp != null && regexp.trim().length() != 0;
    }
}
