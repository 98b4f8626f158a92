package app.util;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Logging through android.util.Log, with traces that log the time a step took.
 */
public class Log2 {
    private static final String TAG = "Log2";
    private static final AtomicInteger traceCount = new AtomicInteger();
    private static final Map<String, Long> traceStarts = new ConcurrentHashMap<>();

    public static void init(Context context) {
        i(TAG, "Logging started for " + context.getPackageName());
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message) {
        d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void info(String tag, String message) {
        i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message) {
        e(tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    /**
     * Starts timing a step.
     *
     * @return the id to pass to endTrace.
     */
    public static String startTrace(String tag, String message) {
        String id = tag + ": " + message + " #" + traceCount.incrementAndGet();
        traceStarts.put(id, SystemClock.elapsedRealtime());
        return id;
    }

    /**
     * Logs the time taken since startTrace gave this id.
     */
    public static void endTrace(String id) {
        Long start = traceStarts.remove(id);
        if (start != null) {
            d(TAG, id + " took " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
