/*
 * Converts density-independent sizes to pixels and tests whether a view's on-screen rectangle
 * overlaps the display.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

/** Sizes and positions of views. */
public class ViewUtils {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to nearest, e.g. 3 dp at density 1.5 gives 4.5 + 0.5
        // = 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** True when some part of the view is on the screen. */
    public static boolean isViewInScreen(Context context, View view) {
        Rect screen = new Rect(0, 0, context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Rect.intersects needs a real overlap; a view whose edge only touches the screen edge
        // counts as off screen.
        return Rect.intersects(screen, new Rect(location[0], location[1],
                location[0] + view.getWidth(), location[1] + view.getHeight()));
    }
}
