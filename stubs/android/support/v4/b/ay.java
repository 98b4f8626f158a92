// Stand-in for the support library's TaskStackBuilder, which the app knows only by this
// short name; it hands on to the real android.support.v4.app.TaskStackBuilder.
package android.support.v4.b;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

/** Task stack builder with the short method names the app uses. */
public class ay {

    private final TaskStackBuilder builder;

    private ay(TaskStackBuilder builder) {
        this.builder = builder;
    }

    /** Creates a builder for the given context. */
    public static ay f(Context context) {
        return new ay(TaskStackBuilder.create(context));
    }

    /** Adds the parent stack of the given activity. */
    public ay b(Class<?> sourceActivity) {
        builder.addParentStack(sourceActivity);
        return this;
    }

    /** Adds an intent on top of the stack. */
    public ay d(Intent intent) {
        builder.addNextIntent(intent);
        return this;
    }

    /** Returns a PendingIntent that starts the whole stack. */
    public PendingIntent getPendingIntent(int requestCode, int flags) {
        return builder.getPendingIntent(requestCode, flags);
    }
}
