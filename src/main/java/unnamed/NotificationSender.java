/*
 * Posts one notification per type into the channel NotificationHelper uses, creating that channel
 * itself on API 26 and later if needed. The text defaults by type. A tap opens the app's launch
 * activity with IS_FROM_NOTIFICATION, NOTIFICATION_ID and the caller's extras. The type serves as
 * both the PendingIntent request code and the notification id, so a new notification of a type
 * replaces the previous one.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * Shows a notification of the given type (2: a photo question got its result). Tapping it opens
 * the app with IS_FROM_NOTIFICATION, NOTIFICATION_ID (the type) and the given extras.
 */
public class NotificationSender {
    /**
     * Must equal NotificationHelper.CHANNEL_ID; otherwise these notifications would go to a
     * separate channel.
     */
    private static final String CHANNEL_ID = "lejent_notifications";

    public static void send(int type, Bundle extras, String text, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(com.lorvifen.chaochao.R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        if (text == null) {
            // Type 2 gets its own default text; every other type shares the generic one.
            text = type == 2 ? "你拍的题有结果了，快来看看吧" : "你有一条新消息";
        }
        // getLaunchIntentForPackage returns null when the package has no launcher activity; the
        // notification is then shown without a tap action.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pending = null;
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("IS_FROM_NOTIFICATION", true);
            intent.putExtra("NOTIFICATION_ID", type);
            if (extras != null) {
                // The extras are added after the two fixed keys, so an extras key with the same
                // name overrides them.
                intent.putExtras(extras);
            }
            // FLAG_UPDATE_CURRENT puts the new extras into an existing PendingIntent for this
            // type.
            pending = PendingIntent.getActivity(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(context.getString(com.lorvifen.chaochao.R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true);
        if (pending != null) {
            builder.setContentIntent(pending);
        }
        manager.notify(type, builder.build());
    }
}
