/*
 * Holds the current user's profile as one process-wide instance reached through getInstance.
 * initWithJSONObject overwrites every profile field from the server's user object, and clearAll
 * resets them on logout. Between those two calls, the getters and setters let screens read and
 * edit single fields. Neither call touches installId, which checkInstallId fills from the
 * preferences on first need. The display getters show Chinese placeholder text for empty values
 * instead of returning null.
 */
package com.lorvifen.homework.utils;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.PrefsHelper;

/**
 * The logged-in user (or the anonymous device user, userID -1). Filled from the server's user
 * object on login and from the preferences on start.
 */
public class UserInfo {

    /**
     * Created when the class loads, so every caller shares the same fields.
     */
    private static final UserInfo instance = new UserInfo();

    /**
     * -1 means no account. Both clearAll and a missing user_id set it back to -1.
     */
    public int userID = -1;
    public String installId;
    public String iconURL;

    private String name;
    private String telephone;
    private int account_balance;
    /**
     * Kept as the server's string; getCashBalance shows "0" when it is empty.
     */
    private String cashBalance;
    private String num_accepted;
    private String num_accepting;
    private String num_post;
    private String num_reply;
    private String num_search;
    private String star_sign;
    private String sextual;
    private String age;
    private String grade;
    /** yyyyMMdd, as the server sends birth_date. */
    private String birthday;
    private String qq;
    private int attentionNum;
    private int fanNum;
    private String inviteCode;
    private String userType;
    private String usedInviteCode;
    private int userCertify;
    private String secretId;
    private int fcloverLevel;
    private String realName;
    private String identity;
    private String pushId;

    private UserInfo() {
    }

    public static UserInfo getInstance() {
        return instance;
    }

    /** Reads the server's user object. */
    public void initWithJSONObject(JSONObject json) {
        // Every field is assigned even when its key is absent, so a partial object blanks the
        // fields it leaves out: strings become "", numbers 0 and userID -1.
        userID = json.optInt("user_id", -1);
        name = str(json, "user_name");
        iconURL = str(json, "user_photo_url");
        telephone = str(json, "telephone_num");
        account_balance = json.optInt("account_balance", 0);
        cashBalance = str(json, "cash_balance");
        num_accepted = str(json, "num_accepted");
        num_accepting = str(json, "num_accepting");
        num_post = str(json, "num_post");
        num_reply = str(json, "num_reply");
        num_search = str(json, "num_search");
        // Some names differ from the JSON keys: star_sign reads constellation, sextual reads
        // gender and birthday reads birth_date.
        star_sign = str(json, "constellation");
        sextual = str(json, "gender");
        age = str(json, "age");
        grade = str(json, "grade");
        birthday = str(json, "birth_date");
        qq = str(json, "qq");
        attentionNum = json.optInt("attention_num", 0);
        fanNum = json.optInt("fan_num", 0);
        inviteCode = str(json, "invite_code");
        userType = str(json, "user_type");
        usedInviteCode = str(json, "used_invite_code");
        userCertify = json.optInt("user_certify", 0);
        secretId = str(json, "secret_user_id");
        fcloverLevel = json.optInt("fclover_level", 0);
        realName = str(json, "real_name");
        identity = str(json, "identity");
    }

    private static String str(JSONObject json, String key) {
        // isNull is checked first because optString would turn a JSON null into the text "null".
        // isNull is also true for a missing key, so both give "".
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    /** Forgets the user; the install id belongs to the device and stays. */
    public void clearAll() {
        // Profile fields become null here but "" after initWithJSONObject, so a getter may return
        // either for "no value".
        userID = -1;
        iconURL = null;
        name = null;
        telephone = null;
        account_balance = 0;
        cashBalance = null;
        num_accepted = null;
        num_accepting = null;
        num_post = null;
        num_reply = null;
        num_search = null;
        star_sign = null;
        sextual = null;
        age = null;
        grade = null;
        birthday = null;
        qq = null;
        attentionNum = 0;
        fanNum = 0;
        inviteCode = null;
        userType = null;
        usedInviteCode = null;
        userCertify = 0;
        secretId = null;
        fcloverLevel = 0;
        realName = null;
        identity = null;
    }

    /** Picks up an install id stored in the preferences after start (INSTALL_ID). */
    public void checkInstallId(Context context) {
        // Fills only an unset id and keeps one that is already present. The context argument is
        // not used.
        if (installId == null) {
            installId = PrefsHelper.getInstance().getFirstString("INSTALL_ID", null);
        }
    }

    public String getInstallId() {
        return installId;
    }

    public String getPushId() {
        return pushId;
    }

    public int getUserId() {
        return userID;
    }

    public void setUserId(int userId) {
        this.userID = userId;
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return name;
    }

    public void setUserName(String name) {
        this.name = name;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public int getAccount_balance() {
        return account_balance;
    }

    public void setAccount_balance(int account_balance) {
        this.account_balance = account_balance;
    }

    public String getCashBalance() {
        // Both null and empty show as "0".
        return TextUtils.isEmpty(cashBalance) ? "0" : cashBalance;
    }

    public String getNum_accepted() {
        return num_accepted;
    }

    public void setNum_accepted(String num_accepted) {
        this.num_accepted = num_accepted;
    }

    public String getNum_accepting() {
        return num_accepting;
    }

    public void setNum_accepting(String num_accepting) {
        this.num_accepting = num_accepting;
    }

    public String getNum_post() {
        return num_post;
    }

    public void setNum_post(String num_post) {
        this.num_post = num_post;
    }

    public String getNum_reply() {
        return num_reply;
    }

    public void setNum_reply(String num_reply) {
        this.num_reply = num_reply;
    }

    public String getNum_search() {
        return num_search;
    }

    public void setNum_search(String num_search) {
        this.num_search = num_search;
    }

    public String getStar_sign() {
        return star_sign;
    }

    public void setStar_sign(String star_sign) {
        this.star_sign = star_sign;
    }

    public String getSextual() {
        return sextual;
    }

    public void setSextual(String sextual) {
        this.sextual = sextual;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    /** Sets the grade and, when save is true, also stores it under GRADE. */
    public void setGrade(String grade, boolean save) {
        this.grade = grade;
        // Only this overload saves the grade. setGrade(String) changes just the value in memory.
        if (save) {
            PrefsHelper.getInstance().putFirstString("GRADE", grade).commit();
        }
    }

    public String getBirthdayString() {
        return birthday;
    }

    public void setBirthdayString(String birthday) {
        this.birthday = birthday;
    }

    public void setBirthday(Date date) {
        // Stores the year, month and day as eight digits, matching birth_date. A new formatter per
        // call means no SimpleDateFormat is shared between threads.
        this.birthday = date == null ? null : new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
    }

    /** The birthday for display, e.g. "2008-03-05"; "未设置" when there is none. */
    public String getBirtydayFormedString() {
        // Only a value of exactly 8 characters is split. Null or empty shows "未设置", and any other
        // length is shown unchanged.
        if (birthday == null || birthday.length() != 8) {
            return TextUtils.isEmpty(birthday) ? "未设置" : birthday;
        }
        // Splits by position into yyyy-MM-dd without checking that the characters are digits.
        return birthday.substring(0, 4) + "-" + birthday.substring(4, 6) + "-" + birthday.substring(6);
    }

    public String getQQ() {
        return qq;
    }

    /** The QQ number for display; "未填写" when there is none. */
    public String getQQString() {
        return TextUtils.isEmpty(qq) ? "未填写" : qq;
    }

    public void setQQ(String qq) {
        this.qq = qq;
    }

    public String getRealNameString() {
        // An unset real name gets the same placeholder as getQQString.
        return TextUtils.isEmpty(realName) ? "未填写" : realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getIdentity() {
        return identity;
    }

    public void setUserIdentity(String identity) {
        this.identity = identity;
    }

    public int getAttentionNum() {
        return attentionNum;
    }

    public void setAttentionNum(int attentionNum) {
        this.attentionNum = attentionNum;
    }

    public int getFanNum() {
        return fanNum;
    }

    public void setFanNum(int fanNum) {
        this.fanNum = fanNum;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public String getUserType() {
        return userType;
    }

    public String getUsedInviteCode() {
        return usedInviteCode;
    }

    public void setUsedInviteCode(String usedInviteCode) {
        this.usedInviteCode = usedInviteCode;
    }

    public int getUserCertify() {
        return userCertify;
    }

    public int getCertify() {
        return userCertify;
    }

    public void setUserCertify(int userCertify) {
        this.userCertify = userCertify;
    }

    public String getSecretId() {
        return secretId;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }

    public int getFcloverLevel() {
        return fcloverLevel;
    }

    public void setFcloverLevel(int fcloverLevel) {
        this.fcloverLevel = fcloverLevel;
    }

    @Override
    public String toString() {
        // Lists only some of the fields, not the whole profile.
        return "UserInfo{userID=" + userID + ", installId=" + installId + ", name=" + name
                + ", telephone=" + telephone + ", account_balance=" + account_balance
                + ", grade=" + grade + ", userType=" + userType + ", userCertify=" + userCertify
                + ", fcloverLevel=" + fcloverLevel + "}";
    }
}
