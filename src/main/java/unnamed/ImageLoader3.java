/*
 * Shows a uri in an ImageView asynchronously, caching in memory only and decoding at the given
 * width x height rather than at the view's measured size.
 */
package unnamed;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/** Shows an image in a view, decoded at a given size. */
public class ImageLoader3 {

    public static void load(ImageView view, String uri, int width, int height) {
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).build();
        // The explicit ImageSize is what limits the decode. No loading listeners are passed.
        ImageLoader.getInstance().displayImage(uri, new ImageViewAware(view), options,
                new ImageSize(width, height), null, null);
    }
}
