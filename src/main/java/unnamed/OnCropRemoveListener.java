/*
 * Single-method callback; which tells the listener whose box was removed.
 */
package unnamed;

/** Told by the cropper when the user took a region's box away. */
public interface OnCropRemoveListener {
    void onCropRemoved(int which);
}
