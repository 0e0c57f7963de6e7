/*
 * Reads the system display metrics, so no context is needed; the width is in pixels.
 */
package unnamed;

import android.content.res.Resources;

/** The screen's size. */
public class ScreenUtils {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
