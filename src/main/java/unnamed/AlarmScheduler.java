/*
 * Schedules and cancels a repeating wake-up alarm that broadcasts ACTION_ALARM to
 * LejentAndroidReceiver every minute. scheduleAlarm first cancels any alarm built from a matching
 * intent. It then arms a new one whose first firing is one interval after CommandDispatcher's
 * startTime.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.receiver.LejentAndroidReceiver;

/**
 * 设置 AlarmManager 重复定时任务
 */
public class AlarmScheduler {

    protected Context context = LorvifenApplication.getInstance();
    public static final String ACTION_ALARM = "com.lorvifen.homework.ALARM";
    private static final long ALARM_INTERVAL_MS = 60 * 1000;

    protected void cancelAlarm() {
        Intent intent = new Intent(context, LejentAndroidReceiver.class);
        intent.setAction(ACTION_ALARM);
        // Same context, request code 0, action and target class as in scheduleAlarm, so this
        // PendingIntent matches the registered one and cancel removes it.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    protected void scheduleAlarm() {
        cancelAlarm();

        Intent intent = new Intent(context, LejentAndroidReceiver.class);
        intent.setAction(ACTION_ALARM);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        CommandDispatcher cd = CommandDispatcher.getInstance(context);

        // RTC_WAKEUP uses wall-clock time and wakes the device. With startTime t, the first
        // broadcast is at t + 60000 ms, then every 60000 ms.
        am.setRepeating(AlarmManager.RTC_WAKEUP,
                cd.startTime + ALARM_INTERVAL_MS, ALARM_INTERVAL_MS, sender);
    }
}
