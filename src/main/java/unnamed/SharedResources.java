/*
 * The isInited check keeps release from touching a loader never set up; only the memory cache is
 * cleared.
 */
package unnamed;

import com.nostra13.universalimageloader.core.ImageLoader;

/** Frees what screens share once one of them closes: the decoded images held in memory. */
public class SharedResources {

    public static void release() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
        }
    }
}
