/*
 * Puts user tag images and rounded images into ImageViews, reading ImageLoader2's cache first and
 * loading only on a miss. The left and right tag images go through ImageLoader2.display. The
 * middle one is fetched by LoadNinePatchBitmapTask on a background thread and drawn as a rounded
 * drawable on the UI thread. The task ties itself to a view through the view's tag and a weak
 * reference, so a reused or discarded view is left alone when the download finishes.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.basicclass.User;

import java.lang.ref.WeakReference;

public class ImageUtils {
    /**
     * Downloads one bitmap off the UI thread and caches it. It shows the bitmap only if the target
     * view still exists and still carries the same tag.
     */
    public static class LoadNinePatchBitmapTask extends AsyncTask{
        private static final String TAG = "LoadNinePatchBitmapTask";
        /**
         * Weak, so a pending download does not keep the view, and through it its screen, from
         * being collected.
         */
        private WeakReference<? extends ImageView> imageViewRef;
        private int position;

        public LoadNinePatchBitmapTask(ImageView imageView, int position) {
            if (imageView == null) {
                throw new IllegalArgumentException("imageView should not be null");
            }
            this.position = position;
            // Stamps the view with the position. A later task for the same view overwrites this
            // tag, and that is how showBitmap detects that the view was reused.
            imageView.setTag(position);
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        /**
         * Only urls[0] is used. Any exception during the fetch is logged and becomes a null
         * result, so a failed download shows nothing instead of crashing.
         */
        protected Bitmap loadBitmap(String... urls) {
            AppLog.debug("load image task", urls[0] + "");
            Bitmap bm = null;
            try {
                bm = ImageLoader2.fetchBitmap(urls[0], false);
                if (bm != null) {
                    // Caching here lets later calls to loadTagImages find the image through
                    // getCachedBitmap and skip the download.
                    ImageLoader2.cacheBitmap(urls[0], bm);
                }
            } catch (Exception e) {
                AppLog.error("load image task", e.toString());
            }

            return bm;
        }

        protected void showBitmap(Bitmap bitmap) {
            if (bitmap == null) {
                AppLog.debug(TAG,"onPostExecute, bitmap is null");
                return;
            }
            // The reference is empty once the view has been collected, and in that case the bitmap
            // is simply dropped.
            if (imageViewRef != null && imageViewRef.get() != null) {
                ImageView imageView = imageViewRef.get();
                AppLog.debug("ImageViewInListView","imageView:" + imageView
                        + ", imageView.getTag:" + imageView.getTag() + ", position:" + position);
                // the view may have been reused for another position meanwhile
                if (((Integer) imageView.getTag()).intValue() == position) {
                    setRoundedImage(imageView, bitmap);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // AsyncTask is used raw, so the varargs from execute arrive as Object[]. Callers must
            // pass a real String[], as loadTagImages does, or this cast fails.
            return loadBitmap((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread, so the view can be updated here.
            showBitmap((Bitmap) result);
        }
    }

    private static Bitmap shrinkBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postScale(0.6f, 0.6f);
        Bitmap bitmapOrg = bitmap;
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
                bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
        return resizedBitmap;
    }

    private static Bitmap enlargeBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postScale(1.5f, 1.5f);
        Bitmap bitmapOrg = bitmap;
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
                bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
        return resizedBitmap;
    }

    public static void loadImage(ImageView targetView, int loadingImageResId, String url) {
        ImageLoader2.display(targetView, R.drawable.question_user_icon, url, true, false);
    }

    public static void setRoundedImage(ImageView normalImageView, Bitmap bitmap) {
        Drawable drawable = RoundedDrawables.create(LorvifenApplication.getInstance().getResources(), bitmap, 0, 0, 6, 2, null);
        normalImageView.setImageDrawable(drawable);
    }

    /**
     * Shows only the "right" image of the first tag. A null array, a null first tag or a missing
     * "right" URL hides the view instead.
     */
    public static void loadTagImage(User.Tag[] tags, ImageView tag, int defaultImageResId) {
        if (tags == null) {
            tag.setVisibility(View.INVISIBLE);
        } else {
            User.Tag tag1 = tags[0];
            if (tag1 == null) {
                tag.setVisibility(View.INVISIBLE);
            } else {
                String tagRight;
                tagRight = tag1.getImageUrls().getString("right");
                if (tagRight == null) {
                    tag.setVisibility(View.INVISIBLE);
                } else {
                    Bitmap rightFromCache = ImageLoader2.getCachedBitmap(tagRight);

                    if (rightFromCache != null) {
                        tag.setImageBitmap(rightFromCache);
                    } else {
                        // Clearing first stops a reused view from showing its previous image while
                        // the new one loads.
                        tag.setImageBitmap(null);
                        ImageUtils.loadImage(tag, defaultImageResId, tagRight);
                    }
                }
            }
        }
    }

    /**
     * All three views are hidden unless the first tag has left, mid and right URLs; no partial set
     * is ever shown.
     */
    public static void loadTagImages(User.Tag[] tags, ImageView tagLeft, ImageView tagMid, ImageView tagRight, int defaultImageResId) {
        if (tags == null) {
            tagLeft.setVisibility(View.INVISIBLE);
            tagMid.setVisibility(View.INVISIBLE);
            tagRight.setVisibility(View.INVISIBLE);
        } else {
            User.Tag tag = tags[0];
            String tagLeftUrl, tagMidUrl, tagRightUrl;
            tagLeftUrl = tag.getImageUrls().getString("left");
            tagMidUrl = tag.getImageUrls().getString("mid");
            tagRightUrl = tag.getImageUrls().getString("right");
            if (tagLeftUrl == null || tagMidUrl == null || tagRightUrl == null) {
                tagLeft.setVisibility(View.INVISIBLE);
                tagMid.setVisibility(View.INVISIBLE);
                tagRight.setVisibility(View.INVISIBLE);
            } else {
                Bitmap leftFromCache = ImageLoader2.getCachedBitmap(tagLeftUrl);
                if (leftFromCache != null) {
                    tagLeft.setImageBitmap(leftFromCache);
                } else {
                    loadImage(tagLeft, defaultImageResId, tagLeftUrl);
                }
                Bitmap tagMidFromCache = ImageLoader2.getCachedBitmap(tagMidUrl);
                if (tagMidFromCache != null) {
                    setRoundedImage(tagMid, tagMidFromCache);
                } else {
                    // defaultImageResId is passed as the task's position, so it is written into
                    // tagMid's tag. It must still be there when the download ends, or the image is
                    // not applied.
                    new LoadNinePatchBitmapTask(tagMid, defaultImageResId).execute(new String[]{tagMidUrl});
                }

                Bitmap rightFromCache = ImageLoader2.getCachedBitmap(tagRightUrl);
                if (rightFromCache != null) {
                    tagRight.setImageBitmap(rightFromCache);
                } else {
                    tagRight.setImageBitmap(null);
                    ImageUtils.loadImage(tagRight, defaultImageResId, tagRightUrl);
                }
            }
        }
    }

}
