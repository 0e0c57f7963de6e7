/*
 * Static helpers over the Universal Image Loader singleton: memory-cache and disk-cache lookups,
 * synchronous and view-bound loads with options built on each call, scaling and rotation, and file
 * writes. The cache lookups check isInited first and return null or false when the loader is not
 * set up. The display and load methods do not check. A static byte array carries a photo from the
 * camera screen to the crop screen.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.basicclass.Question;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Static image helpers over the app's Universal Image Loader and its disk cache. */
public class ImageLoader2 {

    public static Bitmap decodeBitmap(String url, int width, int height) {
        // Blocks until the image is loaded, so it must run off the main thread. The target size
        // lets the loader subsample large images.
        return ImageLoader.getInstance().loadImageSync(url, new ImageSize(width, height));
    }

    /**
     * The picture of a uri: the bitmap kept in the memory cache for it, else its file (a file:// uri,
     * or the disk cache file) decoded; null when there is neither.
     */
    public static Bitmap decodeBitmap(String uri) {
        // The memory cache is tried first, and only when the loader is initialised.
        if (uri != null && ImageLoader.getInstance().isInited()) {
            java.util.List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(uri,
                    ImageLoader.getInstance().getMemoryCache());
            if (!cached.isEmpty()) {
                // Several sized copies of one uri can be cached; the first one found is returned.
                return cached.get(0);
            }
        }
        // A null uri falls through here, and getCacheFile returns null for it, so the result is
        // null.
        File file = getCacheFile(uri);
        return file == null || !file.exists() ? null : BitmapUtils.decodeFile(file.getAbsolutePath());
    }

    public static boolean saveBitmap(String url, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        try {
            // Stores the bitmap in the disk cache under url as the key. An IOException is logged
            // and reported as false.
            return ImageLoader.getInstance().getDiskCache().save(url, bitmap);
        } catch (IOException e) {
            LogUtil.e("ImageLoader2", "saveBitmap " + url, e);
            return false;
        }
    }

    // ---- for the photo question screens ----

    /** JPEG bytes of a photo handed from the camera screen to the crop screen. */
    private static byte[] imageBytes;

    /**
     * Returns the shared array itself, which stays referenced until setImageBytes replaces it or
     * sets it to null.
     */
    public static byte[] getImageBytes() {
        return imageBytes;
    }

    public static void setImageBytes(byte[] bytes) {
        imageBytes = bytes;
    }

    public static Bitmap decodeBytes(byte[] bytes) {
        // Null bytes give null. BitmapFactory also returns null for bytes it cannot decode.
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Scales the bitmap to fit in size (keeping its shape), then turns it by rotation degrees;
     * recycles the source when asked and a new bitmap was made.
     */
    public static Bitmap scaleBitmap(Bitmap source, ImageSize size, int rotation, boolean recycleSource) {
        if (source == null) {
            return null;
        }
        // The scale is the smaller of the width and height ratios, capped at 1 so the image is
        // never enlarged. For example, 4000x3000 into 1000x1000 gives min(0.25, 0.333) = 0.25,
        // which is 1000x750.
        float scale = Math.min(1f, Math.min((float) size.getWidth() / source.getWidth(),
                (float) size.getHeight() / source.getHeight()));
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        // Rotation is applied after scaling. A 90 or 270 rotation swaps the output's width and
        // height.
        m.postRotate(rotation);
        Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
        // createBitmap can hand back the source itself when the matrix changes nothing (scale 1,
        // rotation 0), so the source is recycled only when a different bitmap came out.
        if (recycleSource && result != source) {
            source.recycle();
        }
        return result;
    }

    /** The bitmap turned clockwise by degrees (the same bitmap for 0). */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Any multiple of 360, negative ones included, returns the same bitmap unchanged. Negative
        // degrees turn counter-clockwise.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** Keeps the bitmap in the memory cache under the uri. */
    public static void cacheBitmap(String uri, Bitmap bitmap) {
        // Skips silently when the uri or bitmap is null, or when the loader is not initialised.
        if (uri != null && bitmap != null && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().getMemoryCache().put(uri, bitmap);
        }
    }

    public static boolean isInMemoryCache(String uri) {
        // True when at least one bitmap for the uri is in the memory cache.
        return uri != null && ImageLoader.getInstance().isInited()
                && !MemoryCacheUtils.findCachedBitmapsForImageUri(uri, ImageLoader.getInstance().getMemoryCache()).isEmpty();
    }

    /** Writes the bitmap as a JPEG file of this quality; false when it could not. */
    public static boolean compressToFile(Bitmap bitmap, String path, int quality) {
        // Quality runs from 0 to 100. The work is done by the four-argument saveBitmap.
        return saveBitmap(bitmap, path, quality, Bitmap.CompressFormat.JPEG);
    }

    /** Writes the bitmap to a JPEG file at quality 100. */
    public static void saveBitmap(Bitmap bitmap, String path) throws IOException {
        // Turns the false result into an IOException naming the path.
        if (!compressToFile(bitmap, path, 100)) {
            throw new IOException("cannot write " + path);
        }
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path.startsWith("file://") ? path.substring(7) : path).delete();
        }
    }

    /** The file holding the image of a uri: the local file of a file:// uri, else the disk cache file; or null. */
    public static File getCacheFile(String uri) {
        if (uri == null) {
            return null;
        }
        if (uri.startsWith("file://")) {
            return new File(uri.substring(7));
        }
        if (!ImageLoader.getInstance().isInited()) {
            return null;
        }
        // Null when the uri has no entry in the disk cache.
        return DiskCacheUtils.findInCache(uri, ImageLoader.getInstance().getDiskCache());
    }

    /** The disk cache file of the uri (size is not used by the disk cache), or null. */
    public static File findCachedImage(String uri, ImageSize size) {
        // The size argument is ignored.
        return getCacheFile(uri);
    }

    /** Decodes a cached file; null when there is none. */
    public static Bitmap loadBitmap(File file) {
        // Decodes at full size, with no subsampling.
        return file == null || !file.exists() ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public static void displayImage(ImageView view, String uri, boolean cacheOnDisk) {
        // New options on each call. Memory caching is always on; disk caching follows the flag.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(cacheOnDisk).build();
        ImageLoader.getInstance().displayImage(uri, view, options);
    }

    /**
     * Shows the picture of a question (its local file when still there, else its url) or of a post,
     * within maxWidth x maxHeight, with the placeholder meanwhile.
     */
    public static void displayThumb(ImageView view, int maxWidth, int maxHeight, int placeholder,
                                    Question question, Post post, boolean cacheOnDisk) {
        String uri = null;
        // Precedence: the question's local file if it still exists, then its non-empty url, then
        // the post's photo. With none of these the uri stays null and the placeholder for an empty
        // uri shows.
        if (question != null && question.getImagePath() != null && new File(question.getImagePath()).exists()) {
            uri = "file://" + question.getImagePath();
        } else if (question != null && question.getImageUrl() != null && !question.getImageUrl().isEmpty()) {
            uri = question.getImageUrl();
        } else if (post != null) {
            uri = post.getPhotoUrl();
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder).showImageOnFail(placeholder).cacheInMemory(true)
                .cacheOnDisk(cacheOnDisk).build();
        // Wrapping the view with an explicit target size limits decoding to maxWidth x maxHeight
        // whatever the view measures. No listeners are passed.
        ImageLoader.getInstance().displayImage(uri, new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(view),
                options, new ImageSize(maxWidth, maxHeight), null, null);
    }

    /** Shows uri in view, with the placeholder while it loads, when it is empty or fails. */
    public static void display(ImageView view, int placeholder, String uri, boolean cacheInMemory,
                               boolean cacheOnDisk) {
        // The same placeholder covers the loading, empty-uri and failure states.
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder).showImageOnFail(placeholder).cacheInMemory(cacheInMemory)
                .cacheOnDisk(cacheOnDisk).build();
        ImageLoader.getInstance().displayImage(uri, view, options);
    }

    /** displayImage under the name some files call it by. */
    public static void display(ImageView view, String uri, boolean cacheOnDisk) {
        displayImage(view, uri, cacheOnDisk);
    }

    // ---- for the profile screens and user tags ----

    /** Writes the bitmap to a file in the given format and quality; false when it could not. */
    public static boolean saveBitmap(Bitmap bitmap, String path, int quality, Bitmap.CompressFormat format) {
        // A null bitmap or path returns false before any file is touched.
        if (bitmap == null || path == null) {
            return false;
        }
        File dir = new File(path).getParentFile();
        // Missing parent directories are created. If mkdirs fails, the FileOutputStream below
        // throws FileNotFoundException, which is caught as an IOException.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // compress returns false when encoding fails. The stream is closed in finally
            // whichever way this ends.
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            LogUtil.e("ImageLoader2", "saveBitmap " + path, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    // A failure on close is ignored because the result is already decided.
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** The bitmap kept in the memory cache for the uri, or null. */
    public static Bitmap getCachedBitmap(String uri) {
        if (uri == null || !ImageLoader.getInstance().isInited()) {
            return null;
        }
        java.util.List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(uri,
                ImageLoader.getInstance().getMemoryCache());
        // Null when nothing for the uri is in memory; otherwise the first match.
        return cached.isEmpty() ? null : cached.get(0);
    }

    /** Loads the picture of the uri now (off the main thread), keeping it in the disk cache when asked. */
    public static Bitmap fetchBitmap(String uri, boolean cacheOnDisk) {
        // Memory caching is off, so the returned bitmap is not placed in the memory cache. The
        // call blocks until loaded.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false)
                .cacheOnDisk(cacheOnDisk).build();
        return ImageLoader.getInstance().loadImageSync(uri, options);
    }
}
