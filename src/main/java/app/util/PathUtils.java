package app.util;

import android.content.Context;
import android.os.Environment;

public class PathUtils {

    /**
     * The shared storage folder.
     */
    public static String getStoragePath(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
