/*
 * Carries an update prompt parsed from JSON: dialog and message text, button label, download and
 * image URLs, two version values and int flags. With getters only, its values are set by the JSON
 * reader and never changed here.
 */
package com.lorvifen.homework.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Update prompt data read from JSON and read-only here. time, update and version have no @SerializedName,
 * so they are matched by the field name itself.
 */
public class UpdateInfoEntity {

    @SerializedName("button_content")
    private String buttonContent;
    @SerializedName("dialog_content")
    private String dialogContent;
    @SerializedName("dialog_title")
    private String dialogTitle;
    /**
     * Raw int from front_or_back; a missing key leaves 0.
     */
    @SerializedName("front_or_back")
    private int frontOrBack;
    /**
     * Numeric version, separate from the free-form version string; an absent internal_version
     * reads as 0.
     */
    @SerializedName("internal_version")
    private int internalVersion;
    @SerializedName("message_content")
    private String messageContent;
    @SerializedName("message_title")
    private String messageTitle;
    /**
     * Raw int as sent; an absent need_confirm reads as 0.
     */
    @SerializedName("need_confirm")
    private int needConfirm;
    private String time;
    /**
     * Raw int from the update key; 0 when missing.
     */
    private int update;
    @SerializedName("update_image_url")
    private String updateImageUrl;
    @SerializedName("update_url")
    private String updateUrl;
    private String version;

    public String getButtonContent() {
        return this.buttonContent;
    }

    public String getDialogContent() {
        return this.dialogContent;
    }

    public String getDialogTitle() {
        return this.dialogTitle;
    }

    public int getFrontOrBack() {
        return this.frontOrBack;
    }

    public int getInternalVersion() {
        return this.internalVersion;
    }

    public String getMessageContent() {
        return this.messageContent;
    }

    public String getMessageTitle() {
        return this.messageTitle;
    }

    public int getNeedConfirm() {
        return this.needConfirm;
    }

    public String getTime() {
        return this.time;
    }

    public int getUpdate() {
        return this.update;
    }

    public String getUpdateImageUrl() {
        return this.updateImageUrl;
    }

    public String getUpdateUrl() {
        return this.updateUrl;
    }

    public String getVersion() {
        return this.version;
    }
}
