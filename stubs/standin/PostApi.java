// Stand-in for the app's server: question-square area (posts of a user).
package standin;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** A user's posts, or the square's by square_type. */
public class PostApi {

    /** Posts per page of /image_search/get_posts/. */
    public static final int PAGE_SIZE = 10;

    private final Store store;

    private PostApi(Store store) {
        this.store = store;
    }

    public static void register(StandInServer s) {
        PostApi a = new PostApi(s.store());
        s.route("/image_search/get_posts/", a::getPosts);
    }

    /**
     * type 1 first page, 2 next page (posts older than oldest_post_id); post_type 1 posts given_user_id
     * asked, 2 posts it answered (commented on). Newest first. Spam is shown to its author only.
     */
    Reply getPosts(Req r) {
        if (r.params.containsKey("square_type") && !r.params.containsKey("given_user_id")) {
            return squarePosts(r);
        }
        int userId = r.intParam("given_user_id", 0);
        if (userId <= 0 && r.user != null) {
            userId = r.user.id;
        }
        int postType = r.intParam("post_type", 1);
        if (userId <= 0 || (postType != 1 && postType != 2)) {
            return Reply.array(Reply.Status.PARAM_ERROR, "参数错误");
        }
        if (!store.users.containsKey(userId)) {
            return Reply.array(Reply.Status.NOT_EXIST, "用户不存在");
        }
        long oldest = r.intParam("type", 1) == 2 ? r.longParam("oldest_post_id", 0) : 0;
        List<Store.Post> found = new ArrayList<>();
        for (Store.Post p : store.posts.values()) {
            boolean mine = postType == 1 ? p.userId == userId : answered(p.id, userId);
            boolean visible = p.isSpam == 0 || (r.user != null && r.user.id == p.userId);
            if (mine && visible && (oldest <= 0 || p.id < oldest)) {
                found.add(p);
            }
        }
        found.sort(Comparator.comparingLong((Store.Post p) -> p.id).reversed());
        JsonArray list = new JsonArray();
        for (Store.Post p : found.subList(0, Math.min(PAGE_SIZE, found.size()))) {
            list.add(store.postJson(p, r.user, r.origin()));
        }
        return Reply.array(0, "", list);
    }

    /** Off-topic (开小差) posts: photos posted straight to the square, post_type 2. */
    public static final int POST_TYPE_OFF_TOPIC = 2;

    /**
     * The question square: everyone's non-spam posts of square_type 100 (all), 102 (off-topic) or 103
     * (solved), newest first, a page older than oldest_post_id for type 2.
     */
    Reply squarePosts(Req r) {
        int squareType = r.intParam("square_type", 100);
        if (squareType != 100 && squareType != 102 && squareType != 103) {
            return Reply.array(Reply.Status.PARAM_ERROR, "参数错误");
        }
        long oldest = r.intParam("type", 1) == 2 ? r.longParam("oldest_post_id", 0) : 0;
        List<Store.Post> found = new ArrayList<>();
        for (Store.Post p : store.posts.values()) {
            boolean ofType = squareType == 100 || (squareType == 102 && p.postType == POST_TYPE_OFF_TOPIC)
                    || (squareType == 103 && p.solveStatus == 1);
            if (ofType && p.isSpam == 0 && (oldest <= 0 || p.id < oldest)) {
                found.add(p);
            }
        }
        found.sort(Comparator.comparingLong((Store.Post p) -> p.id).reversed());
        JsonArray list = new JsonArray();
        for (Store.Post p : found.subList(0, Math.min(PAGE_SIZE, found.size()))) {
            list.add(store.postJson(p, r.user, r.origin()));
        }
        return Reply.array(0, "", list);
    }

    private boolean answered(long postId, int userId) {
        for (Store.Comment c : store.comments.values()) {
            if (c.postId == postId && c.userId == userId) {
                return true;
            }
        }
        return false;
    }
}
