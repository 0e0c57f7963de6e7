/*
 * Callback that receives the cropper's starting rotation, the picture's bounds, and the box
 * corners from (x1, y1) to (x2, y2).
 */
package unnamed;

import android.graphics.Rect;

/** Told by the cropper where its crop box starts: the intro angle, the picture's bounds and the box. */
public interface CoordinateCallback {
    void onCoordinate(int rotation, Rect rect, float x1, float y1, float x2, float y2);
}
