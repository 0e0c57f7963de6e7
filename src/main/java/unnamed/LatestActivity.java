/*
 * Builds an immutable campaign record from a JSONObject using opt getters, so missing fields
 * become 0 or "" instead of throwing. isValid decides whether the record is used: it needs a
 * positive id, a non-empty title and an end time not yet passed. The remaining getters return the
 * display, action and share fields as parsed.
 */
package unnamed;

import org.json.JSONObject;

/**
 * The latest campaign shown on the home tab: its title, how it is shown (display type 1 shows it)
 * and what a tap does (action type 1 web page, 2 a post, 3 official posts, 4 the question square).
 */
public class LatestActivity {
    private final int activityId;
    private final String title;
    private final int displayType;
    private final int actionType;
    private final String targetUrl;
    private final long postId;
    private final int shareFlag;
    private final String shareTitle;
    private final String shareContent;
    private final String shareTargetUrl;
    private final String shareImage;
    private final long endTime;

    /**
     * optString gives "" for a missing key, so title is never null and isValid can call length()
     * on it.
     */
    public LatestActivity(JSONObject json) {
        activityId = json.optInt("activity_id");
        title = json.optString("title");
        displayType = json.optInt("display_type");
        actionType = json.optInt("action_type");
        targetUrl = json.optString("target_url");
        postId = json.optLong("post_id");
        shareFlag = json.optInt("share_flag");
        shareTitle = json.optString("share_title");
        shareContent = json.optString("share_content");
        shareTargetUrl = json.optString("share_target_url");
        shareImage = json.optString("share_image");
        endTime = json.optLong("end_time");
    }

    /** An activity with a title that has not ended (end time 0 means open-ended). */
    public boolean isValid() {
        // endTime is in seconds and is multiplied by 1000 to compare with milliseconds; for
        // example, 100 becomes 100000 ms. The L suffix makes the multiplication long and prevents
        // int overflow.
        return activityId > 0 && title.length() > 0
                && (endTime == 0 || endTime * 1000L > System.currentTimeMillis());
    }

    public int getActivityId() {
        return activityId;
    }

    public String getTitle() {
        return title;
    }

    public int getDisplayType() {
        return displayType;
    }

    public int getActionType() {
        return actionType;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public long getPostId() {
        return postId;
    }

    public int getShareFlag() {
        return shareFlag;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public String getShareContent() {
        return shareContent;
    }

    public String getShareTargetUrl() {
        return shareTargetUrl;
    }

    public String getShareImage() {
        return shareImage;
    }
}
