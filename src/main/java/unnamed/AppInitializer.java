/*
 * Runs process start-up work. init refreshes the user agent. initService, run by LejentService,
 * reloads the install id and makes sure the wake-up alarm is set.
 */
package unnamed;

import android.content.Context;

import com.lorvifen.homework.utils.UserInfo;

/** Start-up work of the app's process. */
public class AppInitializer {

    public static void init(Context context) {
        UserAgentManager.refreshUserAgent();
    }

    /** Start-up work of LejentService: picks up an install id stored since the app started, sets the alarm. */
    public static void initService(Context service) {
        // Runs before the alarm is set.
        UserInfo.getInstance().checkInstallId(service);
        // The minute alarm that wakes the service again, set once per process.
        AppSetup.init(service);
    }
}
