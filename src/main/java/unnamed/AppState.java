/*
 * Static checks of the app's run state. The three network checks all return the same NetworkUtils
 * answer. isForeground finds this process among the system's running processes.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;

import com.lorvifen.homework.application.LorvifenApplication;

/**
 * The app's run state: network and whether the app is in front of the user.
 */
public class AppState {

    public static boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable();
    }

    public static boolean isOnline() {
        return NetworkUtils.isNetworkAvailable();
    }

    public static boolean isNetworkConnected() {
        return NetworkUtils.isNetworkAvailable();
    }

    /** True while this app's process is the one the user sees. */
    public static boolean isForeground() {
        LorvifenApplication app = LorvifenApplication.getInstance();
        // Before the application object exists, the app is reported as not in front.
        if (app == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The system can return no process list; that also counts as not in front.
        if (am == null || am.getRunningAppProcesses() == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            // Only this app's own entry matters, found by process id. If it is missing from the
            // list, the result is false.
            if (info.pid == android.os.Process.myPid()) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /** True once the application object has been created and set up. */
    public static boolean isReady() {
        return LorvifenApplication.getInstance() != null;
    }
}
