package com.lorvifen.homework.entity;

import unnamed.JsonKey;

/**
 * Share fields read from JSON; no accessors, so only code in this package reads them.
 */
public class WebShareEntitiy {

    @JsonKey("share_target_url")
    String shareTargetUrl;
    @JsonKey("share_title")
    String shareTitle;
    @JsonKey("share_image")
    String shareImage;
    @JsonKey("share_content")
    String shareContent;
}
