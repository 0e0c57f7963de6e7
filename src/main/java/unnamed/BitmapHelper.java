/*
 * Adds putBitmap, which puts a picture into ImageLoader2's memory cache under its url.
 */
package unnamed;

import android.graphics.Bitmap;

/** BitmapUtils, plus keeping a picture in the memory cache under its url so it shows at once. */
public class BitmapHelper extends BitmapUtils {

    public static void putBitmap(String url, Bitmap bitmap) {
        ImageLoader2.cacheBitmap(url, bitmap);
    }
}
