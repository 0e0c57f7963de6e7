/*
 * Builds a mall item once from its JSON object and afterwards only reads it, since there are no
 * setters. It is Parcelable so it can be passed in an Intent. The seven fields are written in the
 * same order the Parcel constructor reads them.
 */
package com.lorvifen.homework.basicclass;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/** One item of the coin mall, as the mall page hands it over (goods_id, name, price, type, ...). */
public class MallItem implements Parcelable {
    private int id;
    private String name;
    private int price;
    /** 1 physical goods (needs an address), 2 and 3 virtual. */
    private int type;
    private String imageUrl;
    /** HTML text. */
    private String description;
    private String details;

    public MallItem(JSONObject json) {
        // optInt gives 0 when the key is missing or not a number, so an item without goods_id has
        // id 0.
        id = json.optInt("goods_id");
        // The null fallback makes a missing text key read as null, not as the empty string that
        // one-argument optString gives.
        name = json.optString("name", null);
        price = json.optInt("price");
        type = json.optInt("type");
        imageUrl = json.optString("image_url", null);
        description = json.optString("description", null);
        details = json.optString("details", null);
    }

    protected MallItem(Parcel in) {
        // Must follow writeToParcel's order exactly: int, string, int, int, then three strings.
        id = in.readInt();
        name = in.readString();
        price = in.readInt();
        type = in.readInt();
        imageUrl = in.readString();
        description = in.readString();
        details = in.readString();
    }

    public static final Creator<MallItem> CREATOR = new Creator<MallItem>() {
        @Override
        public MallItem createFromParcel(Parcel in) {
            return new MallItem(in);
        }

        @Override
        public MallItem[] newArray(int size) {
            return new MallItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(price);
        dest.writeInt(type);
        dest.writeString(imageUrl);
        dest.writeString(description);
        dest.writeString(details);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    public int getType() {
        return type;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getDetails() {
        return details;
    }
}
