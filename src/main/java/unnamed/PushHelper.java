/*
 * A static entry point that only forwards the context to AppInfo.startPush.
 */
package unnamed;

import android.content.Context;

/** Starts receiving push messages once the home screen is up. */
public class PushHelper {

    public static void register(Context context) {
        AppInfo.startPush(context);
    }
}
