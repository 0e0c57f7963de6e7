/*
 * Empties the Universal Image Loader memory cache.
 */
package unnamed;

import com.nostra13.universalimageloader.core.ImageLoader;

/** Frees the decoded pictures a closed screen leaves in the image memory cache. */
public class CacheCleaner {

    public static void clear() {
        // Before the loader is initialized there is nothing to clear, and it is not used.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
        }
    }
}
