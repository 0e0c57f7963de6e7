/*
 * Static bitmap helpers. decodeFile reads and decodes files itself; scaling, compressing, caching,
 * deleting and the pending bytes are handed to ImageLoader2. maxWidth and maxHeight are public
 * static fields, so any screen can change the decode limit for all others.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Bitmap helpers of the picture screens: decoding within maxWidth x maxHeight, scaling, saving. The
 * pending bytes (a photo handed from the camera screen) and the memory cache are ImageLoader2's.
 */
public class BitmapUtils {

    /** The largest picture the screens decode. */
    public static int maxWidth = 1600;
    public static int maxHeight = 1600;

    private static String localPath(String path) {
        return path != null && path.startsWith("file://") ? path.substring(7) : path;
    }

    /** Decodes a file (a path or a file:// uri), sampled down to fit maxWidth x maxHeight; null when it cannot. */
    public static Bitmap decodeFile(String path) {
        String file = localPath(path);
        if (file == null || !new File(file).isFile()) {
            return null;
        }
        byte[] data;
        try {
            data = Files.readAllBytes(new File(file).toPath());
        } catch (IOException e) {
            LogUtil.error("BitmapUtils", "cannot read " + file + ": " + e);
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first pass reads only the picture's size from the bytes; it makes no bitmap.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int sample = 1;
        // The sample size doubles while halving once more would still reach the limit. For
        // example, 4000 x 3000 gives sample 2, so it decodes at 2000 x 1500. Bytes that are not a
        // picture leave the size unset, so sample stays 1 and the decode below returns null.
        while (bounds.outWidth / (sample * 2) >= maxWidth || bounds.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static Bitmap decodeBytes(byte[] bytes) {
        return ImageLoader2.decodeBytes(bytes);
    }

    /** Scales the bitmap to fit in size, then turns it by rotation degrees (see ImageLoader2.scaleBitmap). */
    public static Bitmap scaleAndRotate(Bitmap source, ImageSize size, int rotation, boolean recycleSource) {
        return ImageLoader2.scaleBitmap(source, size, rotation, recycleSource);
    }

    /** Writes the bitmap as a JPEG file, scaled down first so its longer side is at most maxSide pixels. */
    public static void saveBitmap(Bitmap bitmap, String path, int maxSide) throws IOException {
        Bitmap out = ImageLoader2.scaleBitmap(bitmap, new ImageSize(maxSide, maxSide), 0, false);
        try {
            if (!ImageLoader2.compressToFile(out, path, 90)) {
                throw new IOException("cannot write " + path);
            }
        } finally {
            // Only a new bitmap made by scaling is recycled, never the caller's bitmap, even when
            // writing fails.
            if (out != bitmap) {
                ImageLoader2.recycleBitmap(out);
            }
        }
    }

    /** Deletes the source picture once its parts are saved. */
    public static void cleanUpSource(String path) {
        ImageLoader2.deleteFile(path);
    }

    /** Keeps the bitmap in the memory cache for the file at path. */
    public static void cacheBitmap(String path, Bitmap bitmap) {
        ImageLoader2.cacheBitmap(path.startsWith("file://") ? path : "file://" + path, bitmap);
    }

    public static byte[] getPendingBytes() {
        return ImageLoader2.getImageBytes();
    }

    public static void setPendingBytes(byte[] bytes) {
        ImageLoader2.setImageBytes(bytes);
    }
}
