/*
 * A static callPhone entry that only forwards to PhoneUtils.dial with the given context.
 */
package unnamed;

import android.content.Context;

/** PhoneUtils under the name the help page's script bridge calls it by. */
public class PhoneDialer extends PhoneUtils {

    public static void callPhone(Context context) {
        dial(context);
    }
}
