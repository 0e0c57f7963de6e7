/*
 * Runs the phone verification step that leads to password setting. It requests an SMS or voice
 * code, lets the user type the code or fills it from an incoming SMS, verifies it, and then opens
 * PasswordSettingActivity. The two network callbacks do not touch views; they post MSG_SEND_CODE
 * or MSG_VERIFY_CODE to handler, which calls handleSendResult or onVerifyResult. A 30 second
 * CodeCountDownTimer, restarted by every code request, keeps resend and voice requests disabled
 * until it ends. The mode extra picks the title and the request sent. onCreate must run
 * initContentView before initFromIntent, because mode 2 sends a request there that already updates
 * views.
 */
package com.lorvifen.homework.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.utils.LejentUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AnalyticsFacade;
import unnamed.AppState;
import unnamed.LogUtils;
import unnamed.NetworkManager2;
import unnamed.ResponseCallback;
import unnamed.StatusDecoder;
import unnamed.ToastUtil;

public class VerificationActivity extends BackActionBarActivity {

    private final static int MODE_NONE = 0;
    private final static int MODE_REGISTER = 1; // 注册模式
    private static final long COUNTDOWN_SECONDS = 30L;
    private static final String TAG = "VerificationActivity";
    private static final int MSG_SEND_CODE = 17;
    private static final int MSG_VERIFY_CODE = 18;
    private static final int MSG_SPARE = 19;
    private ScrollView scrollView;// 滑动控制器
    private EditText codeInput; // 验证码输入框
    private TextView resendText; // 重新获取文本
    private RelativeLayout nextButton; // 下一步按钮
    private TextView descriptionText; // 描述文本
    private TextView audioText; // 语音提示文本
    private TextView titleView; // 标题文本
    private ImageView loadingView; // 加载图标
    private ImageView backView; // 标题栏返回按钮
    private RotateAnimation loadingAnimation; // 加载动画
    private String phoneNumber; // 手机号码
    /**
     * Starts as the intent's long extra in string form ("0" when absent). Each successful send
     * reply replaces it, so verification uses the id of the latest sent code.
     */
    private String verificationCodeId; // 验证码id
    private String verificationCode; // 验证码
    /**
     * Read from the intent in initFromIntent; the register value is only the fallback when that
     * extra is absent. It is also forwarded to PasswordSettingActivity and used as its request
     * code.
     */
    private int mode = MODE_REGISTER; // 当前模式
    private CodeCountDownTimer countDownTimer; // 倒计时计时器
    private SmsObserver smsObserver; // 监听Sms的类
    /**
     * -1 means no layout has been measured yet. The first measured height then stays as the
     * reference for spotting a shrink.
     */
    private int lastScrollHeight = -1;
    private LinearLayout getCodeButton; // 获取验证码按钮
    /**
     * Built on the main thread with the activity, so messages posted by the network callbacks are
     * handled there. Unknown message codes are ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_CODE:
                    // A null payload marks a failed request and is passed on as null rather than
                    // turned into text.
                    handleSendResult(msg.obj == null ? null : msg.obj.toString());
                    break;
                case MSG_VERIFY_CODE:
                    onVerifyResult(msg.obj);
                    break;
            }
        }
    };

    /**
     * 语音识别回调
     *
     * @className VoiceCallClickListener
     */
    class VoiceCallClickListener implements View.OnClickListener {

        /**
         * Holds the most recently built dialog so that both of its buttons can close it.
         */
        private AlertDialog voiceDialog = null;

        private void dismissVoiceDialog() {
            if (voiceDialog != null && voiceDialog.isShowing()) {
                voiceDialog.dismiss();
            }
        }

        @Override
        public void onClick(View v) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_voice_register, null);
            builder.setView(dialogView);

            // A fresh dialog is built on every tap of the voice link.
            voiceDialog = builder.create();

            TextView cancleTextView = (TextView) dialogView.findViewById(R.id.tvCancle);
            cancleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissVoiceDialog();
                }
            });

            TextView okTextView = (TextView) dialogView.findViewById(R.id.tvOk);
            okTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type 1 asks for a voice code. This also restarts the countdown, which
                    // disables the voice link again.
                    requestVerificationCode(1);
                    dismissVoiceDialog();
                }
            });

            // Touches outside the dialog are ignored. Cancelling another way, such as with the
            // back key, just closes it, because the listener does nothing.
            voiceDialog.setOnCancelListener(new NoOpCancelListener());
            voiceDialog.setCanceledOnTouchOutside(false);
            voiceDialog.show();
        }

        class NoOpCancelListener implements DialogInterface.OnCancelListener {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        }
    }

    /**
     * 倒计时计时器
     *
     * @className CodeCountDownTimer
     */
    class CodeCountDownTimer extends CountDownTimer {
        /**
         * Last whole second reported by onTick; it starts at the full countdown length.
         */
        long remainingSeconds = COUNTDOWN_SECONDS;

        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        private void setRemainingSeconds(long remainingSeconds) {
            this.remainingSeconds = remainingSeconds;
        }

        @Override
        public void onFinish() {
            audioText.setText(Html.fromHtml("收不到短信，尝试<u><font color='#0099dd'>语音验证</font></u>"));
            audioText.setEnabled(true);
            resendText.setText("重新获取");
            getCodeButton.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 29,999 ms left shows as 29s.
            resendText.setText("重新获取" + millisUntilFinished / 1000 + "s");
            setRemainingSeconds(millisUntilFinished / 1000);
        }
    }

    /**
     * 取消计时
     */
    private void cancelCountDown() {
        // Clearing the field lets this run any number of times, including before any timer exists.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * 开始计时
     *
     * @param second 倒计时秒数
     */
    private void startCountDown(long second) {
        // Any running timer is stopped first, so only one timer writes to the labels. For 30
        // seconds it counts 30,000 ms in 1,000 ms ticks. The label is set at once instead of
        // waiting for the first tick.
        cancelCountDown();
        countDownTimer = new CodeCountDownTimer(second * 1000, 1000);
        countDownTimer.start();
        resendText.setText("重新获取" + second + "s");
        audioText.setText(Html.fromHtml("短信验证码已发送到<font color='#0099dd'>" + phoneNumber
                + "</font>"));
        // Voice requests and resends stay disabled until onFinish.
        audioText.setEnabled(false);
        getCodeButton.setEnabled(false);
    }

    private void scrollToPosition(long delay, final int pos) {
        // Posting with a delay runs the scroll in a later turn of the message loop, after the
        // layout pass that triggered it.
        scrollView.postDelayed(new Runnable() {

            @Override
            public void run() {
                scrollView.smoothScrollTo(0, pos);
            }
        }, delay);
    }

    /**
     * 验证回调
     *
     * @param object 验证结果
     */
    private void onVerifyResult(Object object) {
        // Inputs are re-enabled on every outcome, so a wrong code can be corrected and sent again.
        enableInputs();
        hideLoading();
        // null comes from the error callback. A reply with a non-zero status means the server
        // rejected the code.
        if (object == null) {
            ToastUtil.showError("验证失败");
        } else {
            if (StatusDecoder.getFirstStatus(object.toString()) == 0) {
                navigateToPasswordSetting();
            } else {
                ToastUtil.showError("验证码输入错误");
            }
        }
    }

    private void initContentView() {
        scrollView = (ScrollView) findViewById(R.id.scVerification);
        titleView = (TextView) findViewById(R.id.tvVerificationTitle);
        codeInput = (EditText) findViewById(R.id.etInputVerification);
        resendText = (TextView) findViewById(R.id.tvVerificationShow);
        nextButton = (RelativeLayout) findViewById(R.id.rlVerificationNextProcess);
        descriptionText = (TextView) findViewById(R.id.tvVerificationDescription);
        audioText = (TextView) findViewById(R.id.tvUseAudio);
        getCodeButton = (LinearLayout) findViewById(R.id.llGetVerificationCode);
        loadingView = (ImageView) findViewById(R.id.ivVerificationLoading);
        backView = (ImageView) findViewById(R.id.ivVerificationBack);
        // Stays disabled until the watcher in setupViews sees at least six characters.
        nextButton.setEnabled(false);
        setStatusBarHoldView(findViewById(R.id.statusbar_verification));
    }

    /**
     * 从sms内容中解析验证码
     *
     * @param smsContent 短信内容
     * @return 最后一个6位的数字串，没有则为null
     */
    private String extractCode(String smsContent) {
        // Every run of digits and dots is checked, and the last run exactly six characters long
        // wins. For "123456 is your code, valid 10 min" the runs are "123456" and "10", so
        // "123456" is returned. Text with no such run gives null.
        String retVal = null; // ~返回结果
        // ~构建正则表达式
        Pattern p = Pattern.compile("[0-9\\.]+");
        Matcher m = p.matcher(smsContent);
        while (m.find()) {
            if (m.group().length() == 6)
                retVal = m.group();
        }
        return retVal;
    }

    private void initFromIntent() {
        // requestVerificationCode sends nothing unless LejentUtils.isValidPhone accepts this
        // number.
        phoneNumber = getIntent().getStringExtra("PHONE_NUM");
        verificationCodeId = String.valueOf(getIntent().getLongExtra("VERIFICATION_CODE_ID", 0l));
        mode = getIntent().getIntExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", MODE_REGISTER);
        // Modes 1, 2, 3 and 5 set the title; any other value keeps the layout's title. Only mode 2
        // requests a code here. That request uses views from initContentView, and setupViews later
        // restarts its countdown.
        if (mode == MODE_REGISTER) {
            titleView.setText("注册");
        } else if (mode == 3) {
            // ~重置密码过程
            titleView.setText("重置密码");
        } else if (mode == 2) {
            titleView.setText("找回密码");
            requestVerificationCode(0);
        } else if (mode == 5) {
            // ~绑定手机号过程
            titleView.setText("绑定手机号");
        }
        // One full turn around the view's centre every 500 ms, repeated until hideLoading clears
        // it.
        loadingAnimation = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setDuration(500);
        loadingAnimation.setRepeatCount(Animation.INFINITE);
        loadingAnimation.setInterpolator(new LinearInterpolator());
    }

    private void setupViews() {
        audioText.setOnClickListener(new VoiceCallClickListener());
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Six or more characters enable the next step. Nothing here caps the length, so
                // longer input is submitted whole after trimming.
                if (editable.length() >= 6) {
                    nextButton.setEnabled(true);
                    descriptionText.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                    descriptionText.setEnabled(false);
                }
            }
        });
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline taps only show an error and do not start the countdown.
                if (!AppState.isOnline()) {
                    ToastUtil.showError("当前网络不可用");
                } else {
                    requestVerificationCode(0);
                }
            }
        });

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        codeInput.requestFocus();
        // The keyboard is requested after 500 ms, once the focused field belongs to a shown
        // window.
        codeInput.postDelayed(new Runnable() {

            @Override
            public void run() {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(codeInput, 0);
            }

        }, 500);

        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The first layout records the full height. A later drop of more than 100 px, such
                // as an on-screen keyboard opening, scrolls so the next button stays visible. With
                // a reference of 1200, a new height of 700 and a button bottom of 750, it scrolls
                // to 750 - 700 + 10 = 60.
                if (lastScrollHeight == -1) {
                    lastScrollHeight = scrollView.getMeasuredHeight();
                } else {
                    int nh = scrollView.getMeasuredHeight();
                    if ((lastScrollHeight - nh) > 100) {
                        int bottom = (nextButton.getTop() + nextButton.getMeasuredHeight());
                        if (bottom > nh) {
                            scrollToPosition(5, bottom - nh + 10);
                        }
                    }
                }
            }

        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });
        // A countdown starts on open in every mode. In mode 2 it was already started by the
        // request in initFromIntent, and startCountDown cancels that earlier timer.
        startCountDown(COUNTDOWN_SECONDS);
    }

    private void showLoading() {
        loadingView.startAnimation(loadingAnimation);
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingView.clearAnimation();
        loadingView.setVisibility(View.INVISIBLE);
    }

    private void submitCode() {
        // Inputs are disabled before the request, so the code cannot be resubmitted until
        // onVerifyResult runs.
        disableInputs();
        showLoading();
        // Kept in a field because navigateToPasswordSetting forwards it after a successful check.
        verificationCode = codeInput.getText().toString().trim();
        NetworkManager2.getInstance().verifyVerificationCode(phoneNumber, verificationCodeId, verificationCode, new VerifyCallback());
    }

    private void disableInputs() {
        codeInput.setEnabled(false);
        nextButton.setEnabled(false);
        descriptionText.setEnabled(false);
    }

    private void enableInputs() {
        codeInput.setEnabled(true);
        nextButton.setEnabled(true);
        descriptionText.setEnabled(true);
    }

    // 下一步 前往设置密码
    public void navigateToPasswordSetting() {
        Intent intent = new Intent();
        intent.setClass(this, PasswordSettingActivity.class);
        // If PasswordSettingActivity is already in the task, the activities above it are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TEL_NUM", phoneNumber);
        intent.putExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", mode);
        intent.putExtra("VERIFICATION_CODE_ID", verificationCodeId);
        intent.putExtra("VERIFICATION_CODE", verificationCode);
        // The mode doubles as the request code. onActivityResult ignores it and reacts only to the
        // result code.
        startActivityForResult(intent, mode);
    }

    /**
     * 获取验证码
     *
     * @param type 验证方式 0-短信验证，1-语音验证
     */
    public void requestVerificationCode(int type) {
        // The countdown restarts before any check, so it runs even when the phone number is
        // rejected. Register mode passes 1 as the second argument and modes 2 and 3 pass 2. Any
        // other mode sends no request.
        startCountDown(COUNTDOWN_SECONDS);
        AnalyticsFacade.trackResourceEvent(R.string.umeng1_get_verify_code, this);
        if (LejentUtils.isValidPhone(phoneNumber)) {
            if (mode == MODE_REGISTER) {
                NetworkManager2.getInstance().getVerificationCode(phoneNumber, 1, type, new SendCodeCallback());
            } else if (mode == 2 || mode == 3) {
                NetworkManager2.getInstance().getVerificationCode(phoneNumber, 2, type, new SendCodeCallback());
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_verification;
    }

    /**
     * 发送结果处理回调
     *
     * @param result response
     */
    public void handleSendResult(String result) {
        // A null result comes from the send error callback and shows the network-unavailable
        // message.
        if (result == null) {
            ToastUtil.show(getResources().getString(R.string.network_unavailable));
        } else if (StatusDecoder.getFirstStatus(result) == 0) {
            JSONArray arrays;
            try {
                arrays = new JSONArray(result);
                // On success, element 1 holds an object whose verification_code_id replaces the
                // stored id, so the next check matches the newly sent code.
                String verification = arrays.getString(1);
                JSONObject jsb = new JSONObject(verification);
                verificationCodeId = jsb.getString("verification_code_id");
            } catch (Exception e) {
                ToastUtil.show("数据解析错误");
                LogUtils.error(TAG, "Error: " + e);
            }
        } else {
            String sendError;
            try {
                JSONArray arrays = new JSONArray(result);
                // On failure, element 0 holds the status object. Only status 4 shows its msg text.
                // Other statuses show nothing, and parse errors are logged at debug level.
                sendError = arrays.getString(0);
                JSONObject jsb = new JSONObject(sendError);
                if (jsb.getInt("status") == 4) {
                    if (mode == MODE_REGISTER) {
                    } else if (mode == 2
                            || mode == 3) {
                    }
                    ToastUtil.showError(jsb.getString("msg"));
                }
            } catch (Exception e) {
                LogUtils.debug(TAG, "Error: " + e);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This screen finishes whatever the next screen returns, and only RESULT_OK is passed back
        // to its caller.
        if (resultCode == Activity.RESULT_OK) {// 下一界面返回成功时同样以成功结束
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            finish();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        initContentView();
        initFromIntent();
        setupViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so the observer is registered only while the screen is in the
        // foreground. A new one replaces it on each resume.
        getContentResolver().unregisterContentObserver(smsObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        smsObserver = new SmsObserver(new Handler());
        // notifyForDescendants is true, so changes anywhere under the SMS provider's URI, the
        // inbox included, reach the observer.
        getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsObserver);
    }

    /**
     * 监听短信
     *
     * @className SmsObserver
     */
    class SmsObserver extends ContentObserver {

        private Cursor cursor;

        public SmsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Without READ_SMS the change is ignored, and the code must be typed by hand.
            if (checkCallingOrSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                try {
                    // Selects unread inbox messages whose sender address starts with the LIKE
                    // prefix, newest first by _id. managedQuery ties the cursor to the activity's
                    // lifecycle.
                    cursor = managedQuery(Uri.parse("content://sms/inbox"), new String[]{"_id", "address", "read",
                            "body"}, " address LIKE ? and read=?", new String[]{"10690%", "0"}, "_id desc");
                } catch (Throwable ex) {
                    LogUtils.error(TAG, "error querying sms, " + ex);
                }
                if (cursor != null && cursor.getCount() > 0) {
                    // Only the newest matching message is read.
                    cursor.moveToFirst();
                    int nBodyIdx = cursor.getColumnIndex("body");
                    String smsBody = cursor.getString(nBodyIdx);
                    String code = extractCode(smsBody);
                    if (!TextUtils.isEmpty(code)) {
                        codeInput.setText(code);
                        // Puts the caret after the filled code; the watcher has already enabled
                        // the next button for six characters.
                        codeInput.setSelection(code.length());
                        audioText.setText("已帮你自动读写并填入验证码");
                        audioText.setEnabled(false);

                        // Marking the message read keeps it out of the unread-only query, so later
                        // inbox changes do not refill the same code. A failed update is ignored.
                        ContentValues cv = new ContentValues();
                        cv.put("read", "1");
                        try {
                            getContentResolver().update(Uri.parse("content://sms/inbox"), cv, " _id=?",
                                    new String[]{"" + cursor.getInt(0)});
                        } catch (Throwable ex) {

                        }
                    }
                }
                // 如果是Android4.0以上的版本，Cursor就不用close了
                if (Build.VERSION.SDK_INT < 14 && cursor != null) {
                    cursor.close();
                }
            }
        }

    }

    /**
     * 验证回调
     *
     * @className VerifyCallback
     */
    class VerifyCallback extends ResponseCallback<String> {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Errors post a null payload, which onVerifyResult reports as a failed verification.
            Message msg = new Message();
            msg.what = MSG_VERIFY_CODE;
            msg.obj = null;
            handler.sendMessage(msg);
        }

        @Override
        public void onResponse(String response) {
            Message msg = new Message();
            msg.what = MSG_VERIFY_CODE;
            msg.obj = response;
            handler.sendMessage(msg);
        }
    }

    /**
     * 获取验证码回调
     *
     * @className SendCodeCallback
     */
    class SendCodeCallback extends ResponseCallback<String> {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Errors post a null payload, which handleSendResult reports as network unavailable.
            Message msg = new Message();
            msg.obj = null;
            msg.what = MSG_SEND_CODE;
            handler.sendMessage(msg);
        }

        @Override
        public void onResponse(String response) {
            Message msg = new Message();
            msg.obj = response;
            msg.what = MSG_SEND_CODE;
            handler.sendMessage(msg);
        }
    }
}
