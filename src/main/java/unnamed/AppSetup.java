/*
 * Reschedules the alarm through AppFirstRunManager. The static flag plus class-level locking let
 * concurrent callers of init schedule it only once per process.
 */
package unnamed;

import android.content.Context;

/**
 * Keeps the background work of the app going: the minute alarm that wakes LejentService.
 * init() does it once per process, setup() again each time it is called.
 */
public class AppSetup {
    private static boolean initialized = false;

    public static synchronized void init(Context context) {
        if (!initialized) {
            // Only the first init call in a process reaches setup; setup itself always
            // reschedules.
            setup(context);
        }
    }

    public static synchronized void setup(Context context) {
        AppFirstRunManager.getInstance().rescheduleAlarm();
        initialized = true;
    }
}
