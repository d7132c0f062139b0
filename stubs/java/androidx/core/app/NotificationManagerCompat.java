// Stand-in for androidx.core.app.NotificationManagerCompat (AndroidX Core library): from(context)
// and areNotificationsEnabled(), handed on to the framework's android.app.NotificationManager.
package androidx.core.app;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {
    private final NotificationManager mManager;

    private NotificationManagerCompat(Context context) {
        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    public boolean areNotificationsEnabled() {
        return mManager.areNotificationsEnabled();
    }
}
