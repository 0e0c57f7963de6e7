/*
 * Tests whether a touch point, in raw screen coordinates, falls inside a view's rectangle.
 * isTouchOutside takes the view's on-screen position and size and asks isInside.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

/** Whether a touch falls on a view. */
public class TouchUtils {

    /** True when the event's screen point lies in the box of size width x height at location (screen x, y). */
    public static boolean isInside(int[] location, int width, int height, MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();
        // Left and top edges count as inside, right and bottom as outside, e.g. with location
        // (100, 200) and width 50, x 100 is inside and x 150 is not.
        return x >= location[0] && x < location[0] + width && y >= location[1] && y < location[1] + height;
    }

    /** True when the event's screen point lies outside the view (or there is no view). */
    public static boolean isTouchOutside(View view, MotionEvent event) {
        // A missing view counts as outside, so callers act as for a tap elsewhere.
        if (view == null) {
            return true;
        }
        int[] location = new int[2];
        // Screen coordinates, matching getRawX and getRawY in isInside.
        view.getLocationOnScreen(location);
        return !isInside(location, view.getWidth(), view.getHeight(), event);
    }
}
