package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links outside the app.
 */
public class AppLinks {

    /**
     * Opens the store page of an app.
     */
    public static void open(Context context, String packageName) {
        openUrl(context, "market://details?id=" + packageName);
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
