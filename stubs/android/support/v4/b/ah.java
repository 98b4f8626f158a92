// Stand-in for the support library's NotificationCompat, which the app knows only by this
// short name; it hands on to the real android.support.v4.app.NotificationCompat.
package android.support.v4.b;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

/** Holder for the notification builder. */
public class ah {

    /** Notification builder with the short method names the app uses. */
    public static class d extends NotificationCompat.Builder {

        public d(Context context) {
            super(context);
        }

        /** Sets the title. */
        public d b(CharSequence title) {
            setContentTitle(title);
            return this;
        }

        /** Sets the large icon. */
        public d b(Bitmap icon) {
            setLargeIcon(icon);
            return this;
        }

        /** Sets the text. */
        public d c(CharSequence text) {
            setContentText(text);
            return this;
        }

        /** Sets the intent sent when the notification is tapped. */
        public d a(PendingIntent intent) {
            setContentIntent(intent);
            return this;
        }

        /** Sets the sound. */
        public d a(Uri sound) {
            setSound(sound);
            return this;
        }

        /** Sets the small icon. */
        public d S(int icon) {
            setSmallIcon(icon);
            return this;
        }

        /** Sets whether a tap dismisses the notification. */
        public d p(boolean autoCancel) {
            setAutoCancel(autoCancel);
            return this;
        }
    }
}
