/*
 * Two static helpers. One starts the background service and logs, without rethrowing, any failure
 * to do so; the other logs a throwable and records an analytics event named after its class.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.lorvifen.homework.service.LejentService;

/** Starts the app's background service, and reports errors met in the background. */
public class ServiceStarter {
    private static final String TAG = "ServiceStarter";

    public static void startService(Context context) {
        try {
            context.startService(new Intent(context, LejentService.class));
        } catch (Throwable e) {
            LogUtil.error(TAG, "starting service, error " + e);
        }
    }

    public static void report(Throwable th) {
        LogUtil.error(TAG, String.valueOf(th));
        // e.g. a NullPointerException is recorded as exception_NullPointerException.
        AnalyticsFacade.trackEvent("exception_" + th.getClass().getSimpleName(), null);
    }
}
