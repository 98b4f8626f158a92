package app.util;

import android.content.Context;

public class AppUtils {

    /**
     * Reads the string resource of the given name.
     */
    public static String getStringByName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }
}
