/*
 * Request body that reports feedback on an image search result to the answer-feedback endpoint.
 * Each constructor first runs BaseRequest2, so the install id, version and platform are captured
 * at creation; the feedback fields are filled after that. Getters and setters let callers adjust
 * those fields before sending. toString lists the five feedback fields for logging.
 */
package unnamed;

import com.lorvifen.homework.utils.LejentUtils;

public class ImageSearchFeedback extends BaseRequest2 {

    private long image_search_id;
    private String question_id;
    private int feedback_type;
    private String opp_tag;
    private String opp_content;

    /**
     * Feedback type for a wrong result; the three-argument constructor uses it as the default.
     */
    public static final int ERROR = 2;

    /**
     * Leaves image_search_id and feedback_type at 0 and the string fields null until the setters
     * run.
     */
    public ImageSearchFeedback() {
        super();
    }

    /**
     * 图片反馈对象
     *
     * @param image_search_id 图片 id
     * @param feedback_type   反馈类型 {@link #ERROR}
     * @param opp_tag         方便以后操作图片的标签 eg:唯一ID,下标等
     * @param opp_content     操作内容
     */
    public ImageSearchFeedback(long image_search_id, int feedback_type, String opp_tag, String opp_content) {
        // question_id is not set here and stays null.
        super();
        this.image_search_id = image_search_id;
        this.feedback_type = feedback_type;
        this.opp_tag = opp_tag;
        this.opp_content = opp_content;
    }

    /**
     * 图片反馈对象
     *
     * @param image_search_id 图片 id
     * @param question_id     题目id
     * @param feedback_type   反馈类型 {@link #ERROR}
     * @param opp_tag         方便以后操作图片的标签 eg:唯一ID,下标等
     * @param opp_content     操作内容
     */
    public ImageSearchFeedback(long image_search_id, String question_id, int feedback_type, String opp_tag, String opp_content) {
        super();
        this.image_search_id = image_search_id;
        this.question_id = question_id;
        this.feedback_type = feedback_type;
        this.opp_tag = opp_tag;
        this.opp_content = opp_content;
    }

    public ImageSearchFeedback(long imageSearchId, String questionId, String oppContent) {
        // Shortcut for reporting an error. For example, (7, "q1", "text") yields feedback_type 2
        // and an empty opp_tag.
        this(imageSearchId, questionId, ERROR, "", oppContent);
    }

    public long getImageSearchId() {
        return image_search_id;
    }

    public void setFeedbackType(int feedback_type) {
        this.feedback_type = feedback_type;
    }

    public void setImageSearchId(long image_search_id) {
        this.image_search_id = image_search_id;
    }

    public void setOppTag(String opp_tag) {
        this.opp_tag = opp_tag;
    }

    public int getFeedbackType() {
        return feedback_type;
    }

    public void setOppContent(String opp_content) {
        this.opp_content = opp_content;
    }

    public String getOppTag() {
        return opp_tag;
    }

    public void setQuestionId(String question_id) {
        this.question_id = question_id;
    }

    public String getOppContent() {
        return opp_content;
    }

    public String getQuestionId() {
        return question_id;
    }

    @Override
    public String getUrl() {
        // Endpoint comes from LejentUtils.ANSWER_FEEDBACK_URL.
        return LejentUtils.ANSWER_FEEDBACK_URL;
    }

    /**
     * Unset string fields print as "null", because string concatenation renders null that way.
     */
    @Override
    public String toString() {
        return "image_search_id = " + image_search_id +
                " question_id = " + question_id +
                " feedback_type = " + feedback_type +
                " opp_tag = " + opp_tag +
                " opp_content = " + opp_content;
    }
}
