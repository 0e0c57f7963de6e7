/*
 * Carries a voice note's file path and length between screens as a Parcelable. From the length it
 * derives two values: the seconds shown to the user and the seconds used to judge whether a
 * recording is long enough to keep.
 */
package com.lorvifen.homework.audio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A voice note: the file it is recorded in and its length in milliseconds. Not Android's
 * AudioManager.
 */
public class AudioManager implements Parcelable {
    private String path;
    private int duration;

    public AudioManager() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** Length in milliseconds. */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** The length that playback runs for, in milliseconds. */
    public int getRealDuration() {
        return duration;
    }

    /** The length shown to the user, in whole seconds, at least 1 for any recording. */
    public int getVirtualDuration() {
        if (duration <= 0) {
            return 0;
        }
        // Rounds to the nearest second, then raises the result to at least 1: 400 ms gives 1 and
        // 2600 ms gives 3.
        return Math.max(1, Math.round(duration / 1000f));
    }

    /** Whole seconds recorded; 0 means the recording was too short to keep. */
    public int getRecordedLength() {
        // Truncates instead of rounding: 900 ms gives 0 and 2600 ms gives 2, so a note can show 1
        // second yet count 0 here.
        return duration / 1000;
    }

    protected AudioManager(Parcel in) {
        // Reads the fields in the order writeToParcel writes them; changing one order without the
        // other mixes up the values.
        path = in.readString();
        duration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioManager> CREATOR = new Creator<AudioManager>() {
        @Override
        public AudioManager createFromParcel(Parcel in) {
            return new AudioManager(in);
        }

        @Override
        public AudioManager[] newArray(int size) {
            return new AudioManager[size];
        }
    };
}
