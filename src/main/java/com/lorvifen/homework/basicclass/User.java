/*
 * Holds one user's profile, parsed from a server JSON object, and lets it move between Android
 * components as a Parcelable. Both JSON entry points (the JSON constructor and
 * initFromFriendsListJson) run initFromJson, which copies each key into a field with fixed
 * defaults. The six-argument constructor fills only the fields a list row needs. The nested Tag
 * type keeps badge image URLs in a Bundle and is parceled as a typed array inside the user. The
 * Parcel constructor must read values in exactly the order writeToParcel writes them, because a
 * Parcel stores no keys.
 */
package com.lorvifen.homework.basicclass;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user as the server sends it (the user object of login, profile, post and comment replies):
 * {"user_id", "user_name", "user_photo_url", "user_certify", "relation_type", "fclover_level",
 * "fan_num", "attention_num", "account_balance", "age", "grade", "constellation", "gender",
 * "num_accepted", "num_accepting", "num_post", "num_reply", "num_search", "user_tag",
 * "audio_supported"}.
 */
public class User implements Parcelable {
    private int userId;
    private String userName;
    /**
     * Public, so callers can set it directly as well as through the constructors; getIconUrl
     * returns this same field.
     */
    public String iconURL;
    private int certify;
    private int relationType;
    private int fcloverLevel;
    private int fanNum;
    private int attentionNum;
    private int accountBalance;
    private String age;
    private String grade;
    private String starSign;
    private String sextual;
    /**
     * These five counters are kept as the strings the server sends and default to "0" when the key
     * is absent, while the counts above are ints.
     */
    private String numAccepted;
    private String numAccepting;
    private String numPost;
    private String numReply;
    private String numSearch;
    /**
     * Stays null when the reply has no "user_tag" array or an empty one; a slot is null where the
     * array item is not an object.
     */
    private Tag[] userTag;
    private boolean audioSupported;

    public User() {
    }

    public User(JSONObject json) {
        initFromJson(json);
    }

    /**
     * Fills only id, name, photo, certification, relation and the audio flag. Every other field
     * keeps its Java default (0, false or null), so here the counters read null rather than "0".
     */
    public User(int userId, String userName, String iconURL, int certify, int relationType, boolean audioSupported) {
        this.userId = userId;
        this.userName = userName;
        this.iconURL = iconURL;
        this.certify = certify;
        this.relationType = relationType;
        this.audioSupported = audioSupported;
    }

    /** Fills this user from an entry of the followers/following list, which has the same keys. */
    public void initFromFriendsListJson(JSONObject json) {
        initFromJson(json);
    }

    /**
     * Missing int keys give 0 through optInt, missing text keys give null, and missing counters
     * give "0". Calling it again on the same object overwrites every scalar field. It leaves
     * userTag untouched when the new reply has no tags, so an older badge array survives.
     */
    private void initFromJson(JSONObject json) {
        userId = json.optInt("user_id");
        userName = json.optString("user_name", null);
        iconURL = json.optString("user_photo_url", null);
        certify = json.optInt("user_certify");
        relationType = json.optInt("relation_type");
        fcloverLevel = json.optInt("fclover_level");
        fanNum = json.optInt("fan_num");
        attentionNum = json.optInt("attention_num");
        accountBalance = json.optInt("account_balance");
        age = json.optString("age", null);
        grade = json.optString("grade", null);
        starSign = json.optString("constellation", null);
        sextual = json.optString("gender", null);
        numAccepted = json.optString("num_accepted", "0");
        numAccepting = json.optString("num_accepting", "0");
        numPost = json.optString("num_post", "0");
        numReply = json.optString("num_reply", "0");
        numSearch = json.optString("num_search", "0");
        // Only the value 1 counts as supported; 0, a missing key or any other number gives false.
        audioSupported = json.optInt("audio_supported") == 1;
        JSONArray tags = json.optJSONArray("user_tag");
        if (tags != null && tags.length() > 0) {
            userTag = new Tag[tags.length()];
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.optJSONObject(i);
                // The array keeps the same length as the JSON array, so index i always matches the
                // server's order; a non-object item becomes a null slot instead of being skipped.
                userTag[i] = tag == null ? null : new Tag(tag);
            }
        }
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getIconUrl() {
        return iconURL;
    }

    public int getCertify() {
        return certify;
    }

    /** Sets the certification level (for MyQuestionAdapter). */
    public void setUserCertify(int certify) {
        this.certify = certify;
    }

    public int getRelationType() {
        return relationType;
    }

    public void setRelationType(int relationType) {
        this.relationType = relationType;
    }

    public int getFcloverLevel() {
        return fcloverLevel;
    }

    public int getFanNum() {
        return fanNum;
    }

    public int getAttentionNum() {
        return attentionNum;
    }

    public int getAccount_balance() {
        return accountBalance;
    }

    public String getAge() {
        return age;
    }

    public String getGrade() {
        return grade;
    }

    public String getStar_sign() {
        return starSign;
    }

    public String getSextual() {
        return sextual;
    }

    public String getNum_accepted() {
        return numAccepted;
    }

    public String getNum_accepting() {
        return numAccepting;
    }

    public String getNum_post() {
        return numPost;
    }

    public String getNum_reply() {
        return numReply;
    }

    public String getNum_search() {
        return numSearch;
    }

    /** The user's badges, or null when there are none. */
    public Tag[] getUserTag() {
        return userTag;
    }

    public boolean isAudioSupported() {
        return audioSupported;
    }

    /** A badge: {"image_urls": {"left": url, "mid": url, "right": url}}. */
    public static class Tag implements Parcelable {
        private final Bundle imageUrls = new Bundle();

        /**
         * Reads only the three known positions; any other key inside "image_urls" is ignored.
         */
        Tag(JSONObject json) {
            JSONObject urls = json.optJSONObject("image_urls");
            if (urls != null) {
                for (String key : new String[]{"left", "mid", "right"}) {
                    // isNull is true both for an absent key and for an explicit JSON null, so
                    // {"left":"a","mid":null} stores only "left" and getString("mid") later
                    // returns null.
                    if (!urls.isNull(key)) {
                        imageUrls.putString(key, urls.optString(key));
                    }
                }
            }
        }

        /**
         * Copies into the field's own Bundle instead of replacing it, because imageUrls is final;
         * the class loader lets the Bundle unparcel its values.
         */
        Tag(Parcel in) {
            imageUrls.putAll(in.readBundle(Tag.class.getClassLoader()));
        }

        /** The badge images by position; getString gives null for a missing one. */
        public Bundle getImageUrls() {
            return imageUrls;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeBundle(imageUrls);
        }

        public static final Creator<Tag> CREATOR = new Creator<Tag>() {
            @Override
            public Tag createFromParcel(Parcel in) {
                return new Tag(in);
            }

            @Override
            public Tag[] newArray(int size) {
                return new Tag[size];
            }
        };
    }

    /**
     * Reads in the same order as writeToParcel. A new field must go at the same position in both,
     * or every later value would be read from the wrong slot.
     */
    protected User(Parcel in) {
        userId = in.readInt();
        userName = in.readString();
        iconURL = in.readString();
        certify = in.readInt();
        relationType = in.readInt();
        fcloverLevel = in.readInt();
        fanNum = in.readInt();
        attentionNum = in.readInt();
        accountBalance = in.readInt();
        age = in.readString();
        grade = in.readString();
        starSign = in.readString();
        sextual = in.readString();
        numAccepted = in.readString();
        numAccepting = in.readString();
        numPost = in.readString();
        numReply = in.readString();
        numSearch = in.readString();
        // Rebuilds the badge array through Tag.CREATOR; null slots and a null array written by
        // writeTypedArray come back as null.
        userTag = in.createTypedArray(Tag.CREATOR);
        // The boolean travels as an int, 1 for true, to match the write below.
        audioSupported = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeString(userName);
        dest.writeString(iconURL);
        dest.writeInt(certify);
        dest.writeInt(relationType);
        dest.writeInt(fcloverLevel);
        dest.writeInt(fanNum);
        dest.writeInt(attentionNum);
        dest.writeInt(accountBalance);
        dest.writeString(age);
        dest.writeString(grade);
        dest.writeString(starSign);
        dest.writeString(sextual);
        dest.writeString(numAccepted);
        dest.writeString(numAccepting);
        dest.writeString(numPost);
        dest.writeString(numReply);
        dest.writeString(numSearch);
        // Writes a length and then each badge or a null marker, which createTypedArray in the
        // Parcel constructor reads back.
        dest.writeTypedArray(userTag, flags);
        dest.writeInt(audioSupported ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
