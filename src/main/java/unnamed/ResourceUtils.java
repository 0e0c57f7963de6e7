/*
 * Looks up strings through the application singleton's resources instead of a caller's context.
 */
package unnamed;

import com.lorvifen.homework.application.LorvifenApplication;

/** Reads the app's resources without a context at hand. */
public class ResourceUtils {

    public static String getString(int resId) {
        return LorvifenApplication.getInstance().getResources().getString(resId);
    }
}
