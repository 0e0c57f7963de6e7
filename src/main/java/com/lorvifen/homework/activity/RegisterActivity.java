/*
 * Collects a phone number and requests a verification code for it, or signs the user in through
 * the QQ or Weixin SDK. onCreate reads the reason extra; initContentView binds the views;
 * setupViews attaches the text watcher, click handlers, spinner and keyboard scroll listener. The
 * next button sends the number to NetworkManager2, and parseResponse reads the reply and posts a
 * message to the handler. The handler opens VerificationActivity or PasswordSettingActivity,
 * passing the same reason as request code. A RESULT_OK coming back, a successful third-party login
 * or a RefreshEvent finishes this screen.
 */
package com.lorvifen.homework.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiCallback;
import unnamed.AnalyticsFacade;
import unnamed.AppFirstRunManager;
import unnamed.AppInfo;
import unnamed.DuoMengAds;
import unnamed.LogUtils;
import unnamed.LoginApi;
import unnamed.NetworkManager2;
import unnamed.NetworkUtils;
import unnamed.PrefsHelper;
import unnamed.PullManager;
import unnamed.RefreshEvent;
import unnamed.StatusDecoder;
import unnamed.ToastUtil;

public class RegisterActivity extends BackActionBarActivity {

	private static final String TAG = "RegisterActivity";
	
	/**
	 * Values of msg.what handled by handler; parseResponse posts them.
	 */
	private static final int MSG_SHOW_VERIFICATION = 29030;
	private static final int MSG_GOTO_LOGIN = 18;
	private static final int MSG_RESERVED_17 = 17;

    /**
     * Selects the flow. It is read from the intent in initContentView and picks the code type in
     * requestVerificationCode: 1 and 4 give type 1, 2 and 3 give type 2, 5 gives type 4. It is
     * also passed on as both extra and request code to the next screen.
     */
    int reason = 1; // default to do the register;
    public EditText phoneEdit = null;
    public ScrollView scrollView = null;
    public TextView errorTips = null;
    public LinearLayout thirdPartTipsLayout = null;
    public LinearLayout thirdPartPanel = null;
    /**
     * Filled from verification_code_id in a successful reply and passed to VerificationActivity;
     * -1 until then.
     */
    public long verificationCodeId = -1;

    private String phoneNumber;
    /**
     * Read by the text watcher before each edit; while true, the input frame and clear icon are
     * reset to their normal drawables.
     */
    private boolean inputErrorShown = false;
    private LinearLayout inputArea;
    private RelativeLayout nextButton;
    private ImageView clearImage;
    private LinearLayout qqLayout;
    private LinearLayout weixinLayout;
    private ImageView loadingImage;
    private RotateAnimation loadingAnimation;
    private ImageView backImage;
    private TextView titleText;
    private TextView descriptionText;

	private Tencent tencent = null;


	/**
	 * parseResponse posts navigation here rather than starting activities inline; msg.what selects
	 * the target screen.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted when the server reports status 4 in a register flow; opens the password
			// screen with the stored phone number.
			case MSG_GOTO_LOGIN:
				gotoLoginActivity(null);

				break;
			case MSG_SHOW_VERIFICATION:
				Intent intent = new Intent();
				intent.setClass(RegisterActivity.this,
						VerificationActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("PHONE_NUM", phoneNumber);
				intent.putExtra("VERIFICATION_CODE_ID",
						verificationCodeId);
				intent.putExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", reason);
				// Using reason as request code means onActivityResult only looks at resultCode, so
				// a RESULT_OK from the next screen closes this one too.
				startActivityForResult(intent, reason);

				break;

			default:
				break;
			}
		}
	};

    /**
     * Posts the scroll to the view's queue so it runs after the layout pass that triggered it; y
     * is an absolute offset, not a delta.
     */
    private void scrollDelayed(long time, final int y) {
        scrollView.postDelayed(new Runnable() {

            @Override
            public void run() {
                scrollView.smoothScrollTo(0, y);
            }
        }, time);
    }

    /**
     * Scroll view height at the first layout, taken as the height with no keyboard; -1 means not
     * yet measured.
     */
    private int keyboardBaseHeight = -1;

    /**
     * Callbacks from tencent.login; each outcome re-enables the QQ button that the click handler
     * disabled.
     */
    class QqLoginListener implements IUiListener {

        @Override
        public void onCancel() {
            qqLayout.setEnabled(true);
        }

        @Override
        public void onComplete(Object response) {
            LogUtils.debug(TAG, "Third part login complete");
            qqLayout.setEnabled(true);
            // Only a non-empty JSON object counts as a login; an empty one just re-enables the
            // button.
            if (null != response) {
                JSONObject jsonResponse = (JSONObject) response;
                if (jsonResponse.length() != 0) {
                    initOpenIdAndToken(jsonResponse);
                    // Token and openId are read back from the Tencent instance, so they carry the
                    // new values only when initOpenIdAndToken accepted all three fields.
                    loginThirdPart(tencent.getAccessToken(), tencent.getOpenId());
                    LogUtils.debug(TAG, "loginListener");
                }

            }
        }

        @Override
        public void onError(UiError uiError) {
            LogUtils.error(TAG, "" + uiError);
            qqLayout.setEnabled(true);
        }
    }

    /**
     * Copies access_token, expires_in and openid into the Tencent instance only when all three are
     * non-empty. A missing key makes getString throw; the exception is logged and the instance is
     * left unchanged.
     */
    private void initOpenIdAndToken(JSONObject jsonObject) {

        try {

            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            LogUtils.debug(TAG, "openId： " + openId);
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
                tencent.setAccessToken(token, expires);
                tencent.setOpenId(openId);
            }
        } catch (Exception e) {
            LogUtils.error(TAG, "initOpenidAndToken", e);
        }
    }

    /**
     * Time of the last accepted tap on each button. A tap within 1000 ms of the previous accepted
     * one is ignored.
     */
    private long lastWeixinClickTime = 0;
    private long lastQqClickTime = 0;

    /**
     * A network error becomes a null response, which parseResponse reports as network unavailable.
     */
    class VerifyCodeResponseListener extends ApiCallback<String> {
        @Override
        public void onErrorResponse(VolleyError error) {
            onVerificationResponse(null);
        }

        @Override
        public void onResponse(String response) {
            onVerificationResponse(response);
        }
    }

    /**
     * GONE also removes both views from the layout, so the remaining content moves up.
     */
    private void setThirdPartyLoginVisible(boolean visible) {

            if (visible) {
                thirdPartPanel.setVisibility(View.VISIBLE);
                thirdPartTipsLayout.setVisibility(View.VISIBLE);
            } else {//no third part login
                thirdPartPanel.setVisibility(View.GONE);
                thirdPartTipsLayout.setVisibility(View.GONE);
            }
    }

    /**
     * Undoes what the click and requestVerificationCode set up: it re-enables the button and stops
     * the spinner before the reply is parsed.
     */
    private void onVerificationResponse(final String jsonString) {
        nextButton.setEnabled(true);
        loadingImage.clearAnimation();
        loadingImage.setVisibility(View.INVISIBLE);
        parseResponse(jsonString);
    }

    /**
     * getPackageInfo throws when the package is absent; that, and any other exception, counts as
     * not installed.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageInfo packageInfo;
        boolean installed = false;
        try {
            packageInfo = getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            LogUtils.error(TAG, "isPackageInstalled error: " + e);
            packageInfo = null;
        }

        if (packageInfo != null) {
            installed = true;
        }

        return installed;
    }

    private void setupButtonListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled at once so repeated taps send no second request; onVerificationResponse
                // or an invalid number re-enables it.
                nextButton.setEnabled(false);
                phoneNumber = phoneEdit.getText().toString();
                requestVerificationCode();

            }
        });

        weixinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: the first tap at t=5000 is accepted because the last time is 0. A tap
                // at 5600 returns, since 600 < 1000. A tap at 6100 is accepted.
                if (lastWeixinClickTime == 0 || System.currentTimeMillis() - lastWeixinClickTime >= 1000) {
                    lastWeixinClickTime = System.currentTimeMillis();
                } else {
                    return;
                }
                if (!isPackageInstalled("com.tencent.mm")) {
                    ToastUtil.showShortToast("未安装微信");
                } else if (!NetworkUtils.isNetworkAvailable()) {
                    ToastUtil.showShortToast("登录失败，请检查网络");
                } else {
                    weixinLayout.setEnabled(false);
                    // Asks the Weixin app for an authorization code with the snsapi_userinfo
                    // scope; the reply arrives through WXEntryActivity.
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "c02ca6137012e86c39effc";
                    LorvifenApplication.wxApi.sendReq(req);
                    // The callback re-enables the button and exchanges a non-empty code for a
                    // login on the server.
                    WXEntryActivity.setCallback(new WXEntryActivity.AuthCallback() {
                        @Override
                        public void onAuthCode(String code) {
                            weixinLayout.setEnabled(true);
                            if (!TextUtils.isEmpty(code)) {
                                loginWithWeixinCode(code);
                            }
                        }
                    });
                }
            }
        });

        qqLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (lastQqClickTime == 0 || System.currentTimeMillis() - lastQqClickTime >= 1000) {
                    lastQqClickTime = System.currentTimeMillis();
                } else {
                    return;
                }
                if (!isPackageInstalled("com.tencent.mobileqq")) {
                    ToastUtil.showShortToast("未安装QQ");
                } else if (!NetworkUtils.isNetworkAvailable()) {
                    ToastUtil.showShortToast("登录失败，请检查网络");
                } else {
                    qqLayout.setEnabled(false);
                    // A new Tencent instance is created on each accepted tap; onActivityResult
                    // forwards results to whichever instance is current.
                    tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
                    tencent.login(RegisterActivity.this, "all", new QqLoginListener());
                }
            }
        });
    }

    public void initContentView() {
        // Defaults to 1, the register flow, when the extra is absent.
        reason = getIntent().getIntExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", 1);
        inputArea = findViewById(R.id.llInputArea);
        titleText = findViewById(R.id.tvRegisterTitle);
        phoneEdit = findViewById(R.id.etRegister);
        nextButton = findViewById(R.id.rlRegisterNextProcess);
        descriptionText = findViewById(R.id.tvRegisterDescription);
        scrollView = findViewById(R.id.scRegister);
        errorTips = findViewById(R.id.tvRegisterErrorTips);
        clearImage = findViewById(R.id.ivRegisterClear);
        loadingImage = findViewById(R.id.ivRegisterLoading);
        backImage = findViewById(R.id.ivRegisterBack);
        qqLayout = findViewById(R.id.llQQ);
        weixinLayout = findViewById(R.id.llWeixin);
        thirdPartTipsLayout = findViewById(R.id.thirdpartTips);
        thirdPartPanel = findViewById(R.id.thirdPartPannel);
        // Starts disabled; the text watcher enables it once the text passes
        // LejentUtils.isValidPhone.
        nextButton.setEnabled(false);
        setStatusBarHoldView(findViewById(R.id.statusbar_register));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

	/**
	 * Sends the QQ token and openId to the server; either listener dismisses the progress dialog
	 * shown here.
	 */
	public void loginThirdPart(String token, String openId) {
        showProgress("登录中");
        LoginApi.getInstance().loginByQq(token, openId, new LoginResponseListener(), new LoginErrorListener());
	}

    /**
     * Shared by QQ and Weixin login. Element 0 of the reply array is shown as a toast through
     * StatusDecoder. A first status of 0 saves the user, restarts app services, posts a
     * RefreshEvent and closes the screen with RESULT_OK.
     */
    class LoginResponseListener implements Response.Listener<String> {

        @Override
        public void onResponse(String response) {
            dismissProgress();
            String message = "";
            try {
                message = new JSONArray(response).getString(0);
            } catch (Exception e) {
                ToastUtil.showShortToast("登录失败");
            }
            ToastUtil.showShortToast(StatusDecoder.getMessage(message));
            if (StatusDecoder.getFirstStatus(response) == 0) {
                LorvifenApplication.getInstance().saveLoginUser(response, "", "third_part_login");
                LorvifenApplication.getInstance().onLoginSuccess();
                AppInfo.resetDatabase(RegisterActivity.this);
                PullManager.getInstance().startPull();
                AppFirstRunManager.getInstance().stop();
                DuoMengAds.initAds(RegisterActivity.this);
                EventBus.getDefault().post(new RefreshEvent());
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Only hides the progress dialog; a failed request shows no message.
     */
    class LoginErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            dismissProgress();
        }
    }

    public void loginWithWeixinCode(String code) {
        showProgress("登录中");
        LoginApi.getInstance().loginByWeixin(code, new LoginResponseListener(), new LoginErrorListener());

    }

	public void setupViews() {
		phoneEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (inputErrorShown) {
					inputArea.setBackgroundResource(R.drawable.shape_register_edit_bg);
					clearImage.setImageResource(R.drawable.register_num_clear);
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				int length = s.length();
				if (length > 0) {
					clearImage.setVisibility(View.VISIBLE);
				} else {
					clearImage.setVisibility(View.INVISIBLE);
				}
	            // Same check that requestVerificationCode applies, so the button is enabled only
	            // for numbers that will be sent.
	            if (LejentUtils.isValidPhone(s.toString())) {
	                nextButton.setEnabled(true);
	                descriptionText.setEnabled(true);
	            } else {
	                nextButton.setEnabled(false);
	                descriptionText.setEnabled(false);
	            }
			}
		});
		phoneEdit.requestFocus();

        backImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        clearImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                phoneEdit.setText("");
            }
        });

        setupButtonListeners();
        // Spins the loading image about its own centre; requestVerificationCode starts it and
        // onVerificationResponse clears it.
        loadingAnimation = new RotateAnimation(
                0, 359,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setDuration(500);
        // A count of -1 repeats without end; one full turn takes 500 ms.
        loadingAnimation.setRepeatCount(-1);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The first layout fixes the baseline; each later layout is compared against it.
                if (keyboardBaseHeight == -1) {
                    keyboardBaseHeight = scrollView.getMeasuredHeight();
                } else {
                    int measureHeight = scrollView.getMeasuredHeight();
                    // A drop of more than 100 px from the baseline is taken as the soft keyboard
                    // being open.
                    if (keyboardBaseHeight - measureHeight > 100) {
                        // Keyboard is show
                        int maxHeight = nextButton.getTop() + nextButton.getMeasuredHeight();
                        if (maxHeight > measureHeight) {
                            // Example: a button bottom at 900 and a visible height of 700 give a
                            // scroll to 210, which leaves 10 px below the button.
                            int scrollY = maxHeight - measureHeight + 10;
                            scrollDelayed(5, scrollY);
                        }
                    }
                }
            }
        });
	}

    /**
     * The reply is a JSON array. Element 0 holds the status object, and on success element 1 holds
     * verification_code_id.
     */
    public void parseResponse(String response) {
        LogUtils.info(TAG, " parseResponseString " + response);

        if (response == null) {
            ToastUtil.showToast(getResources().getString(R.string.network_unavailable));
            return;
        }

        int status = StatusDecoder.getFirstStatus(response);
        if (status == 0) {
            // A register flow that was switched to 4 returns to 1 once a code is issued.
            if (reason == 4) {
                reason = 1;
            }
            try {
                String json = new JSONArray(response).getString(1);
                JSONObject jsonObject = new JSONObject(json);
                verificationCodeId = jsonObject.getLong("verification_code_id");
                handler.sendEmptyMessage(MSG_SHOW_VERIFICATION);

            } catch (Exception e) {
                ToastUtil.showToast("数据解析错误");
                LogUtils.error(TAG, "Error: " + e);
            }

        } else {
            try {
                String json = new JSONArray(response).getString(0);
                JSONObject jsonObject = new JSONObject(json);
                // With status 4, a register reason (1 or 4) becomes 4 and opens the password
                // screen, while reason 2 or 3 shows the server message instead. Any other reason
                // does nothing here.
                if (jsonObject.getInt("status") == 4) {

                    if (reason == 1 || reason == 4) {
                        reason = 4;
                        handler.sendEmptyMessage(MSG_GOTO_LOGIN);

                    } else if (reason == 2 || reason == 3) {
                        errorTips.setText(jsonObject.getString("msg"));
                        errorTips.setVisibility(View.VISIBLE);

                    }
                }
                // Status 31 shows the server message whatever the reason.
                if (jsonObject.getInt("status") == 31) {
                    errorTips.setText(jsonObject.getString("msg"));
                    errorTips.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
				// Parse errors here are only logged; the user sees no message.
				LogUtils.debug(TAG, "Error: " + e);
            }

        }

    }

    /**
     * The View parameter lets this serve as a click handler; the handler passes null.
     */
    public void gotoLoginActivity(View view) {
        Intent toLoginIntent = new Intent();
        toLoginIntent.setClass(RegisterActivity.this,
                PasswordSettingActivity.class);
        toLoginIntent.putExtra("TEL_NUM", phoneNumber);
        toLoginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        toLoginIntent.putExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", reason);
        RegisterActivity.this.startActivityForResult(toLoginIntent, reason);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded first so the QQ SDK can deliver its login result to QqLoginListener.
        if (tencent != null) {
            tencent.onActivityResult(requestCode, resultCode, data);
        }
        // A RESULT_OK from any child screen or SDK result is passed up, and this screen closes.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContentView();
        // The phone number is prefilled before setupViews adds the text watcher, so this
        // prefill does not enable the next button.
        if (this.getIntent().hasExtra("TEL_NUM")) {
            phoneEdit.setText(this.getIntent().getStringExtra("TEL_NUM"));
        }
        hideActionBar();
        setupViews();
        // Reasons 3 and 5 change the title and hide third-party login; other reasons keep the
        // layout defaults.
        if (reason == 3) {
            titleText.setText("重置密码");
            setThirdPartyLoginVisible(false);
        } else if (reason == 5) {
            titleText.setText("绑定手机号");
            setThirdPartyLoginVisible(false);
        }
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onEvent(RefreshEvent event) {
		super.onEvent(event);
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// Re-enables both third-party buttons on return, because their click handlers disable them
		// until a callback runs.
		super.onResume();
		weixinLayout.setEnabled(true);
        qqLayout.setEnabled(true);
	}

    /**
     * Picks the code type from reason and sends the request; the reply reaches parseResponse
     * through VerifyCodeResponseListener.
     */
    public void requestVerificationCode() {
        AnalyticsFacade.trackResourceEvent(R.string.umeng1_get_verify_code, this);
        PrefsHelper.getInstance().getFirstString("INSTALL_ID", null);
        LogUtils.debug(TAG, "phone number " + phoneNumber + " reason " + reason);
        if (LejentUtils.isValidPhone(phoneNumber)) {

            loadingImage.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadingAnimation);

            // type stays 0 for any other reason, and then no request is sent.
            int type = 0;
            if (reason == 1 || reason == 4) {
                type = 1;
            } else if (reason == 2 || reason == 3) {
                type = 2;
            } else if (reason == 5) {
                type = 4;
            }

            if (type != 0) {
                NetworkManager2.getInstance().getVerificationCode(phoneNumber, type, 0, new VerifyCodeResponseListener());
            }

        } else {
            ToastUtil.showShortToast("请输入正确的手机号");
            // For an invalid number, the button that the click handler disabled is re-enabled so
            // the user can retry.
            nextButton.setEnabled(true);
        }
    }

}
