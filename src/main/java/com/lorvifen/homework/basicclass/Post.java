/*
 * Parses one post from the server's JSON and carries it between screens as a Parcelable. Every key
 * is read with a default, so a missing key never throws. Most fields are final; only the reply
 * count, grade, subject and the solve state inside PostStatus can change after construction.
 * PostStatus is a separate mutable object, so marking a post solved through it is seen by every
 * holder of the same Post instance.
 */
package com.lorvifen.homework.basicclass;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/** A question posted to the square (the server's post object). */
public class Post implements Parcelable {
    private final long postId;
    private final User user;
    private final long searchResultQuestionId;
    private final int postType;
    private final String sharedUrl;
    private int replysCount;
    public String grade;
    public String subject;
    private final String questionInformation;
    private final int rewards;
    private final PostStatus postStatus;
    private final int postTarget;
    private final String photoUrl;
    private final String shareImageUrl;
    private final String clientImageName;
    private final boolean spam;
    private final int inMyNoteBook;

    public Post(JSONObject json) {
        postId = json.optLong("post_id");
        JSONObject userJson = json.optJSONObject("user");
        // A post without a user object gets an empty User, so a parsed post always has a User.
        user = userJson == null ? new User() : new User(userJson);
        // -1 marks a post with no image search; keepQuestion skips any id of 0 or less.
        searchResultQuestionId = json.optLong("image_search_id", -1);
        postType = json.optInt("post_type");
        // optString without a fallback gives the empty string for a missing key, so these text
        // fields are not null after parsing.
        sharedUrl = json.optString("shared_url");
        replysCount = json.optInt("replys_count");
        grade = json.optString("grade");
        subject = json.optString("subject");
        questionInformation = json.optString("question_information");
        rewards = json.optInt("rewards");
        // Only the int is kept; a missing solve_status gives 0, shown as unsolved.
        postStatus = new PostStatus(json.optInt("solve_status"));
        postTarget = json.optInt("post_target");
        photoUrl = json.optString("photo_url");
        shareImageUrl = json.optString("share_image_url");
        clientImageName = json.optString("client_image_name");
        // Only the value 1 counts as spam; 0, a missing key or any other number gives false.
        spam = json.optInt("is_spam") == 1;
        inMyNoteBook = json.optInt("in_my_notebook");
    }

    protected Post(Parcel in) {
        postId = in.readLong();
        // User is read with its own class loader so the nested Parcelable can be rebuilt.
        user = in.readParcelable(User.class.getClassLoader());
        searchResultQuestionId = in.readLong();
        postType = in.readInt();
        sharedUrl = in.readString();
        replysCount = in.readInt();
        grade = in.readString();
        subject = in.readString();
        questionInformation = in.readString();
        rewards = in.readInt();
        // The status is rebuilt from the single int written for it, so the new Post gets its own
        // PostStatus.
        postStatus = new PostStatus(in.readInt());
        postTarget = in.readInt();
        photoUrl = in.readString();
        shareImageUrl = in.readString();
        clientImageName = in.readString();
        // The boolean travels as 1 or 0.
        spam = in.readInt() == 1;
        inMyNoteBook = in.readInt();
    }

    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor; a new field must go at the same
        // place in both.
        dest.writeLong(postId);
        dest.writeParcelable(user, flags);
        dest.writeLong(searchResultQuestionId);
        dest.writeInt(postType);
        dest.writeString(sharedUrl);
        dest.writeInt(replysCount);
        dest.writeString(grade);
        dest.writeString(subject);
        dest.writeString(questionInformation);
        dest.writeInt(rewards);
        dest.writeInt(postStatus.getSolveStatus());
        dest.writeInt(postTarget);
        dest.writeString(photoUrl);
        dest.writeString(shareImageUrl);
        dest.writeString(clientImageName);
        dest.writeInt(spam ? 1 : 0);
        dest.writeInt(inMyNoteBook);
    }

    /** Whether the question was solved (1) or not (0). */
    public static class PostStatus {
        private int solveStatus;

        /**
         * Package-private, so only code in this package builds these.
         */
        PostStatus(int solveStatus) {
            this.solveStatus = solveStatus;
        }

        public int getSolveStatus() {
            return solveStatus;
        }

        /**
         * This class offers no way back to 0.
         */
        public void markThisQuestionAsSolved() {
            solveStatus = 1;
        }
    }

    public long getPostId() {
        return postId;
    }

    public User getUser() {
        return user;
    }

    public long getSearchResultQuestionId() {
        return searchResultQuestionId;
    }

    public int getPostType() {
        return postType;
    }

    public String getShared_url() {
        return sharedUrl;
    }

    public int getReplysCount() {
        return replysCount;
    }

    public void setReplysCount(int replysCount) {
        // Changes only this object's count, which the list row shows.
        this.replysCount = replysCount;
    }

    public String getGrade() {
        return grade;
    }

    public String getSubject() {
        return subject;
    }

    public String getQuestionInformation() {
        return questionInformation;
    }

    public int getRewards() {
        return rewards;
    }

    public PostStatus getPostStatus() {
        return postStatus;
    }

    /**
     * Returns the same object as getPostStatus.
     */
    public PostStatus getStatus() {
        return postStatus;
    }

    public void setResolveStatus(int status) {
        // Only 1 has an effect; 0 or any other value leaves a solved post solved.
        if (status == 1) {
            postStatus.markThisQuestionAsSolved();
        }
    }

    public int getPostTarget() {
        return postTarget;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getShareImageUrl() {
        return shareImageUrl;
    }

    public String getClientImageName() {
        return clientImageName;
    }

    public boolean isSpam() {
        return spam;
    }

    public int getInMyNoteBook() {
        return inMyNoteBook;
    }

}
