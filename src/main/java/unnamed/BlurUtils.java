/*
 * Measures how sharp a photo is. The picture is shrunk so its longest side is at most 512, turned
 * into grey values, and the variance of the 4-neighbour Laplacian over the inner pixels is
 * returned. Flat, blurry areas give values near 0.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

/** How sharp a photo is: the variance of the Laplacian of its grey values (higher is sharper). */
public class BlurUtils {
    /** Longest side the picture is scaled to before measuring. */
    private static final int MAX_SIDE = 512;

    public static Double measureBlur(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            // A missing or recycled bitmap measures 0, the same as a completely blurred one.
            return 0.0;
        }
        Bitmap small = bitmap;
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > MAX_SIDE) {
            float scale = (float) MAX_SIDE / longest;
            // For example, 2048 x 1536 scales by 0.25 to 512 x 384. Each side is kept at least 1.
            small = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        int w = small.getWidth();
        int h = small.getHeight();
        // Pictures thinner than 3 pixels have no inner pixel with four neighbours; returning early
        // also avoids dividing by n = 0 below.
        if (w < 3 || h < 3) {
            return 0.0;
        }
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] grey = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // The weights 299 + 587 + 114 add up to 1000, so grey stays in 0 to 255. White gives
            // 255.
            grey[i] = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
        }
        double sum = 0;
        double sumSquares = 0;
        int n = 0;
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                // The edge rows and columns are skipped, so every index used is inside the
                // picture. A flat area gives 0, and a lone bright pixel gives a large negative
                // value.
                int lap = grey[i - 1] + grey[i + 1] + grey[i - w] + grey[i + w] - 4 * grey[i];
                sum += lap;
                sumSquares += (double) lap * lap;
                n++;
            }
        }
        double mean = sum / n;
        // The variance is the mean of the squares minus the square of the mean.
        return sumSquares / n - mean * mean;
    }
}
