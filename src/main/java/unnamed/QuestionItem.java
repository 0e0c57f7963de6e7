/*
 * Package-private fields with read-only getters; id, postId and readStatus come from PostItem.
 * hasPic and hasAudio return ints rather than booleans. getTags always returns null, so callers
 * must check for null.
 */
package unnamed;

import com.lorvifen.homework.basicclass.User;

/** A message about a post: who wrote what (text, picture, audio) and when (seconds). */
public class QuestionItem extends PostItem {
    int userId;
    String userName;
    String userIcon;
    String content;
    int hasPic;
    int hasAudio;
    String picUrl;
    long time;

    public long getId() {
        return id;
    }

    public long getPostId() {
        return postId;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public String getContent() {
        return content;
    }

    /** 1 when the reply has a picture. */
    public int hasPic() {
        return hasPic;
    }

    /** 1 when the reply has audio. */
    public int hasAudio() {
        return hasAudio;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public long getTime() {
        return time;
    }

    /** Messages carry no user tags. */
    public User.Tag[] getTags() {
        return null;
    }
}
