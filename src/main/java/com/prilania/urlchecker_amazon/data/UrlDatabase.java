package com.prilania.urlchecker_amazon.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prilania.urlchecker_amazon.model.MonitoredUrl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stores the checks, a column per MonitoredUrl field.
 */
public class UrlDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "checks";

    public UrlDatabase(Context context) {
        super(context, "urls.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT,"
                + " description TEXT, title TEXT, regexp TEXT, category TEXT, rule TEXT, status TEXT,"
                + " last_checked INTEGER, enabled INTEGER, suspended INTEGER, interval_minutes INTEGER,"
                + " only_when_online INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<MonitoredUrl> getUrls() {
        return query(null, null);
    }

    public List<MonitoredUrl> getOkUrls() {
        return query("status = ?", new String[] {MonitoredUrl.ValidationStatus.OK.name()});
    }

    /**
     * @return the check with this id, null if there is none.
     */
    public MonitoredUrl getCheck(int id) {
        List<MonitoredUrl> checks = query("id = ?", new String[] {String.valueOf(id)});
        return checks.isEmpty() ? null : checks.get(0);
    }

    /**
     * Inserts a new check (id 0) and sets its new id, or updates every field of a stored one.
     */
    public void saveCheck(MonitoredUrl check) {
        ContentValues values = new ContentValues();
        values.put("url", check.getUrl());
        values.put("description", check.getDescription());
        values.put("title", check.getTitle());
        values.put("regexp", check.getRegexp());
        values.put("category", check.getCategory());
        values.put("rule", check.getRule() == null ? null : check.getRule().name());
        values.put("status", check.getStatus() == null ? null : check.getStatus().name());
        values.put("last_checked",
                check.getLastChecked() == null ? null : check.getLastChecked().getTimeInMillis());
        values.put("enabled", check.isEnabled());
        values.put("suspended", check.isSuspended());
        values.put("interval_minutes", check.getIntervalMinutes());
        values.put("only_when_online", check.isOnlyWhenOnline());
        SQLiteDatabase db = getWritableDatabase();
        if (check.getId() == 0) {
            check.setId((int) db.insert(TABLE, null, values));
        } else {
            db.update(TABLE, values, "id = ?", new String[] {String.valueOf(check.getId())});
        }
    }

    public void delete(MonitoredUrl check) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[] {String.valueOf(check.getId())});
    }

    private List<MonitoredUrl> query(String selection, String[] args) {
        List<MonitoredUrl> checks = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, selection, args, null, null, "id")) {
            while (cursor.moveToNext()) {
                checks.add(read(cursor));
            }
        }
        return checks;
    }

    private static MonitoredUrl read(Cursor cursor) {
        MonitoredUrl check = new MonitoredUrl();
        check.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        check.setUrl(string(cursor, "url"));
        check.setDescription(string(cursor, "description"));
        check.setTitle(string(cursor, "title"));
        check.setRegexp(string(cursor, "regexp"));
        check.setCategory(string(cursor, "category"));
        if (string(cursor, "rule") != null) {
            check.setRuleFromName(string(cursor, "rule"));
        }
        if (string(cursor, "status") != null) {
            check.setStatusFromName(string(cursor, "status"));
        }
        int lastChecked = cursor.getColumnIndexOrThrow("last_checked");
        if (!cursor.isNull(lastChecked)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(cursor.getLong(lastChecked));
            check.setLastChecked(calendar);
        }
        check.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) != 0);
        check.setSuspended(cursor.getInt(cursor.getColumnIndexOrThrow("suspended")) != 0);
        check.setIntervalMinutes(cursor.getInt(cursor.getColumnIndexOrThrow("interval_minutes")));
        check.setOnlyWhenOnline(cursor.getInt(cursor.getColumnIndexOrThrow("only_when_online")) != 0);
        return check;
    }

    private static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
