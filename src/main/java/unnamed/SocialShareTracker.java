/*
 * Holds the details of one finished share and, on send, posts them as string form fields through
 * NetworkManager2.doShare, with id going into the request path.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the server about a finished share (/image_search/do_share/<post_id>/): what was shared
 * (source 1 question, 3 post, 4 web page), from where, and to which platform.
 */
public class SocialShareTracker {
    private final int source;
    private final long id;
    private final long messageId;
    private final int activityId;
    private final long from;
    private final int platform;

    public SocialShareTracker(int source, long id, long messageId, int activityId, long from, int platform) {
        this.source = source;
        this.id = id;
        this.messageId = messageId;
        this.activityId = activityId;
        this.from = from;
        this.platform = platform;
    }

    public void send() {
        // A new map is built on every call, so send can be repeated on the same tracker.
        Map<String, String> params = new HashMap<>();
        params.put("share_source", String.valueOf(source));
        // Every value is sent as decimal text; a 0 is sent as "0" and is not left out.
        params.put("message_id", String.valueOf(messageId));
        params.put("activity_id", String.valueOf(activityId));
        params.put("share_from", String.valueOf(from));
        params.put("share_platform", String.valueOf(platform));
        NetworkManager2.getInstance().doShare((int) id, params);
    }
}
