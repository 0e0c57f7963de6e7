/*
 * Only declares the callback a list uses to pass the index of the row being replied to.
 */
package unnamed;

/** The reply box under a thread; a list that has it tells it which row is being replied to. */
public class ReplyPanel {

    public interface ItemStateListener {
        void setReplyIndex(int replyIndex);
    }
}
