/*
 * Shows the signed-in user's profile as a column of rows, each filled from the UserInfo singleton
 * plus a reward amount read from the "CONFIG_SP_ACCOUNT" preferences, and sends a tap on most rows
 * to a PersonalityPicker dialog. The picker reports the chosen value back through the listener
 * methods here, and each of these sends it to the server through NetworkManager2 with an
 * UpdateListener that remembers a request code and the value. On a status 0 or 16 reply,
 * applyChange writes the value into UserInfo, refreshes the row and toasts any reward. Avatar
 * changes pass through onActivityResult: a picked or captured photo is stored at a saved path,
 * cropped by ProcessUserPhotoActivity and then uploaded by ChangeUserPhotoTask. Phone binding runs
 * in RegisterActivity, and the phone row is locked when it returns OK.
 */
package com.lorvifen.homework.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.utils.UserInfo;
import com.lorvifen.homework.view.PersonalityDetailItem;
import com.lorvifen.homework.view.VView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnswerFetcher;
import unnamed.NetworkManager2;
import unnamed.AvatarLoader;
import unnamed.ChangeUserPhotoTask;
import unnamed.ImageLoader2;
import unnamed.LogUtil;
import unnamed.PersonalityPicker;
import unnamed.PersonalityPicker.PersonalityPickerListener;
import unnamed.PhotoPickerDialog;
import unnamed.PreferenceStore;
import unnamed.RequestCallback;
import unnamed.ResultCodeParser;
import unnamed.ToastUtil;
import unnamed.UserTypeChecker;

/**
 * Implements PersonalityPickerListener so that the picker built in onCreate can report each chosen
 * value back to this activity.
 */
public class PersonalityDetailActivity extends BackActionBarActivity implements PersonalityPickerListener {

    /**
     * These codes never reach startActivityForResult; they travel inside UpdateListener and only
     * pick the branch in applyChange, so they must stay distinct from one another.
     */
    private static final int REQUEST_CHANGE_USERNAME = 0x6731;
    private static final int REQUEST_CHANGE_GENDER = 0x6732;
    private static final int REQUEST_CHANGE_BIRTHDAY = 0x6733;
    private static final int REQUEST_CHANGE_GRADE = 0x6734;
    private static final int REQUEST_CHANGE_QQ = 0x6735;

    private static final int REQUEST_CHANGE_REAL_NAME = 0x4EA5;

    private static final int REQUEST_USED_INVITE_CODE = 0x4EA6;

    private static final int REQUEST_CHANGE_IDENTITY = 0x6736;

    /**
     * Tag passed to LogUtil by the photo-handling branches of onActivityResult.
     */
    private static String TAG = "PersonalityDetail";


    private PersonalityDetailItem usernameItem, gradeItem, genderItem, qqItem, birthdayItem, realNameItem, identityItem, inviteCodeItem
            , phoneItem,starSignItem;
    private VView avatarView;
    private Context context;

    /**
     * Holds the date picked in onBirthdayChanged until the server replies, when onSuccess copies
     * it into UserInfo.
     */
    private Date birthday = null;

    private PersonalityPicker changeHelper;

    /**
     * Reward amounts per profile field, read under the KEY_ constants below; a missing key reads
     * as -1.
     */
    private SharedPreferences prefs;
    private FrameLayout lineLayout;
    private static final String KEY_USERNAME = "username";
    private static final String KEY_BIRTHDAY = "birthday";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_GRADE = "grade";
    private static final String KEY_QQ = "qq";
    private static final String KEY_REALNAME = "realname";
    private static final String KEY_IDENTITY = "identity";
    private static final String KEY_INVITE = "invite";
    private static final String KEY_PHONE="phone";


    /**
     * Order matters: changeHelper and prefs must exist before initContentView reads rewards, and
     * the views found there must exist before setupListeners and loadAvatar use them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        context = this;

        changeHelper = new PersonalityPicker(this, this);

        prefs = getSharedPreferences("CONFIG_SP_ACCOUNT", MODE_PRIVATE);

        initContentView();
        setupListeners();
        //进入本页面刷新头像
        AvatarLoader.loadAvatar(avatarView, UserInfo.getInstance().iconURL, UserInfo.getInstance().getCertify());

    }

    /**
     * Finds each row, sets its label, and fills it with the current UserInfo value and the stored
     * reward. Also builds the progress dialog later shown during avatar upload.
     */
    private void initContentView() {

        photoProgressDialog = new ProgressDialog(this);
        photoProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        photoProgressDialog.setMessage("更改中...");

        lineLayout = (FrameLayout) findViewById(R.id.fl_line);
        avatarView = (VView) findViewById(R.id.ivbPersonalityDetailAvator);


        birthdayItem = (PersonalityDetailItem) findViewById(R.id.personalityDetailChangeUserBirthday);
        birthdayItem.setKey("生日");
        String birtydayFormedString = UserInfo.getInstance().getBirtydayFormedString();
        // A reward of -1 comes from the prefs default when no reward is stored for this field.
        birthdayItem.setValueAndReward(birtydayFormedString, prefs.getInt(KEY_BIRTHDAY, -1));


        gradeItem = (PersonalityDetailItem) findViewById(R.id.personalityDetailChangeGrade);
        gradeItem.setKey("年级");
        String grade = UserInfo.getInstance().getGrade();
        gradeItem.setValueAndReward(grade, prefs.getInt(KEY_GRADE, -1));

        genderItem = (PersonalityDetailItem) findViewById(R.id.personalityDetailChangeSexual);
        genderItem.setKey("性别");

        String sextual = UserInfo.getInstance().getSextual();
        genderItem.setValueAndReward(sextual, prefs.getInt(KEY_GENDER, -1));

        identityItem = (PersonalityDetailItem) findViewById(R.id.personalityDetailChangeIdentity);
        identityItem.setKey("身份");
        String identity = UserInfo.getInstance().getIdentity();
        identityItem.setValueAndReward(identity, prefs.getInt(KEY_IDENTITY, -1));


        usernameItem = (PersonalityDetailItem) findViewById(R.id.personalityDetailChangeUsername);
        usernameItem.setKey("昵称");
        String userName = UserInfo.getInstance().getUserName();
        // The username row takes only a value, so it never carries reward text.
        usernameItem.setValue(userName);


        qqItem = (PersonalityDetailItem) findViewById(R.id.personalityDetailChangeUserQQ);
        qqItem.setKey("QQ");
        String qqString = UserInfo.getInstance().getQQString();
        qqItem.setValueAndReward(qqString,prefs.getInt(KEY_QQ, -1));

        realNameItem = (PersonalityDetailItem) findViewById(R.id.personalityDetailChangeRealName);
        realNameItem.setKey("真实姓名");
        String realNameString = UserInfo.getInstance().getRealNameString();
        realNameItem.setValueAndReward(realNameString, prefs.getInt(KEY_REALNAME, -1));

        starSignItem = (PersonalityDetailItem) findViewById(R.id.personalityDetailStarSign);
        starSignItem.setKey("星座");
        // Star sign is locked because it is set from the server's reply to a birthday change,
        // which refreshes this row in applyChange.
        starSignItem.lock();
        String star_sign = UserInfo.getInstance().getStar_sign();
        starSignItem.setValueAndReward(star_sign, -1);


        inviteCodeItem = (PersonalityDetailItem) findViewById(R.id.personalityDetailInviteCode);
        inviteCodeItem.setKey("邀请码");
        String usedInviteCode = UserInfo.getInstance().getUsedInviteCode();
        // Once a real invite code is recorded the row is locked; placeholder text such as "未设置"
        // counts as unset and leaves it editable.
        if (!isUnset(usedInviteCode)) {
            inviteCodeItem.lock();
        }
        inviteCodeItem.setValueAndReward(usedInviteCode, prefs.getInt(KEY_INVITE, -1));

        phoneItem = (PersonalityDetailItem) findViewById(R.id.personalityDetailChangePhone);
        phoneItem.setKey("绑定手机");

        String telephone = UserInfo.getInstance().getTelephone();
        phoneItem.setValueAndReward(telephone, prefs.getInt(KEY_PHONE, -1));
        // A bound phone number locks the row; an unset one leaves it open for the RegisterActivity
        // flow.
        if (!isUnset(telephone)) {
            phoneItem.lock();
        }

        // The real-name row and its divider line appear only for teachers; for everyone else both
        // are GONE.
        if (UserTypeChecker.isTeacher()) {
            realNameItem.setVisibility(FrameLayout.VISIBLE);
            lineLayout.setVisibility(FrameLayout.VISIBLE);
        } else {
            realNameItem.setVisibility(FrameLayout.GONE);
            lineLayout.setVisibility(FrameLayout.GONE);
        }

        setStatusBarHoldView(findViewById(R.id.statusbar_persondetail));
        setStatusBarHoldView(findViewById(R.id.statusbar_persondetail1));
}


    /**
     * Each row opens its own picker or input dialog; the picker then calls the matching
     * on...Changed method of this class.
     */
    private void setupListeners() {

        birthdayItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeHelper.showBirthdayPicker();
            }
        });
        gradeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeHelper.showGradePicker();
            }
        });
        genderItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeHelper.showGenderPicker();
            }
        });
        identityItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeHelper.showIdentityPicker();
            }
        });
        usernameItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeHelper.showUserNameDialog();
            }
        });
        qqItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeHelper.showQQDialog();
            }
        });

        realNameItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeHelper.showRealNameDialog();
            }
        });

        inviteCodeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeHelper.showInviteCodeDialog();
            }
        });

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog hands over the file path a new photo should be written to; it is kept
                // in pendingImagePath for onActivityResult and saved across recreation.
                new PhotoPickerDialog() {
                    @Override
                    public void onImagePathGenerated(String path) {
                        pendingImagePath = path;
                    }
                }.show(PersonalityDetailActivity.this, R.layout.dialog_change_user_photo, 4);

            }
        });

        phoneItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String telephone = UserInfo.getInstance().getTelephone();
                Intent intent = new Intent(PersonalityDetailActivity.this, RegisterActivity.class);
                // Request code 5 is the one the last branch of onActivityResult handles to refresh
                // and lock the phone row.
                intent.putExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", 5);
                startActivityForResult(intent, 5);
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personality_detial;
    }

    public void backClick(View v) {
        finish();
    }

    @Override
    public void onBirthdayChanged(Date time) {
        // The default DateFormat is cast to SimpleDateFormat so the pattern can be replaced; for
        // example 5 March 2001 becomes "20010305". The Date is stored before the request because
        // onSuccess reads it later.
        SimpleDateFormat format = (SimpleDateFormat) DateFormat.getInstance();
        format.applyPattern("yyyyMMdd");
        String accu_date = format.format(time);
        birthday = time;
        NetworkManager2.getInstance().changeUserInfo("birth_date", accu_date, new UpdateListener(REQUEST_CHANGE_BIRTHDAY, accu_date));
    }

    @Override
    public void onUserNameChanged(String n) {
        // Username, real name and invite code go through dedicated NetworkManager2 calls; the
        // other fields use changeUserInfo with a field name.
        NetworkManager2.getInstance().changeUserName(n, new UpdateListener(REQUEST_CHANGE_USERNAME, n));
    }

    @Override
    public void onRealNameChanged(String c) {
        NetworkManager2.getInstance().changeUserRealName(c, new UpdateListener(REQUEST_CHANGE_REAL_NAME, c));
    }



    @Override
    public void onGenderChanged(String s) {
        // Gender, identity, grade and QQ share changeUserInfo, told apart only by the field name
        // string and the request code.
        NetworkManager2.getInstance().changeUserInfo("gender", s, new UpdateListener(REQUEST_CHANGE_GENDER, s));
    }

    @Override
    public void onIdentityChanged(String n) {
        NetworkManager2.getInstance().changeUserInfo("identity", n, new UpdateListener(REQUEST_CHANGE_IDENTITY, n));
    }

    @Override
    public void onGradeChanged(String s) {
        NetworkManager2.getInstance().changeUserInfo("grade", s, new UpdateListener(REQUEST_CHANGE_GRADE, s));
    }

    @Override
    public void onQQChanged(String q) {
        NetworkManager2.getInstance().changeUserInfo("qq", q, new UpdateListener(REQUEST_CHANGE_QQ, q));
    }

    @Override
    public void onInviteCodeChanged(String code) {
        NetworkManager2.getInstance().sendInviteCode(code, new UpdateListener(REQUEST_USED_INVITE_CODE, code));
    }


    /**
     * One instance per request, so the reply knows which field it belongs to and which value to
     * apply.
     */
    class UpdateListener extends RequestCallback<String> {

        int requestCode;
        String value;

        public UpdateListener(int requestCode, String value) {
            this.requestCode = requestCode;
            this.value = value;
        }

        @Override
        public void onError(VolleyError error) {
            // The picker's dialog is dismissed on both failure and success.
            if (changeHelper != null) {
                changeHelper.dismissDialog();
            }
            // A failed invite code gets its own message; every other field gets the generic
            // failure toast.
            if (requestCode == REQUEST_USED_INVITE_CODE) {
                ToastUtil.showNotice("邀请码验证失败");
            } else {
                ToastUtil.showNotice("修改失败");
            }
        }

        @Override
        public void onSuccess(String response) {
            if (changeHelper != null) {
                changeHelper.dismissDialog();
            }
            // The first status in the reply picks the path: 0 applies the change, 16 also upgrades
            // the stored user type, and any other value shows the server's message.
            int firstStatus = ResultCodeParser.getFirstStatus(response);
            if (firstStatus == 0) {
                // A birthday reply carries a JSON object as the string at index 1, with optional
                // age and constellation; these are stored before applyChange so the star sign row
                // shows the new constellation. If parsing fails, the trace is printed and
                // applyChange still runs.
                if (requestCode == REQUEST_CHANGE_BIRTHDAY) {
                    UserInfo.getInstance().setBirthday(birthday);
                    try {
                        JSONArray array = new JSONArray(response);
                        JSONObject optJSONObject = new JSONObject(
                                array.getString(1));
                        if(optJSONObject.has("age")){
                            String  age = optJSONObject.getString("age");
                            UserInfo.getInstance().setAge(age);
                        }
                        if(optJSONObject.has("constellation")){
                            String  constellation = optJSONObject.getString("constellation");
                            UserInfo.getInstance().setStar_sign(constellation);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                applyChange(requestCode, value);
            } else if (firstStatus == 16) {
                // Status 16 also stores USER_TYPE 16 in PreferenceStore and refreshes
                // AnswerFetcher before the change is applied as in the 0 case.
                ToastUtil.showNotice("成功加入卓越群组");
                PreferenceStore.getInstance().putFirstInt("USER_TYPE", 16).commit();
                AnswerFetcher.getInstance().refresh();
                applyChange(requestCode, value);
            } else {
                // Prefixing "" turns the message into a string even when it is null, which then
                // shows as "null".
                ToastUtil.showNotice("" + ResultCodeParser.getFirstMessage(response));
            }
        }
    }

    /**
     * For each field the reward text is built only when the row reports an available reward other
     * than -1, e.g. a reward of 5 gives " +5学币". The value is written to UserInfo and the row is
     * then refreshed from UserInfo's getter, so any formatting done there is what appears.
     */
    private void applyChange(int requestCode, String value) {
        switch (requestCode) {
            // UserInfo already holds the new birthday and star sign from onSuccess, so this branch
            // only refreshes both rows.
            case REQUEST_CHANGE_BIRTHDAY:
                String rewardText = "";
                if (birthdayItem.isRewardAvailable() && !(birthdayItem.getReward() == -1)) {
                    rewardText = " +" + birthdayItem.getReward() + "学币";
                }
                ToastUtil.showMessage("修改生日成功" + rewardText);
                starSignItem.setValue(UserInfo.getInstance().getStar_sign());
                birthdayItem.setValue(UserInfo.getInstance().getBirtydayFormedString());
                break;
            case REQUEST_CHANGE_USERNAME:
                // Username changes show no reward text.
                UserInfo.getInstance().setUserName(value);
                ToastUtil.showMessage("修改用户名成功");
                usernameItem.setValue(UserInfo.getInstance().getUserName());
                break;
            case REQUEST_CHANGE_GENDER:
                rewardText = "";
                if (genderItem.isRewardAvailable() && !(genderItem.getReward() == -1)) {
                    rewardText = " +" + genderItem.getReward() + "学币";
                }
                UserInfo.getInstance().setSextual(value);
                ToastUtil.showMessage("修改性别成功" + rewardText);
                genderItem.setValue(UserInfo.getInstance().getSextual());
                break;
            case REQUEST_CHANGE_IDENTITY:
                rewardText = "";
                if (identityItem.isRewardAvailable() && !(identityItem.getReward() == -1)) {
                    rewardText = " +" + identityItem.getReward() + "学币";
                }
                UserInfo.getInstance().setUserIdentity(value);
                ToastUtil.showMessage("修改身份成功" + rewardText);
                identityItem.setValue(UserInfo.getInstance().getIdentity());
                break;
            case REQUEST_CHANGE_QQ:
                rewardText = "";
                if (qqItem.isRewardAvailable() && !(qqItem.getReward() == -1)) {
                    rewardText = " +" + qqItem.getReward() + "学币";
                }
                UserInfo.getInstance().setQQ(value);
                ToastUtil.showMessage("修改QQ成功" + rewardText);
                qqItem.setValue(UserInfo.getInstance().getQQ());
                break;
            case REQUEST_CHANGE_GRADE:
                rewardText = "";
                if (gradeItem.isRewardAvailable() && !(gradeItem.getReward() == -1)) {
                    rewardText = " +" + gradeItem.getReward() + "学币";
                }
                UserInfo.getInstance().setGrade(value);
                ToastUtil.showMessage("修改年级成功" + rewardText);
                gradeItem.setValue(UserInfo.getInstance().getGrade());
                break;
            case REQUEST_CHANGE_REAL_NAME:
                rewardText = "";
                if (realNameItem.isRewardAvailable() && !(realNameItem.getReward() == -1)) {
                    rewardText = " +" + realNameItem.getReward() + "学币";
                }
                UserInfo.getInstance().setRealName(value);
                ToastUtil.showMessage("修改真实姓名成功" + rewardText);
                realNameItem.setValue(UserInfo.getInstance().getRealNameString());
                break;
            case REQUEST_USED_INVITE_CODE:
                rewardText = "";
                if (inviteCodeItem.isRewardAvailable() && !(inviteCodeItem.getReward() == -1)) {
                    rewardText = " +" + inviteCodeItem.getReward() + "学币";
                }
                UserInfo.getInstance().setUsedInviteCode(value);
                // The invite code is also committed to PreferenceStore, and the row is locked so a
                // second code cannot be entered.
                PreferenceStore.getInstance().putFirstString("USED_INVITE_CODE", value).commit();
                ToastUtil.showMessage("设置邀请码成功" + rewardText);
                inviteCodeItem.setValue(UserInfo.getInstance().getUsedInviteCode());
                inviteCodeItem.lock();
                break;
        }
    }


    /**
     * Restores the photo target path so that a result arriving after the activity was recreated
     * still knows where the image belongs.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pendingImagePath = savedInstanceState
                .getString("GENERATED_IMAGE_PATH");

    }

    /**
     * Pairs with onRestoreInstanceState under the same "GENERATED_IMAGE_PATH" key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("GENERATED_IMAGE_PATH", pendingImagePath);
    }

    private ProgressDialog photoProgressDialog;
    private String pendingImagePath;
    /**
     * Request code for ProcessUserPhotoActivity, whose result carries the compressed image path.
     */
    private final static int REQUEST_CROP_PHOTO = 0xC4;



    /**
     * Codes 10 and 12 are the album and camera results and both need pendingImagePath;
     * REQUEST_CROP_PHOTO starts the upload; code 5 is the phone binding. Any other result, or any
     * non-OK result, is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 10 && pendingImagePath != null) {
            // The picture is chosen from the album

            try {
                // load the original bitmap
                Bitmap rawBitmap = ImageLoader2.decodeBitmap(data.getData().toString()
                        , 500, 500);

                // store this bitmap to the disk and go to the compressing
                // process flow
                if (rawBitmap != null && !rawBitmap.isRecycled()) {

                    // The decoded image, bounded by the 500 by 500 passed to decodeBitmap, is
                    // written as JPEG at quality 80 over pendingImagePath, so the crop step reads
                    // it from that path. Recycling releases the pixels once they are saved.
                    ImageLoader2.saveBitmap(rawBitmap,
                            pendingImagePath, 80,
                            Bitmap.CompressFormat.JPEG);
                    rawBitmap.recycle();
                }
                // crop and compress the saved bitmap
                startActivityForResult(new Intent(context,
                        ProcessUserPhotoActivity.class).putExtra(
                        "PATH", pendingImagePath),
                        REQUEST_CROP_PHOTO);
            } catch (Exception e) {
                // Any exception while decoding or saving is only logged, and the crop step is not
                // started.
                LogUtil.error(TAG, "processing bitmap from album");

            }


        } else if (resultCode == RESULT_OK && requestCode == 12 && pendingImagePath != null) {
            // The camera writes to pendingImagePath directly, so a missing or zero-length file
            // means no photo was taken and only a debug line is logged.
            boolean taken = false;
            File f = new File(pendingImagePath);
            if (f.exists() && f.length() > 0) {
                taken = true;
            }
            if (taken) {
                startActivityForResult(new Intent(context,
                        ProcessUserPhotoActivity.class).putExtra(
                        "PATH", pendingImagePath),
                        REQUEST_CROP_PHOTO);
            } else {
                LogUtil.debug(TAG, "file not exists");

            }
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_CROP_PHOTO) {
            // upload the compressed photo
            String path = data.getStringExtra("COMPRESSED_PATH");
            // The task receives the avatar view and the progress dialog; the dialog is shown
            // before uploadFile starts.
            ChangeUserPhotoTask changeUserPhotoTask = new ChangeUserPhotoTask();
            changeUserPhotoTask.setIconView(avatarView);
            changeUserPhotoTask.setProgressDialog(photoProgressDialog);
            photoProgressDialog.show();
            changeUserPhotoTask.uploadFile(path);
        } else if (resultCode == RESULT_OK && requestCode == 5) {

            // RegisterActivity has already stored the new number in UserInfo, so the row is
            // refreshed from there and locked against a second binding.
            String telephone = UserInfo.getInstance().getTelephone();
            phoneItem.setValue(telephone);
            phoneItem.lock();
            String rewardText = "";
            if (phoneItem.isRewardAvailable() && !(phoneItem.getReward() == -1)) {
                rewardText = " +" + phoneItem.getReward() + "学币";
            }
            ToastUtil.showNotice("绑定成功" + rewardText);
        }
    }

    /**
     * True for null, empty, or any of the three placeholder strings; for example "未填写" gives true
     * and "12345" gives false.
     */
    private boolean isUnset(String value) {
        return TextUtils.equals(value, "未设置") || TextUtils.equals(value, "未填写") || TextUtils.equals(value, "未知")
                || TextUtils.isEmpty(value);
    }
}
