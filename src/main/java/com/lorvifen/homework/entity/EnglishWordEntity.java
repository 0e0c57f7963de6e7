/*
 * Carries one dictionary word between screens as a Parcelable, with its id, text, explanation and
 * word-book flag. An entry built by the public constructor has id and collected both 0. After
 * that, only setCollected can change anything.
 */
package com.lorvifen.homework.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An English word with its explanation, and whether it is in the user's word book (1) or not (0).
 * The word book reply gives the fields by these names (Gson); screens pass it as a Parcelable.
 */
public class EnglishWordEntity implements Parcelable {
    /** The server's word id, 0 for a word from the local dictionary. */
    private long id;
    private String word;
    private String explain;
    private int collected;

    /**
     * Leaves collected at 0, so a word built here reads as not in the word book.
     */
    public EnglishWordEntity(String word, String explain) {
        this.word = word;
        this.explain = explain;
    }

    /**
     * Reads id, word, explanation and flag in the order writeToParcel writes them; change the two
     * together.
     */
    protected EnglishWordEntity(Parcel in) {
        id = in.readLong();
        word = in.readString();
        explain = in.readString();
        collected = in.readInt();
    }

    public long getId() {
        return id;
    }

    public String getWord() {
        return word;
    }

    public String getExplain() {
        return explain;
    }

    public int getCollected() {
        return collected;
    }

    /**
     * Stores the value as given; nothing here limits it to 0 or 1.
     */
    public void setCollected(int collected) {
        this.collected = collected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(word);
        dest.writeString(explain);
        dest.writeInt(collected);
    }

    public static final Creator<EnglishWordEntity> CREATOR = new Creator<EnglishWordEntity>() {
        @Override
        public EnglishWordEntity createFromParcel(Parcel in) {
            return new EnglishWordEntity(in);
        }

        @Override
        public EnglishWordEntity[] newArray(int size) {
            return new EnglishWordEntity[size];
        }
    };
}
