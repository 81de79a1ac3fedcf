/*
 * Posts a single notification whose tap opens a chosen activity. On Android O and later, the one
 * channel "main" is created first, because a notification needs a channel there. The caller's
 * title is also used as the channel name. Every call uses notification id 1, so a new post
 * replaces the one shown before.
 */
package utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {
    static final String CHANNEL_ID = "main";

    /**
     * Posts a notification whose tap opens activityClass.
     */
    public static void showNotification(String title, String text, int icon, Context context, Class<?> activityClass) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating one again with the same id does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Request code 0 and FLAG_UPDATE_CURRENT make every call reuse the same PendingIntent and
        // refresh its extras; FLAG_IMMUTABLE stops the receiver from changing it.
        PendingIntent tap = PendingIntent.getActivity(context, 0, new Intent(context, activityClass),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(tap)
                .setAutoCancel(true);
        // With a fixed id of 1, notify replaces any earlier notification from this helper instead
        // of stacking them.
        manager.notify(1, builder.build());
    }
}
