/*
 * An immutable value made only through ShareInfoBuilder or its Builder subclass: the private
 * constructor copies the builder's fields once, so later builder changes do not reach a built
 * object. Several setters are aliases that write the same field, and Builder repeats some of them
 * with a Builder return type.
 */
package unnamed;

/** What a share sends: the page URL, its title and text, and the icon shown as its thumbnail. */
public class ShareContent {

    private final String targetUrl;
    private final String title;
    private final String content;
    private final int iconRes;
    private final String imageUrl;
    private final long messageId;
    private final int activityId;
    private final String imagePath;
    private final long postId;

    /**
     * title, targetUrl and content come from the builder's constructor; every field no setter
     * touched stays 0 or null.
     */
    private ShareContent(ShareInfoBuilder builder) {
        this.imagePath = builder.imagePath;
        this.postId = builder.postId;
        this.targetUrl = builder.targetUrl;
        this.title = builder.title;
        this.content = builder.content;
        this.iconRes = builder.iconRes;
        this.imageUrl = builder.imageUrl;
        this.messageId = builder.messageId;
        this.activityId = builder.activityId;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /** A drawable resource id, 0 for none. */
    public int getIconRes() {
        return iconRes;
    }

    /** A picture URL for the thumbnail, null for none (then the icon is used). */
    public String getImageUrl() {
        return imageUrl;
    }

    public long getMessageId() {
        return messageId;
    }

    public int getActivityId() {
        return activityId;
    }

    /** A local picture file for the thumbnail, null for none. */
    public String getImagePath() {
        return imagePath;
    }

    public long getPostId() {
        return postId;
    }

    /** Where the share started (SocialShareTracker's source id): the post, else the page's activity. */
    public long getSourceId() {
        // A positive post id wins: postId 12 with activityId 5 gives 12, postId 0 gives 5, and
        // both 0 gives 0.
        return postId > 0 ? postId : activityId;
    }

    /** The builder under the name QuestionDetailActivity uses. */
    public static class Builder extends ShareInfoBuilder {
        /**
         * Builder's own setters return Builder. An inherited one such as setMessageId returns
         * ShareInfoBuilder, after which setImagePath can no longer be chained without a cast.
         */
        public Builder(String targetUrl, String title, String content) {
            super(targetUrl, title, content);
        }

        public Builder setImagePath(String imagePath) {
            // Writes the package-private field directly, as ShareInfoBuilder has no setter for it.
            this.imagePath = imagePath;
            return this;
        }

        public Builder setImageUrl(String imageUrl) {
            // Same effect as the inherited setImage, but returns Builder.
            setImage(imageUrl);
            return this;
        }

        public Builder setImageResource(int iconRes) {
            setIcon(iconRes);
            return this;
        }

        /**
         * Overrides the parent setPostId with a Builder return type; both write the same field.
         */
        public Builder setPostId(long postId) {
            this.postId = postId;
            return this;
        }
    }

    /**
     * Holds values until build(). Icon, image URL and image path are separate fields, so several
     * can be set and whoever reads ShareContent picks among them.
     */
    public static class ShareInfoBuilder {
        private final String targetUrl;
        private final String title;
        private final String content;
        private int iconRes;
        private String imageUrl;
        private boolean dialogEnabled;
        private long messageId;
        private int activityId;
        private int shareFrom;
        /**
         * Package-private, not private, so Builder can write them directly.
         */
        String imagePath;
        long postId;

        public ShareInfoBuilder(String targetUrl, String title, String content) {
            this.targetUrl = targetUrl;
            this.title = title;
            this.content = content;
        }

        /**
         * setIconRes, setImageRes and Builder.setImageResource all end here; the last call wins.
         */
        public ShareInfoBuilder setIcon(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public ShareInfoBuilder setIconRes(int iconRes) {
            return setIcon(iconRes);
        }

        public ShareInfoBuilder setImage(String imageUrl) {
            // setImageUrl and Builder.setImageUrl end here; null clears an earlier URL.
            this.imageUrl = imageUrl;
            return this;
        }

        public ShareInfoBuilder setDialogEnabled(boolean dialogEnabled) {
            this.dialogEnabled = dialogEnabled;
            return this;
        }

        /** The names QuestionDiscusBoardActivity uses. */
        public ShareInfoBuilder setAdoptEnabled(boolean adoptEnabled) {
            return setDialogEnabled(adoptEnabled);
        }

        public ShareInfoBuilder setImageRes(int iconRes) {
            return setIcon(iconRes);
        }

        public ShareInfoBuilder setImageUrl(String imageUrl) {
            return setImage(imageUrl);
        }

        public ShareInfoBuilder setPostId(long postId) {
            this.postId = postId;
            return this;
        }

        public ShareInfoBuilder setMessageId(long messageId) {
            this.messageId = messageId;
            return this;
        }

        public ShareInfoBuilder setActivityId(int activityId) {
            this.activityId = activityId;
            return this;
        }

        public ShareInfoBuilder setShareFrom(int shareFrom) {
            this.shareFrom = shareFrom;
            return this;
        }

        public ShareContent build() {
            // Each call makes a new ShareContent from the current values, so one builder can build
            // several.
            return new ShareContent(this);
        }
    }
}
