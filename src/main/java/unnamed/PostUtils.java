/*
 * Static tests on a Post. A null post counts as neither direct nor special, but as anonymous.
 */
package unnamed;

import com.lorvifen.homework.basicclass.Post;

/**
 * Kinds of posts. post_target 1 asks classmates on the square, 2 asks a teacher and 3 asks for a
 * correction; posts to a teacher are "direct": their thread is read per user (get_comments_by_user).
 * post_type 1 is a discussion (official or shareable) post.
 */
public class PostUtils {

    public static boolean isDirectPost(Post post) {
        return post != null && (post.getPostTarget() == 2 || post.getPostTarget() == 3);
    }

    /**
     * The same test as isDirectPost: post_target 2 or 3.
     */
    public static boolean isAnswerPost(Post post) {
        return isDirectPost(post);
    }

    public static boolean isPostSpecial(Post post) {
        return post != null && post.getPostType() == 1;
    }

    public static boolean isAnonymous(Post post) {
        // A missing user, or a user id of 0 or below, counts as anonymous.
        return post == null || post.getUser() == null || post.getUser().getUserId() <= 0;
    }
}
