/*
 * Holds one splash-page entry parsed from JSON: display timing and priority, int flags, remote
 * image and web URLs with their md5 text, local paths of the image files, and share text. The int
 * flags for countdown, skip and activity are read through boolean methods that are true only for
 * the value 1. isCompleted checks that both local image paths are set and both files exist, and
 * isExpiration compares the stored expiry with a time the caller passes in. Each field also has a
 * setter, so values can be changed after parsing.
 */
package com.lorvifen.homework.entity;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

import com.google.gson.annotations.SerializedName;
import unnamed.LogUtils;

/**
 * Splash page entry read from JSON through the @SerializedName names; it is Serializable so a whole entry
 * can be stored and read back as one object.
 */
public class LoadingPage implements Serializable {
    /**
     * Fixed stream version id: stored entries read back only while this value matches, so changing
     * it makes earlier serialized copies fail to load.
     */
    private static final long serialVersionUID = -4994303051834160080L;
    @SerializedName(value = "page_id")
    private long id;
    @SerializedName(value = "activity_id")
    private long activityId;
    /**
     * Compared as is against the now argument of isExpiration, so both must use the same unit and
     * origin; a missing expire_time stays 0.
     */
    @SerializedName(value = "expire_time")
    private long expiry;
    @SerializedName(value = "priority")
    private int priority;
    @SerializedName(value = "next_show_time")
    private int nextShowTime;
    @SerializedName(value = "show_times")
    private int showTimes;
    @SerializedName(value = "first_show_time")
    private int firstShowTime;
    @SerializedName(value = "show_time")
    private int showTime;
    /**
     * Kept as the raw int from JSON; isShowCountdown treats only 1 as on, so 0, 2 or a missing key
     * all mean off. show_skip and show_activity follow the same rule.
     */
    @SerializedName(value = "show_countdown")
    private int isShowCountdown;
    @SerializedName(value = "show_skip")
    private int isShowSkip;
    @SerializedName(value = "show_activity")
    private int activity;
    @SerializedName(value = "web_url")
    private String webUrl;
    @SerializedName(value = "image_ad_url")
    private String adContent;
    @SerializedName(value = "image_bg_url")
    private String adBackground;
    /**
     * Path to the downloaded background image; together with ADLocalPath it decides isCompleted.
     */
    @SerializedName(value = "background_local_path")
    private String backgroundLocalPath;
    @SerializedName(value = "ad_local_path")
    private String ADLocalPath;
    /**
     * Has no @SerializedName, so it is read from a "title" key of its own name or set through the setter.
     */
    private String title;
    /**
     * MD5 text kept with the background image; nothing in this class compares it with the file.
     */
    @SerializedName(value = "bg_md5")
    private String bgMd5;
    @SerializedName(value = "ad_md5")
    private String adMd5;
    @SerializedName(value = "content_type")
    private int contentType;
    @SerializedName(value = "post_id")
    private long postid;
    @SerializedName(value = "share_title")
    private String shareTitle;
    @SerializedName(value = "share_image")
    private String shareImage;
    @SerializedName(value = "share_url")
    private String shareUrl;
    @SerializedName(value = "share_content")
    private String shareContent;
    /**
     * Has no @SerializedName, so it is read from a "share" key of its own name or set through the setter.
     */
    private int share;

    public String getADLocalPath() {
        return ADLocalPath;
    }

    public long getActivityId() {
        return activityId;
    }

    public String getAdBackground() {
        return adBackground;
    }

    public String getAdContent() {
        return adContent;
    }

    public String getAdMd5() {
        return adMd5;
    }

    public String getBackgroundLocalPath() {
        return backgroundLocalPath;
    }

    public String getBgMd5() {
        return bgMd5;
    }

    public int getContentType() {
        return contentType;
    }

    public long getExpiry() {
        return expiry;
    }

    public int getFirstShowTime() {
        return firstShowTime;
    }

    public long getId() {
        return id;
    }

    public int getIsShowCountdown() {
        return isShowCountdown;
    }

    public int getIsShowSkip() {
        return isShowSkip;
    }

    public int getNextShowTime() {
        return nextShowTime;
    }

    public long getPostid() {
        return postid;
    }

    public int getPriority() {
        return priority;
    }

    public int getShare() {
        return share;
    }

    public String getShareContent() {
        return shareContent;
    }

    public String getShareImage() {
        return shareImage;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public int getShowTime() {
        return showTime;
    }

    public int getShowTimes() {
        return showTimes;
    }

    public String getTitle() {
        return title;
    }

    public String getWebUrl() {
        return webUrl;
    }

    /**
     * True only for exactly 1; for example 0, -1 or an absent show_activity key (default 0) give
     * false.
     */
    public boolean isActivity() {
        return activity == 1;
    }

    /**
     * Both paths must be non-empty before any File is made; a null or empty path returns false
     * without touching the disk. Then both files must exist, so a set background path with a
     * missing ad file still gives false.
     */
    public boolean isCompleted() {
        boolean isCompleted = false;
        if (!TextUtils.isEmpty(this.backgroundLocalPath) && !TextUtils.isEmpty(this.ADLocalPath)) {
            File bgFile = new File(this.backgroundLocalPath);
            File adFile = new File(this.ADLocalPath);
            // Logs only when both paths are set, just before the existence check.
            LogUtils.debug("LoadingPage", "BG " + this.backgroundLocalPath + " AD " + this.ADLocalPath);
            if (bgFile.exists() && adFile.exists()) {
                isCompleted = true;
            }
        }
        return isCompleted;
    }

    /**
     * Inclusive bound: expiry 1000 with now 1000 counts as expired, while now 999 does not.
     */
    public boolean isExpiration(long now) {
        return this.expiry <= now;
    }

    public boolean isShowCountdown() {
        return isShowCountdown == 1;
    }

    public boolean isShowSkip() {
        return isShowSkip == 1;
    }

    /**
     * Stores the ad image path that isCompleted checks; it must be set together with the
     * background path, since isCompleted needs both.
     */
    public void setADLocalPath(String localPath) {
        this.ADLocalPath = localPath;
    }

    public void setActivity(int activity) {
        this.activity = activity;
    }

    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }

    public void setAdBackground(String adBackground) {
        this.adBackground = adBackground;
    }

    public void setAdContent(String adContent) {
        this.adContent = adContent;
    }

    public void setAdMd5(String adMd5) {
        this.adMd5 = adMd5;
    }

    public void setBackgroundLocalPath(String backgroundLocalPath) {
        this.backgroundLocalPath = backgroundLocalPath;
    }

    public void setBgMd5(String bgMd5) {
        this.bgMd5 = bgMd5;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public void setFirstShowTime(int firstShowTime) {
        this.firstShowTime = firstShowTime;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsShowCountdown(int isShowCountdown) {
        this.isShowCountdown = isShowCountdown;
    }

    public void setIsShowSkip(int isShowSkip) {
        this.isShowSkip = isShowSkip;
    }

    public void setNextShowTime(int nextShowTime) {
        this.nextShowTime = nextShowTime;
    }

    public void setPostid(long postid) {
        this.postid = postid;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setShare(int share) {
        this.share = share;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public void setShareImage(String shareImage) {
        this.shareImage = shareImage;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    /**
     * Writes the same field as setIsShowCountdown, so either setter changes what isShowCountdown
     * returns.
     */
    public void setShowCountdown(int isShowCountdown) {
        this.isShowCountdown = isShowCountdown;
    }

    /**
     * Same field as setIsShowSkip; both names set the flag read by isShowSkip.
     */
    public void setShowSkip(int isShowSkip) {
        this.isShowSkip = isShowSkip;
    }

    public void setShowTime(int showTime) {
        this.showTime = showTime;
    }

    public void setShowTimes(int showTimes) {
        this.showTimes = showTimes;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
