package com.prilania.urlchecker_amazon.data;

import android.content.Context;

import com.prilania.urlchecker_amazon.model.MonitoredUrl;
import com.prilania.urlchecker_amazon.utils.FileUtils;
import com.prilania.urlchecker_amazon.utils.HttpUtils;
import com.prilania.urlchecker_amazon.validation.ValidationAgent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.util.Log2;

/**
 * Writes the checks to a text file and reads them back: one check a line, its fields separated
 * by tabs (title, URL, rule, text, period in minutes, only on Wi-Fi, only once, enabled,
 * description).
 */
public class CheckFileIo {
    private static final String TAG = "CheckFileIo";

    public static void exportFile(String path, Context context) {
        StringBuilder text = new StringBuilder();
        for (MonitoredUrl check : ValidationAgent.getInstance().getDatabase().getUrls()) {
            text.append(orEmpty(check.getTitle())).append('\t')
                    .append(orEmpty(check.getUrl())).append('\t')
                    .append(check.getRule()).append('\t')
                    .append(orEmpty(check.getRegexp())).append('\t')
                    .append(check.getIntervalMinutes()).append('\t')
                    .append(check.isOnlyWhenOnline()).append('\t')
                    .append(check.isSuspended()).append('\t')
                    .append(check.isEnabled()).append('\t')
                    .append(orEmpty(check.getDescription())).append('\n');
        }
        try {
            FileUtils.writeFile(text.toString().getBytes(StandardCharsets.UTF_8), path);
        } catch (IOException e) {
            Log2.error(TAG, "Cannot write " + path, e);
        }
    }

    private static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    /**
     * Adds the checks of the file, at most checksAvailable of them.
     *
     * @return false when the file or a line could not be read, or a check was left out.
     */
    public static boolean importFile(String path, Context context, int checksAvailable) {
        String text;
        try {
            text = new String(FileUtils.readFile(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log2.error(TAG, "Cannot read " + path, e);
            return false;
        }
        boolean success = true;
        for (String line : text.split("\r?\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            if (checksAvailable <= 0) {
                Log2.info(TAG, "Free limit reached, left out: " + line);
                success = false;
                continue;
            }
            try {
                ValidationAgent.getInstance().getDatabase().saveCheck(parse(line));
                checksAvailable--;
            } catch (Exception e) {
                Log2.error(TAG, "Cannot read line: " + line, e);
                success = false;
            }
        }
        return success;
    }

    private static MonitoredUrl parse(String line) {
        String[] fields = line.split("\t", -1);
        if (fields.length != 9) {
            throw new IllegalArgumentException(fields.length + " fields");
        }
        MonitoredUrl check = new MonitoredUrl();
        check.setTitle(fields[0]);
        check.setUrl(fields[1]);
        check.setCategory(HttpUtils.getHost(fields[1]));
        check.setRuleFromName(fields[2]);
        check.setRegexp(fields[3]);
        check.setIntervalMinutes(Integer.parseInt(fields[4]));
        check.setOnlyWhenOnline(Boolean.parseBoolean(fields[5]));
        check.setSuspended(Boolean.parseBoolean(fields[6]));
        check.setEnabled(Boolean.parseBoolean(fields[7]));
        check.setDescription(fields[8]);
        return check;
    }
}
