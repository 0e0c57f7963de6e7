/*
 * Keeps a lazily created singleton whose getPost looks up a post in QuestionRepository with the
 * application context and returns it only when the logged-in user wrote it. OnClickCallback and
 * BaseViewHolder are separate from that lookup: a holder just stores the callback a list sets on
 * it and returns it later.
 */
package unnamed;

import android.content.Context;

import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.utils.UserInfo;

/**
 * The user's own posts kept on the device (the local database), so opening a message about one
 * needs no request; and the row holder of the message lists, whose click callback the list calls.
 */
public class PostCache {
    private static PostCache instance;

    /**
     * synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized PostCache getInstance() {
        if (instance == null) {
            instance = new PostCache();
        }
        return instance;
    }

    /** The stored post of this id when the current user wrote it, else null. */
    public Post getPost(long postId) {
        Context app = LorvifenApplication.getInstance();
        Post post = QuestionRepository.getInstance().findPost(postId, app);
        // A post with no user, or whose user id differs from UserInfo's current id, gives null,
        // just as a missing post does.
        if (post == null || post.getUser() == null || post.getUser().getUserId() != UserInfo.getInstance().getUserId()) {
            return null;
        }
        return post;
    }

    /** What a tap on a row does. */
    public interface OnClickCallback {
        void onClick();
    }

    /** The view holder (view tag) of a message row. */
    public static class BaseViewHolder {
        private OnClickCallback clickCallback;

        public void setClickCallback(OnClickCallback clickCallback) {
            this.clickCallback = clickCallback;
        }

        public OnClickCallback getClickCallback() {
            return clickCallback;
        }
    }
}
