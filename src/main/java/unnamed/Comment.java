/*
 * A reply as the screens show it, with a status that mirrors the base class's solve flag.
 */
package unnamed;

import org.json.JSONObject;

/** A reply of a post's thread as the screens keep it (see CommentSource). */
public class Comment extends CommentSource {
    private int status;

    public Comment(JSONObject json) {
        super(json);
        // Starts equal to the server's solve flag.
        status = solveFlag;
    }

    public int getStatus() {
        return status;
    }

    /** 1 when the reply was adopted. */
    public void setStatus(int status) {
        this.status = status;
        // Keeps the solve flag in step, so getSolveFlag and getStatus agree.
        accept(status);
    }

    /** Marks the reply as answered by its reader (a reply to it is being sent). */
    public void update() {
        // Stored in seconds: the current milliseconds divided by 1000.
        createTime = System.currentTimeMillis() / 1000;
    }
}
