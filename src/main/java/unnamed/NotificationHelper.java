/*
 * Manages the app's notifications in one channel, CHANNEL_ID. init creates the channel on API 26
 * and later if it does not exist yet. show posts a notification whose tap starts the given Intent,
 * and clearNotifications cancels all of the app's notifications. show calls init itself, so
 * posting works even if nobody called init first. init can be called repeatedly because it checks
 * for an existing channel.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lorvifen.chaochao.R;

/**
 * The app's notifications: the channel they are shown in, showing one that opens a screen, and
 * clearing them all (at a login, as they belonged to the previous user).
 */
public class NotificationHelper {
    /** The channel NotificationSender shows its notifications in as well. */
    public static final String CHANNEL_ID = "lejent_notifications";

    public static void init(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The null check skips creation when the channel already
        // exists, so repeated calls do nothing.
        if (manager != null && Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** The home screen's set-up: the same channel as init(). */
    public static void initNotifications(Context context) {
        init(context);
    }

    public static void clearNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /** Shows notification id with the title and text; tapping it starts the target screen. */
    public static void show(Context context, int id, String title, String text, Intent target) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        init(context);
        // NEW_TASK is required when starting an activity from a non-activity context. CLEAR_TOP
        // brings an existing instance of the target to the front instead of stacking another.
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The id is the request code, so each id gets its own PendingIntent. FLAG_UPDATE_CURRENT
        // replaces the extras of an earlier one with the same id. FLAG_IMMUTABLE exists only from
        // API 23, hence the version check.
        PendingIntent pending = PendingIntent.getActivity(context, id, target,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        // Falls back to a system icon when the app declares none, because a notification needs a
        // small icon.
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pending)
                .setAutoCancel(true);
        // Posting again with the same id replaces the earlier notification.
        manager.notify(id, builder.build());
    }
}
