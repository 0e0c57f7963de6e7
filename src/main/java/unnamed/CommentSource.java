/*
 * Reads one reply of a post's thread from the server's JSON comment object, once, in the
 * constructor. Its fields are kept as protected state that subclasses such as Comment change.
 * Missing fields fall back to zero or the empty string, so no getter returns null except
 * getReplyToUser.
 */
package unnamed;

import com.lorvifen.homework.basicclass.User;

import org.json.JSONObject;

/**
 * A reply in a post's thread (server comment object): who wrote it, whom it answers, its text,
 * picture and voice, and whether the asker adopted it (solve flag 1).
 */
public class CommentSource {
    protected long id;
    protected long postId;
    protected User user;
    protected User replyToUser;
    protected String content;
    protected String imageUrl;
    protected String audioUrl;
    protected int solveFlag;
    protected long createTime;

    public CommentSource(JSONObject json) {
        // The opt methods give 0 for a missing number and the given default for a missing string,
        // so a partial object still builds.
        id = json.optLong("comment_id");
        postId = json.optLong("post_id");
        JSONObject u = json.optJSONObject("user");
        // A missing user becomes an empty User rather than null, so callers can read its name and
        // id without a check.
        user = u == null ? new User() : new User(u);
        JSONObject ru = json.optJSONObject("reply_user");
        replyToUser = ru == null ? null : new User(ru);
        content = json.optString("content", "");
        imageUrl = json.optString("image_url", "");
        audioUrl = json.optString("audio_url", "");
        solveFlag = json.optInt("solve_flag");
        createTime = json.optLong("create_time");
    }

    public long getId() {
        return id;
    }

    public long getPostId() {
        return postId;
    }

    public User getUser() {
        return user;
    }

    /** The user this reply answers, or null. */
    public User getReplyToUser() {
        return replyToUser;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public int getSolveFlag() {
        return solveFlag;
    }

    /** The id a reply to this comment goes to: the writer of the comment (the server keys answers by user). */
    public long getSolveFlagOrId() {
        // Zero when the reply has no writer, though the constructor above never leaves the writer
        // null.
        return user == null ? 0 : user.getUserId();
    }

    public long getCreateTime() {
        return createTime;
    }

    /** Marks the reply as adopted (1) or not (0). */
    public void accept(int flag) {
        // Written directly, with no check of the value.
        solveFlag = flag;
    }
}
