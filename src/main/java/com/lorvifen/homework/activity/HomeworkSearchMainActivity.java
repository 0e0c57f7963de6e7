/*
 * Lets the user type a book bar code of at least 13 characters, checks it locally, and opens
 * HomeworkSearchResultActivity with it; it also links to history, manual search and a help page.
 * onCreate looks up views, restores the last searched code from preferences, attaches listeners,
 * sends a startup statistics request, may run an update check, and starts LejentService when it is
 * not running. A TextWatcher enables the search button only when isValidBarCode accepts the text,
 * and the click handler saves that text under the same preference key that initContentView reads.
 * A global layout listener resizes two placeholder views as the soft keyboard appears or hides.
 */
package com.lorvifen.homework.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindString;
import butterknife.BindView;

import com.baidu.aiupdatesdk.AIUpdateSDK;
import com.baidu.aiupdatesdk.CheckUpdateCallback;
import com.baidu.aiupdatesdk.UpdateInfo;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.service.LejentService;
import com.lorvifen.homework.utils.LejentUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Pattern;

import unnamed.AnalyticsFacade;
import unnamed.AppInfo;
import unnamed.FormRequest;
import unnamed.LogUtil;
import unnamed.NetworkManager;
import unnamed.PrefsHelper;
import unnamed.UpdateManager;

public class HomeworkSearchMainActivity extends BackActionBarActivity {

    private static final String TAG = "HomeworkSearchMainActivity";
    /**
     * 输入框
     */
    private EditText barCodeEdit;
    /**
     * 确认按钮
     */
    private Button searchButton;
    /**
     * 手动搜索
     */
    private TextView manualSearchView;
    /**
     * 返回按钮
     */
    private TextView backView;
    /**
     * 历史按钮
     */
    private ImageView historyView;
    /**
     * 使用帮助
     */
    private TextView useHelpView;
    /**
     * 获取缓存条形码
     */
    private String savedCode;

    /**
     * Root of the inflated layout; setupKeyboardListener sets it, and both the layout listener and
     * getVisibleFrameBottom read it.
     */
    private View rootView;
    /**
     * Layout params of tvHolder and tvHolder2, kept so the keyboard listener can change their
     * heights in place and then call requestLayout.
     */
    private LinearLayout.LayoutParams holderParams;
    private LinearLayout.LayoutParams holderParams2;
    /**
     * Bottom of the visible window frame at the last layout pass; it starts at 0, so the first
     * pass always sets the placeholder heights.
     */
    private int lastVisibleBottom;

    /**
     * Only set when onCreate starts the service itself; it stays null when the service was already
     * running.
     */
    private Intent serviceIntent;

    @BindView(R.id.tv_holder)
    TextView tvHolder;
    @BindView(R.id.tv_holder_2)
    TextView tvHolder2;
    @BindView(R.id.tv_code_tips)
    TextView tvCodeTips;
    @BindString(R.string.homework_share_title)
    String shareTitle;
    @BindString(R.string.homework_share_content)
    String shareContent;

    /**
     * Created in onCreate and updated on every onResume; onCreate always runs before onResume, so
     * it is not null there.
     */
    private UpdateManager resumeTracker;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_homework_search_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();

        // Views must be looked up before setupListeners attaches listeners to them, or those calls
        // would dereference null fields.
        initContentView();
        setupListeners();
        setStatusBarHoldView(findViewById(R.id.statusbar_standard_header));
        LorvifenApplication.getDeviceInfo(this);
        // The update check runs only for this one channel id, and its callback ignores the
        // returned info.
        String channelId = AppInfo.getChannelId();
        if (TextUtils.equals(channelId, "cn_lorvifen_baidu")) {
            AIUpdateSDK.updateCheck(this, new CheckUpdateCallback() {
                @Override
                public void onCheckUpdateCallback(UpdateInfo info) {
                }
            });
        }
        // No listener is set on this statistics request, so its result is not handled here.
        sendActionStat("homework_today_i_am_live");
        resumeTracker = new UpdateManager(this);

        // Needs tvHolder and tvHolder2 to be non-null, since it reads their layout params.
        setupKeyboardListener();
        // Starts LejentService only from this branch; when isServiceRunning reports it running,
        // only a log line is written.
        if (!isServiceRunning(LejentService.class)) {
            LogUtil.d("DoNotEvil", "service is not running.");
            serviceIntent = new Intent(this, LejentService.class);
            startService(serviceIntent);
        } else {
            LogUtil.d("DoNotEvil", "service is running.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeTracker.update();
    }

    private void initContentView() {
        barCodeEdit = (EditText) findViewById(R.id.et_bar_code);
        searchButton = (Button) findViewById(R.id.bt_search);
        manualSearchView = (TextView) findViewById(R.id.tv_manual_search);
        backView = (TextView) findViewById(R.id.tv_homework_back);
        historyView = (ImageView) findViewById(R.id.iv_homework_history);
        useHelpView = (TextView) findViewById(R.id.tv_use_help);

        // The resource string is passed through Html.fromHtml so any markup in it is rendered.
        manualSearchView.setText(Html.fromHtml(getResources().getString(R.string.homework_manual_search)));
        // Reads the code saved by the search button's click handler under the same key; the
        // default is an empty string when nothing has been saved.
        savedCode = PrefsHelper.getInstance().getFirstString("per_search_code", "");

        // The length check comes first because isValidBarCode reads indexes 0 to 12. The button is
        // enabled by hand because the text watcher is attached later in setupListeners and does
        // not see this setText.
        if (!TextUtils.isEmpty(savedCode) && savedCode.length() >= 13 && isValidBarCode(savedCode)) {
            searchButton.setEnabled(true);
            barCodeEdit.setText(savedCode);
        }
    }

    private void setupListeners() {
        barCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() >= 13) {
                    if (isValidBarCode(s.toString())) {
                        tvCodeTips.setText("");
                        searchButton.setEnabled(true);
                    } else {
                        tvCodeTips.setText(Html.fromHtml(getResources().getString(R.string.homework_error_code)));
                        searchButton.setEnabled(false);
                    }
                } else if (s.length() >= 4) {
                    // Shows a tip when the first four characters are not 9787. Search stays
                    // disabled until the code is complete.
                    searchButton.setEnabled(false);
                    // Pattern.matches must match the whole four-character prefix, so this is an
                    // exact comparison with 9787.
                    if (!Pattern.matches("^9787", s.toString().substring(0, 4))) {
                        tvCodeTips.setText(Html.fromHtml(getResources().getString(R.string.homework_code_tips)));
                    }
                } else {
                    tvCodeTips.setText("");
                    searchButton.setEnabled(false);
                }
            }
        });

        barCodeEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch clears the hint and shows the tip line; returning false lets the
                // EditText still handle the touch, so focus and the cursor keep working.
                barCodeEdit.setHint("");
                tvCodeTips.setVisibility(View.VISIBLE);
                return false;
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsFacade.trackEvent("number_search_click", null);
                MobclickAgent.onEvent(HomeworkSearchMainActivity.this, "code_search_click");
                // The code is saved with a synchronous commit before the result screen starts, so
                // the next onCreate can restore it.
                savedCode = LejentUtils.getInputText(barCodeEdit);
                PrefsHelper.getInstance().putFirstString("per_search_code", savedCode).commit();
                Intent intent = new Intent(HomeworkSearchMainActivity.this, HomeworkSearchResultActivity.class);
                // The extras bar_code and search_type match the keys HomeworkSearchResultActivity
                // reads; search_type 1 there selects the bar code request.
                intent.putExtra("bar_code", savedCode);
                intent.putExtra("search_type", 1);
                intent.putExtra(HomeworkSearchResultActivity.ACTIVITY_TYPE, HomeworkSearchResultActivity.TYPE_SEARCH);
                startActivity(intent);
            }
        });

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        historyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the result screen in history mode, which loads from the local database and
                // sends no search request.
                AnalyticsFacade.trackEvent("history_click", HomeworkSearchMainActivity.this);
                startActivity(new Intent(HomeworkSearchMainActivity.this, HomeworkSearchResultActivity.class)
                        .putExtra(HomeworkSearchResultActivity.ACTIVITY_TYPE, HomeworkSearchResultActivity.TYPE_HISTORY));
            }
        });

        manualSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsFacade.trackEvent("try_manual_search_click", null);
                startActivity(new Intent(HomeworkSearchMainActivity.this, HomeworkManualSearchActivity.class));
            }
        });

        useHelpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeworkSearchMainActivity.this, BrowserNewActivity.class);
                // The help page and its share link are both built from LejentUtils.SERVER_URL; the
                // share title and content are the strings bound from resources.
                intent.putExtra("TARGET_URL", LejentUtils.SERVER_URL + "/homework/guide/");
                intent.putExtra("SHARE_TITLE", shareTitle);
                intent.putExtra("SHARE_CONTENT", shareContent);
                intent.putExtra("SHARE_TARGET_URL", LejentUtils.SERVER_URL + "/homework/guide/share/");
                intent.putExtra("SHARE_ABLE", true);
                startActivity(intent);
            }
        });
    }

    /**
     * 条形码校验
     */
    private boolean isValidBarCode(String s) {
        // Requires s to start with 9787, be all digits and have at least 13 characters, since
        // chars[12] is read; callers check the length first. Digits 0 to 11 are weighted 1,3,1,3
        // and summed, and the 13th digit must equal 10 minus the sum mod 10, or 0 when the sum is
        // a multiple of 10. For 9787111111115 the sum is 75, so the check digit must be 5 and it
        // passes. Characters past the thirteenth are not checked.
        boolean flag = false;
        // Pattern.matches needs a full match, so every character is a digit and getNumericValue
        // below returns 0 to 9.
        if (Pattern.matches("^9787\\d+", s)) {
            int sum = 0;
            char[] chars = s.toCharArray();
            for (int i = 0; i < 12; i++) {
                int number = Character.getNumericValue(chars[i]);
                if (i % 2 == 0) {
                    sum += number;
                } else {
                    sum += 3 * number;
                }
            }
            int lastNumber = Character.getNumericValue(chars[12]);
            if (sum % 10 == 0) {
                flag = (lastNumber == 0);
            } else {
                flag = (lastNumber == 10 - sum % 10);
            }
        }
        return flag;
    }

    private void sendActionStat(String action) {
        // Builds a form request to the statistics endpoint with the common params plus the action
        // name, and queues it on the shared NetworkManager.
        FormRequest req = new FormRequest.Builder()
                .setUrl(LejentUtils.BASE_URL + "/statistic/action/")
                .addCommonParams()
                .addParam("action", action)
                .build();
        NetworkManager.getInstance().addToRequestQueue(req);
    }

    /**
     * Held in a field so the OK button listener can check and dismiss it; each call to
     * showBarCodeTipsDialog replaces it with a new dialog.
     */
    private Dialog tipsDialog;

    private void showBarCodeTipsDialog() {
        tipsDialog = new Dialog(this, R.style.CustomDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_bar_code_tips, null);
        tipsDialog.setContentView(view);
        // Touches outside the dialog do not close it, so the OK button is the on-screen way to
        // close it.
        tipsDialog.setCanceledOnTouchOutside(false);

        Button okButton = (Button) view.findViewById(R.id.bt_bar_code_tips);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tipsDialog != null && tipsDialog.isShowing()) {
                    tipsDialog.dismiss();
                }
            }
        });

        tipsDialog.show();
    }

    private void setupKeyboardListener() {
        // The first child of the content frame is the root of the inflated layout.
        rootView = ((FrameLayout) findViewById(android.R.id.content)).getChildAt(0);
        holderParams = (LinearLayout.LayoutParams) tvHolder.getLayoutParams();
        holderParams2 = (LinearLayout.LayoutParams) tvHolder2.getLayoutParams();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                int visibleBottom = getVisibleFrameBottom();
                // Only acts when the visible bottom changed; requestLayout below causes another
                // global layout pass, and this guard stops that pass from resizing again.
                if (visibleBottom != lastVisibleBottom) {
                    int rootHeight = rootView.getRootView().getHeight();
                    // The gap between the whole window height and the visible bottom is taken as
                    // the keyboard height. With a 1920 px root and a visible bottom of 1100, the
                    // gap is 820, above 1920/4 = 480, so the placeholders shrink to 18 and 8 dp;
                    // when the gap is small they return to 70 and 28 dp.
                    int heightDifference = rootHeight - visibleBottom;
                    // shrink the placeholders while the soft keyboard covers more than a quarter of the screen
                    if (heightDifference > (rootHeight / 4)) {
                        holderParams.height = LejentUtils.dip2px(18);
                        holderParams2.height = LejentUtils.dip2px(8);
                    } else {
                        holderParams.height = LejentUtils.dip2px(70);
                        holderParams2.height = LejentUtils.dip2px(28);
                    }
                    tvHolder.requestLayout();
                    tvHolder2.requestLayout();
                    lastVisibleBottom = visibleBottom;
                }
            }
        });
    }

    /**
     * Asks the window for the area not covered by system UI such as the soft keyboard and returns
     * its bottom edge in pixels.
     */
    private int getVisibleFrameBottom() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        return r.bottom;
    }
}
