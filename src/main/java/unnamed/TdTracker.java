/*
 * Wraps the on/off switch for event tracking and the call that reports one event to Umeng's
 * MobclickAgent. trackEvent itself does not read the switch, so checking isEnabled first is up to
 * the caller.
 */
package unnamed;

import android.content.Context;

import com.lorvifen.homework.application.LorvifenApplication;
import com.umeng.analytics.MobclickAgent;

/** Event tracking behind the "TD_ENABLED" switch; events go to the analytics agent. */
public class TdTracker {

    public static boolean isEnabled(String key, Context context) {
        // Reads the boolean preference under the given key, so any key can serve as a switch.
        return PrefsHelper.getBoolean(key, context);
    }

    public static void trackEvent(String eventId) {
        // Uses the application context, so it can be called without an activity.
        MobclickAgent.onEvent(LorvifenApplication.getInstance(), eventId);
    }
}
