/*
 * Holds share target URL, title, image and text parsed from JSON; the fields are package-private
 * with no accessors.
 */
package com.lorvifen.homework.entity;

import com.google.gson.annotations.SerializedName;

public class WebShareEntitiy {

    @SerializedName("share_target_url")
    String shareTargetUrl;
    @SerializedName("share_title")
    String shareTitle;
    @SerializedName("share_image")
    String shareImage;
    @SerializedName("share_content")
    String shareContent;
}
