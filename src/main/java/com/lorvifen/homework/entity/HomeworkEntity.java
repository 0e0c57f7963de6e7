/*
 * Parses one workbook from the JSON text of a search result and can turn itself back into JSON
 * through toJson; it is also a Parcelable. The JSON constructor and toJson use the same keys, so
 * toJson output can be rebuilt with the constructor. The answers list is created with the object
 * and filled in place by both constructors. getAnswers returns that same list, so changes made
 * through it show up in later parcels and JSON.
 */
package com.lorvifen.homework.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A workbook found by the book search: its names, grade and subject, cover, the image URLs of its
 * answer pages and the page to share. Built from one "books" item of /homework/search/.
 */
public class HomeworkEntity implements Parcelable {

    private long bookId;
    private String bookName;
    private String publishName;
    private String grade;
    private String subject;
    private String coverUrl;
    private String barCode;
    private String shareUrl;
    private List<String> answers = new ArrayList<String>();

    /**
     * Throws JSONException when the text is not a JSON object or has no usable "book_id", because
     * getLong is strict. Every other key uses optString, so a missing one becomes an empty string,
     * not null.
     */
    public HomeworkEntity(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        bookId = object.getLong("book_id");
        bookName = object.optString("book_name");
        publishName = object.optString("publish_name");
        grade = object.optString("grade");
        subject = object.optString("subject");
        coverUrl = object.optString("cover_url");
        barCode = object.optString("bar_code");
        shareUrl = object.optString("share_url");
        JSONArray pages = object.optJSONArray("answers");
        // The null check sits in the loop condition, so a reply without "answers" leaves the list
        // empty; getString turns a non-string item, such as a number, into its text.
        for (int i = 0; pages != null && i < pages.length(); i++) {
            answers.add(pages.getString(i));
        }
    }

    /** The same fields as the search reply sends them, so the entity can be stored and read back. */
    public String toJson() {
        try {
            // barCode has no getter but is still written, so a round trip keeps it. For answers
            // ["p1.jpg", "p2.jpg"] the output holds "answers":["p1.jpg","p2.jpg"].
            return new JSONObject().put("book_id", bookId).put("book_name", bookName)
                    .put("publish_name", publishName).put("grade", grade).put("subject", subject)
                    .put("cover_url", coverUrl).put("bar_code", barCode).put("share_url", shareUrl)
                    .put("answers", new JSONArray(answers)).toString();
        } catch (JSONException e) {
            // JSONException is a checked exception; wrapping it lets toJson be called without a
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    public long getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getPublishName() {
        return publishName;
    }

    public String getGrade() {
        return grade;
    }

    public String getSubject() {
        return subject;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public List<String> getAnswers() {
        return answers;
    }

    protected HomeworkEntity(Parcel in) {
        bookId = in.readLong();
        bookName = in.readString();
        publishName = in.readString();
        grade = in.readString();
        subject = in.readString();
        coverUrl = in.readString();
        barCode = in.readString();
        shareUrl = in.readString();
        // readStringList adds to the empty list made by the field initializer, so the field keeps
        // that same list object.
        in.readStringList(answers);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(bookId);
        dest.writeString(bookName);
        dest.writeString(publishName);
        dest.writeString(grade);
        dest.writeString(subject);
        dest.writeString(coverUrl);
        dest.writeString(barCode);
        dest.writeString(shareUrl);
        dest.writeStringList(answers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HomeworkEntity> CREATOR = new Creator<HomeworkEntity>() {
        @Override
        public HomeworkEntity createFromParcel(Parcel in) {
            return new HomeworkEntity(in);
        }

        @Override
        public HomeworkEntity[] newArray(int size) {
            return new HomeworkEntity[size];
        }
    };
}
