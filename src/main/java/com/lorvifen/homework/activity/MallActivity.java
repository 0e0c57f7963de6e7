/*
 * Browser activity that loads the mall's web pages and exposes JavaScript bridges to them. All
 * instances share the static activityStack, which the base browser reaches through pushToStack,
 * popFromStack, getActivityAt and getStackRoot to track nested mall pages; the bottom entry is the
 * root. The task red point is pushed into the page through a JavaScript call at creation, after
 * each page load and on red-point broadcasts. Payment requests from the page become a
 * PayInfoSource passed to startPayment, with the page's callback name stored for the result.
 */
package com.lorvifen.homework.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;

import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.payment.PayChannel;
import com.lorvifen.homework.utils.LejentUtils;

import java.util.Stack;

import unnamed.JsBridge;
import unnamed.LittlePointTaskManager;
import unnamed.MallBridge;
import unnamed.PayInfoSource;
import unnamed.UserInfoTask;

/**
 * Full page Activity to offer mall services for users.
 */
public class MallActivity extends BaseBrowserActivity {
    // Member variables.
    public static Stack<MallActivity> activityStack;

    MallActivity.RedPointReceiver redPointReceiver;

    private int MAX_PROGRESS = 100;
    private boolean loaded = false;
    private String pendingTitle;
    private int retryCount = 0;

    ImageView placeholderImage;

    /**
     * Default page when the intent carries no TARGET_URL. isAtMallRoot also uses it to recognise
     * the index page.
     */
    private String mallIndexUrl = LejentUtils.BASE_URL + "/get_mall_index/";

    /**
     * The first instance creates the stack, and every later instance shares it; nothing here
     * resets it.
     */
    public MallActivity() {
        if (null == MallActivity.activityStack) {
            MallActivity.activityStack = new Stack<MallActivity>();
        }
    }

    private void registerRedPointReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.lorvifen.homework.utils.redpoint");
        intentFilter.addAction("MESSAGEUTIL_HAS_NEW_MESSAGE");
        redPointReceiver = new RedPointReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(redPointReceiver, intentFilter);
    }

    /**
     * Pay mode is always 1 for requests built here.
     */
    private PayInfoSource buildPayRequest(PayChannel channel, int amount, String description) {
        PayInfoSource payInfo = new PayInfoSource();
        payInfo.setChannel(channel);
        payInfo.setAmount(amount);
        payInfo.setPayMode(1);
        payInfo.setDescription(description);
        return payInfo;
    }

    /**
     * Called when loading finishes, so a freshly loaded page also receives the current red-point
     * state.
     */
    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);

        refreshTaskRedPoint();
    }

    /**
     * True only when this is the sole mall activity and its URL contains the index address. For
     * example, the index URL with a query string appended still counts.
     */
    public boolean isAtMallRoot() {
        return MallActivity.activityStack.size() == 1
                && targetUrl.contains(mallIndexUrl);
    }

    public void refreshTaskRedPoint() {
        boolean show = false;
        show = LittlePointTaskManager.getInstance()
                .getTask("LITTLE_POINT_TASK").isShown();
        // The page must define hasTaskRedPoint. It receives 1 to show the dot and 0 to hide it.
        String functor = "javascript:hasTaskRedPoint(" + (show ? 1 : 0) + ")";
        if (webView != null) {
            webView.loadUrl(functor);
        }
    }

    @Override
    public BaseBrowserActivity getActivityAt(int index) {
        // Indexes at or past the stack size yield null. Entries count from the bottom, so index 0
        // is the root.
        return index < getStackSize() ?
                MallActivity.activityStack.get(index) : null;
    }

    @Override
    public void pushToStack() {
        MallActivity.activityStack.push(this);
    }

    @Override
    public void removeFromStack(Activity activity) {
        MallActivity.activityStack.remove(activity);
    }

    @Override
    public void requestPaymentSimple(int channel, int amount, String description, String callback) {
        PayInfoSource payInfoSource = buildPayRequest(
                PayChannel.mapIntValue2PayChannel(channel), amount, description);
        // Stored before the payment starts so the result can go to this named page callback.
        payCallbackName = callback;
        if (payInfoSource != null) {
            startPayment(payInfoSource);
        }
    }

    @Override
    protected int getLayoutId() {
        return super.getLayoutId();
    }

    @Override
    public Activity popFromStack() {
        return MallActivity.activityStack.pop();
    }

    @Override
    protected void onRight1Click() {
        // Handle with login status.
        if (isAtMallRoot() && LorvifenApplication.getInstance().getLoginStatus()
                != LejentUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
            startActivity(new Intent(this, RegisterActivity.class));
        } else {
            super.onRight1Click();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("商城");
        registerRedPointReceiver();
        refreshTaskRedPoint();
        progressBar.setVisibility(View.VISIBLE);

        // Retry handler: hides the error button, replaces the page body with a loading text, then
        // reloads the current URL.
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                webView.loadUrl("javascript:document.body.innerHTML=\"" + "加载中..." + "\"");
                webView.reload();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(redPointReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        new UserInfoTask().fetchUserInfo();
    }

    @Override
    public int getStackSize() {
        return MallActivity.activityStack.size();
    }

    @Override
    public BaseBrowserActivity getStackRoot() {
        // Requires a non-empty stack, because Stack.get(0) throws otherwise.
        return MallActivity.activityStack.get(0);
    }

    @Override
    public void addJsInterfaces() {
        // Page scripts reach these bridge objects under the names homework and mall.
        webViewController.addJsInterface(new JsBridge(this, webView), "homework");
        webViewController.addJsInterface(new MallBridge(this, webView), "mall");
    }

    @Override
    public void readIntentExtras() {
        // Starts from the index page and lets a TARGET_URL extra replace it.
        targetUrl = mallIndexUrl;
        if (getIntent().hasExtra("TARGET_URL")) {
            targetUrl = getIntent().getStringExtra("TARGET_URL");
        }

        String dummyShopUrl = LejentUtils.BASE_URL + "/get_mall_record/";
        // Passes the purchase-record URL together with the title 我的物品.
        openUrlWithTarget("我的物品", dummyShopUrl);
    }
    class RedPointReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTaskRedPoint();
        }
    }
}
