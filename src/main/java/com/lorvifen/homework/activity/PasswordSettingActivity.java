/*
 * Collects a password after phone verification and sends it to the server; fromType, read from the
 * launching intent, picks the flow: 4 logs in directly, 1 registers then logs in, 2 and 3 reset
 * the password then log in, and 5 binds the phone through the reset call and closes. Network
 * callbacks store their outcome in shared fields (registerResult, loginResponse) and post a
 * message code. The handler reads those fields on the main thread and chooses the next step. A
 * successful login saves the user, resets local data and starts background pulls. initData must
 * run before initView, because the view setup branches on fromType.
 */
package com.lorvifen.homework.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;

import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;

import unnamed.ApiCallback;
import unnamed.AppFirstRunManager;
import unnamed.AppInfo;
import unnamed.AnalyticsFacade;
import unnamed.DuoMengAds;
import unnamed.LocalDatabase;
import unnamed.LogUtil;
import unnamed.LoginApi;
import unnamed.NetworkManager2;
import unnamed.PrefsHelper;
import unnamed.PullManager;
import unnamed.RedPointManager;
import unnamed.RefreshEvent;
import unnamed.StatusDecoder;
import unnamed.ToastUtil;

public class PasswordSettingActivity extends BackActionBarActivity {
    /**
     * Message codes for the handler: the register result, the login result, and the reset or bind
     * result. Their values only need to differ from one another so the switch can tell them apart.
     */
    private static final int REGISTER_FINISH = 29047;
    private static final int REGISTER_AND_LOGIN_FINISH = 29048;
    private static final int RESET_PASS_FINISH = 464776;
    /**
     * 密码设置
     */
    public EditText etPassword = null;
    /**
     * 错误信息
     */
    private TextView tvErrorMessage = null;
    /**
     * Scrolled by the layout listener so the submit area stays visible when the soft keyboard
     * shrinks the window.
     */
    public ScrollView scrollView = null;
    /**
     * 上一个表界面传来的电话号码
     */
    public String telephone = null;
    /**
     * 注册返回值
     */
    public int registerResult = -1;
    /**
     * 注册登录返回值
     */
    public String loginResponse = null;
    /**
     * 加密后的密码
     */
    public String encryptedPassword = null;
    /**
     * Values handled here are 1 register, 2 and 3 reset, 4 login and 5 bind phone; any other value
     * is logged as an error on submit.
     */
    private int fromType = -1; // 表明这个Activity是走注册流程 或者是 忘记密码流程

    private String verificationCodeId; // 验证码的id
    private String verificationCode;// 验证码
    private CheckBox cbPasswordState; // 管理密码可见不可见
    private TextView tvForgotPassword; // 忘记密码的锚点
    private RelativeLayout rlPasswordSetting; // 提交，完成点的点击区域
    private TextView tvDescription;
    private String password;
    private TextView tvTitle;
    private TextView tvPasswordTips;
    private ImageView ivBack;

    public void initData() {
        Intent s = getIntent();
        this.telephone = s.getStringExtra("TEL_NUM");
        // A missing extra defaults to 1, so the screen falls back to the registration flow.
        this.fromType = s.getIntExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", 1);
        this.verificationCodeId = s.getStringExtra("VERIFICATION_CODE_ID");
        this.verificationCode = s.getStringExtra("VERIFICATION_CODE");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_password;
    }

    public void initView() {
        this.tvTitle = (TextView) findViewById(R.id.tvPasswordTitle);
        this.etPassword = (EditText) findViewById(R.id.etPasswordSet);
        this.cbPasswordState = (CheckBox) findViewById(R.id.cbPasswordState);
        this.tvForgotPassword = (TextView) findViewById(R.id.tvForgotPassword);
        this.rlPasswordSetting = (RelativeLayout) findViewById(R.id.rlPasswordSetting);
        this.tvDescription = (TextView) findViewById(R.id.tvDescription);
        this.scrollView = (ScrollView) findViewById(R.id.scPasswordSet);
        this.tvErrorMessage = (TextView) findViewById(R.id.tvPasswordErrorMessage);
        this.tvPasswordTips = (TextView) findViewById(R.id.tvPasswordTips);
        this.ivBack = (ImageView) findViewById(R.id.ivPasswordBack);
        tvErrorMessage.setText("");
        // Starts disabled; only the text watcher enables it, once the input is long enough for the
        // current mode.
        rlPasswordSetting.setEnabled(false);
        setStatusBarHoldView(findViewById(R.id.statusbar_password));
        // Only login mode shows the forgot-password link, hides the tips and relabels the button;
        // other modes change just the title, and an unknown mode keeps the layout's title.
        if (this.fromType == 4) {
            tvTitle.setText("登录");
            tvForgotPassword.setVisibility(View.VISIBLE);
            tvPasswordTips.setVisibility(View.GONE);
            tvDescription.setText("登录");
        } else if (this.fromType == 1) {
            tvTitle.setText("注册");
        } else if (this.fromType == 2 || this.fromType == 3) {
            tvTitle.setText("重置密码");
        } else if (this.fromType == 5) {
            tvTitle.setText("绑定手机号");
        }
        this.cbPasswordState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1) {
                    PasswordSettingActivity.this.etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    PasswordSettingActivity.this.etPassword
                            .setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Moves the cursor back to the end of the text after the transformation method is
                // swapped.
                PasswordSettingActivity.this.etPassword.setSelection(PasswordSettingActivity.this.etPassword.getText().length());
            }
        });
        this.etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Login accepts any non-empty input, while setting a new password needs at least 6
                // characters: "abc12" keeps the button disabled and "abc123" enables it.
                if (PasswordSettingActivity.this.fromType == 4) {
                    if (s.length() > 0) {
                        PasswordSettingActivity.this.rlPasswordSetting.setEnabled(true);
                        tvDescription.setEnabled(true);
                    } else {
                        PasswordSettingActivity.this.rlPasswordSetting.setEnabled(false);
                        tvDescription.setEnabled(false);
                    }
                } else {
                    if (s.length() >= 6) {
                        PasswordSettingActivity.this.rlPasswordSetting.setEnabled(true);
                        PasswordSettingActivity.this.tvDescription.setEnabled(true);
                    } else {
                        PasswordSettingActivity.this.rlPasswordSetting.setEnabled(false);
                        tvDescription.setEnabled(false);
                    }
                }
            }
        });
        this.rlPasswordSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The value is trimmed, but the watcher counted the raw length, so six spaces
                // enable the button and then fail here with "please enter password".
                password = PasswordSettingActivity.this.etPassword.getText().toString().trim();
                if (TextUtils.isEmpty(password)) {
                    PasswordSettingActivity.this.tvErrorMessage.setText("请输入密码");
                } else {
                    // Disabled to block repeat submissions while a request is in flight; each
                    // failure branch in the handler turns it back on.
                    rlPasswordSetting.setEnabled(false);
                    if (fromType == 4) {
                        login();
                    } else {
                        registerAccount(arg0);
                    }

                }
            }
        });
        this.etPassword.requestFocus();
        // The keyboard is requested 500 ms after focus instead of straight away.
        this.etPassword.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(etPassword, 0);
            }
        }, 500);

        this.tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(PasswordSettingActivity.this, VerificationActivity.class);
                // With CLEAR_TOP, if VerificationActivity is already in the task, the activities
                // above it, including this one, are removed. Mode 2 sends it into the reset flow.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("PHONE_NUM", telephone);
                intent.putExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", 2);
                startActivity(intent);
            }
        });

        this.ivBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();

            }
        });

        // 软键盘弹出导致布局变矮时，滚动使提交区域可见
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The first layout pass records the full height. A later shrink of more than 100
                // px counts as the keyboard opening.
                if (initialHeight == -1) {
                    initialHeight = scrollView.getMeasuredHeight();
                } else {
                    int layoutHeight = scrollView.getMeasuredHeight();
                    if (initialHeight - layoutHeight > 100) {
                        // Gives how far the bottom of the submit area sits below the visible
                        // height. For example, top 900 and height 120 with an 800 px view give
                        // 220, and the view scrolls to 230.
                        final int theOverFlowLevel = rlPasswordSetting.getTop() + rlPasswordSetting.getMeasuredHeight() - layoutHeight;

                        // The added and subtracted layoutHeight cancel out, so this only checks
                        // that the overflow is positive.
                        if (theOverFlowLevel + layoutHeight - layoutHeight > 0) {
                            scrollToDelayed(5, theOverFlowLevel + 10);
                        }
                    }
                }
            }
        });

    }

    private void scrollToDelayed(long delayMillis, final int heightLevel) {
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, heightLevel);
            }
        }, delayMillis);
    }

    /**
     * -1 means no layout pass has run yet; the first pass replaces it with the measured height.
     */
    private int initialHeight = -1;

    /**
     * Created on the main thread with no looper argument, so messages from the network callbacks
     * are handled on that thread, where views can be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case PasswordSettingActivity.REGISTER_AND_LOGIN_FINISH:
                    PasswordSettingActivity.this.dismissProgress();
                    try {
                        // The first element is the status string. After an error, loginResponse is
                        // null, so parsing fails and the catch block re-enables the button.
                        JSONArray ja = new JSONArray(loginResponse);
                        String status = ja.getString(0);
                        // A decoded status of 0 means success; any other value shows the server's
                        // decoded message.
                        if (StatusDecoder.getStatus(status) == 0) {
                            if (loginResponse != null && loginResponse.length() > 0) {
                                if (fromType == 1) {
                                    ToastUtil.showSuccess(getResources().getString(R.string.login_register_success));
                                } else if (fromType == 2 || fromType == 3) {
                                    ToastUtil.showSuccess(getResources().getString(R.string.login_reset_password_success));
                                } else if (fromType == 4) {
                                    ToastUtil.showSuccess(getResources().getString(R.string.login_login_success));
                                }
                                // Saves the raw login reply together with the encrypted password
                                // kept from login().
                                LorvifenApplication
                                        .getInstance()
                                        .saveLoginUser(
                                                loginResponse,
                                                encryptedPassword,
                                                "aishangxue");
                                LorvifenApplication.getInstance().onLoginSuccess();
                                AppInfo.resetDatabase(PasswordSettingActivity.this);
                                // This runs after the database reset. The is_first_log_pull flag
                                // is set to true when this user's video store already holds data.
                                boolean isEmptyDB = LocalDatabase
                                        .open(getApplicationContext(), "video_storage",
                                                UserInfo.getInstance().userID).isEmpty();
                                PrefsHelper.getInstance().putFirstBoolean("is_first_log_pull",
                                        !isEmptyDB).commit();
                                //是否有未读消息
                                if (PrefsHelper.getInstance().getFirstBoolean(UserInfo.getInstance().userID + "_receive_message", false)) {
                                    RedPointManager.getInstance().getRedPoint("LITTLE_POINT_MESSAGE").setVisible(false);
                                }
                                PrefsHelper.getInstance().putFirstBoolean(UserInfo.getInstance().userID + "_receive_message", false).commit();
                                PullManager.getInstance().startPull();
                                AppFirstRunManager.getInstance().stop();

                                EventBus.getDefault().post(new RefreshEvent());
                                DuoMengAds.init(PasswordSettingActivity.this);
                                // After registration the screen stays open, because
                                // onRegisterComplete does nothing. Every other mode returns
                                // RESULT_OK and closes.
                                if (fromType == 1) {
                                    onRegisterComplete();
                                } else {
                                    finishWithResult();
                                }

                            } else {
                                rlPasswordSetting.setEnabled(true);
                            }

                        } else {
                            ToastUtil.show(StatusDecoder.getMessage(status));
                            rlPasswordSetting.setEnabled(true);
                        }
                    } catch (Exception e1) {
                        LogUtil.e("PasswordSettingActivity", "Error " + e1);
                        rlPasswordSetting.setEnabled(true);
                    }
                    break;
                case PasswordSettingActivity.REGISTER_FINISH:
                    // On success the progress dialog stays up, and login() reuses the same
                    // password, so the next message is the login result. A failure, from the
                    // network (1001) or the server, ends here.
                    if (registerResult == 0) {
                        login(); // 登录
                    } else {
                        dismissProgress();
                        rlPasswordSetting.setEnabled(true);
                        ToastUtil.show("设置失败,请检查网络");
                    }
                    break;
                case PasswordSettingActivity.RESET_PASS_FINISH:
                    if (registerResult == 0) {
                        // Binding the phone skips login: it updates the stored telephone and
                        // closes with RESULT_OK.
                        if (fromType == 5) {
                            UserInfo.getInstance().setTelephone(telephone);
                            finishWithResult();
                        } else {
                            login();
                        }

                    } else {
                        dismissProgress();
                        rlPasswordSetting.setEnabled(true);
                        ToastUtil.show("设置失败,请检测网络");
                    }
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result from a child screen closes this one with OK too, so success reaches the
        // screen that opened it.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            this.finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: initView reads fromType and the other extras set by initData.
        super.onCreate(savedInstanceState);
        hideActionBar();
        initData(); // 初始化操作
        initView(); // 初始化界面
    }

    /**
     * Carries the message code to send, so one callback class serves both register and reset. It
     * writes registerResult before sending, and the handler reads that value.
     */
    class ResultCallback extends ApiCallback<String> {

        private int resultWhat = 0;

        public ResultCallback(int resultWhat) {
            this.resultWhat = resultWhat;
        }

        @Override
        public void onErrorResponse(VolleyError e) {
            LogUtil.e("PasswordSettingActivity", "Error: " + e);
            // 1001 is only a nonzero marker, so the handler takes its failure branch.
            PasswordSettingActivity.this.registerResult = 1001;
            handler.sendEmptyMessage(this.resultWhat);
        }

        @Override
        public void onResponse(String response) {
            // The decoded first status of the reply; 0 sends the handler down the success path.
            PasswordSettingActivity.this.registerResult = StatusDecoder.getFirstStatus(response);
            handler.sendEmptyMessage(this.resultWhat);
        }

    }

    /**
     * 注册信息,向服务器提交
     */
    public void registerAccount(View v) {
        // Registration sends only the phone and the encrypted password. Reset and bind also send
        // the verification id and code from the intent and the stored install ID.
        showProgress("正在设置..");
        String registerID = null;
        if (fromType == 1) {
            encryptedPassword = LejentUtils.encryptPassword(password);
            NetworkManager2.getInstance().doRegister(telephone, encryptedPassword,
                    new ResultCallback(PasswordSettingActivity.REGISTER_FINISH));
        } else if ((fromType == 2) || (fromType == 3) || (fromType == 5)) {
            // The install ID comes from preferences and is null when none has been stored; that
            // null goes into the parameter map as is.
            registerID = PrefsHelper.getInstance().getFirstString("INSTALL_ID", null);

            encryptedPassword = LejentUtils.encryptPassword(password);
            Map<String, String> params = new HashMap<String, String>();
            String resetType = "1";
            // reset_type is "2" for binding a phone and "1" for both reset modes.
            if (fromType == 5) {
                resetType = "2";
            } else {
                resetType = "1";
            }
            params.put("telephone_num", telephone);
            params.put("new_password", encryptedPassword);
            params.put("verification_code_id", verificationCodeId);
            params.put("verification_code", verificationCode);
            params.put("install_id", registerID);
            params.put("reset_type", resetType);
            NetworkManager2.getInstance().resetPassword(params,
                    new ResultCallback(RESET_PASS_FINISH));
        } else {
            // An unexpected mode sends no request; the event is tracked and the button re-enabled
            // so the screen stays usable.
            AnalyticsFacade.trackEvent("In an exception state. fromType " + fromType, this);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rlPasswordSetting.setEnabled(true);
                }
            });
        }
    }

    /**
     * 返回成功结果并关闭界面
     */
    public void finishWithResult() {
        // The caller receives RESULT_OK, which is the same signal onActivityResult passes up from
        // child screens.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 完成后停留在当前界面
     */
    public void onRegisterComplete() {

    }

    /**
     * 登录
     */
    public void login() {
        // The password is encrypted again, and encryptedPassword is overwritten with the value the
        // handler later saves.
        encryptedPassword = LejentUtils.encryptPassword(password);
        LoginApi.getInstance().loginByPassword(telephone, encryptedPassword,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Success and error both send the same code, so the handler tells them
                        // apart only by loginResponse, which is null on error.
                        loginResponse = response;
                        handler.sendEmptyMessage(REGISTER_AND_LOGIN_FINISH);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.e("PasswordSettingActivity", "Error " + error);
                        loginResponse = null;
                        handler.sendEmptyMessage(REGISTER_AND_LOGIN_FINISH);
                    }

                });
    }

}
