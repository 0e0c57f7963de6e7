/*
 * Shows pictures in list rows. The default image is set first, then the Universal Image Loader
 * shows the picture at the url. When there is no url, any pending load for that view is cancelled.
 * This keeps a recycled row from showing the previous row's picture.
 */
package unnamed;

import android.text.TextUtils;
import android.widget.ImageView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.view.VView;
import com.nostra13.universalimageloader.core.ImageLoader;

/** Shows a user's avatar (or the default one) and the verified badge. */
public class AvatarLoader {

    public static void load(VView view, String url, int certify) {
        // Set before any load, so the row shows the default avatar until the picture arrives.
        view.setImageResource(R.drawable.question_user_icon);
        view.setCertify(certify);
        // The image loader is used only after it has been initialized.
        if (!TextUtils.isEmpty(url) && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage(url, view.getIbIcon());
        } else if (ImageLoader.getInstance().isInited()) {
            // Without a url, a load still pending for the view's earlier row is cancelled, so it
            // cannot replace the default avatar.
            ImageLoader.getInstance().cancelDisplayTask(view.getIbIcon());
        }
    }

    public static void loadAvatar(VView view, String url, int certify) {
        load(view, url, certify);
    }

    /** A row's plain (round) avatar: the default one, then the user's picture (message lists). */
    public static void loadAvatar(ImageView view, String url, int position) {
        loadPicture(view, url, R.drawable.question_user_icon, position);
    }

    /** A row's picture: the placeholder, then the picture at url when there is one. */
    public static void loadPicture(ImageView view, String url, int placeholderRes, int position) {
        // The same placeholder-then-load order as load, for plain image views.
        view.setImageResource(placeholderRes);
        if (!TextUtils.isEmpty(url) && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage(url, view);
        } else if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().cancelDisplayTask(view);
        }
    }
}
