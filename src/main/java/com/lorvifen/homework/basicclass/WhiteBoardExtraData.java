/*
 * Bundles the ids and labels of the question a tutoring session starts from, so they can travel in
 * an Intent as a Parcelable. Callers fill it through the no-argument constructor and the setters.
 * Nothing here reads the values back, so they are used only on the receiving side after
 * unparceling. Unset ids stay 0 and unset strings stay null, and both survive the parcel round
 * trip unchanged.
 */
package com.lorvifen.homework.basicclass;

import android.os.Parcel;
import android.os.Parcelable;

/** What a tutoring (whiteboard) request carries from the question it started on. */
public class WhiteBoardExtraData implements Parcelable {
    private long questionId;
    private long postId;
    private long searchId;
    private int entryType;
    private int postType;
    private String videoPath;
    private String grade;
    private String subject;
    private String from;

    public WhiteBoardExtraData() {
    }

    /**
     * Reads the three longs, two ints and four strings in the exact order writeToParcel writes
     * them. A Parcel has no field names, so changing one order without the other shifts every
     * later value.
     */
    protected WhiteBoardExtraData(Parcel in) {
        questionId = in.readLong();
        postId = in.readLong();
        searchId = in.readLong();
        entryType = in.readInt();
        postType = in.readInt();
        videoPath = in.readString();
        grade = in.readString();
        subject = in.readString();
        from = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(questionId);
        dest.writeLong(postId);
        dest.writeLong(searchId);
        dest.writeInt(entryType);
        dest.writeInt(postType);
        // writeString accepts null, so an unset video path arrives on the other side as null, not
        // as an empty string.
        dest.writeString(videoPath);
        dest.writeString(grade);
        dest.writeString(subject);
        dest.writeString(from);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WhiteBoardExtraData> CREATOR = new Creator<WhiteBoardExtraData>() {
        @Override
        public WhiteBoardExtraData createFromParcel(Parcel in) {
            return new WhiteBoardExtraData(in);
        }

        @Override
        public WhiteBoardExtraData[] newArray(int size) {
            return new WhiteBoardExtraData[size];
        }
    };

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }

    public void setPostId(long postId) {
        this.postId = postId;
    }

    public void setSearchId(long searchId) {
        this.searchId = searchId;
    }

    public void setEntryType(int entryType) {
        this.entryType = entryType;
    }

    public void setPostType(int postType) {
        this.postType = postType;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
