/*
 * Shows a help page in a WebView with a progress bar, plus a menu action that opens
 * ScreenCaptureFeedback. onCreate sets up the WebView, then starts a background thread that sets
 * helpUrl and posts two messages to the main-thread handler. The first message shows the bar at
 * 25, and the second raises it to 50 and loads the page. Page progress then moves the bar through
 * its upper half until the content has height.
 */
package com.lorvifen.homework.activity;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.utils.LejentUtils;

import unnamed.PhoneDialer;

/**
 * "常见问题"页面
 */
public class HelpActivity extends BackActionBarActivity {

    private static final int MSG_LOAD_URL = 1814;

    private static final int MSG_SHOW_PROGRESS = 424535;

    private WebView webView;

    private ProgressBar progressBar;

    private String helpUrl;

    /**
     * Created during construction, so it handles messages on the main thread; this is what lets
     * the background thread's messages touch the views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PROGRESS:
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(25);
                    break;
                case MSG_LOAD_URL:
                    progressBar.setProgress(50);
                    if (helpUrl != null) {
                        LejentUtils.loadUrl(webView, helpUrl);
                    }
                    break;
                default:
            }
        }
    };

    @Override
    protected void onRightItemClick(View rightItem) {
        Intent intent = new Intent(this, ScreenCaptureFeedback.class);
        startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_help;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("常见问题");
        setRightText("我要反馈");

        progressBar = (ProgressBar) findViewById(R.id.pbHelp);
        webView = (WebView) findViewById(R.id.wvHelp);
        try {
            webView.getSettings().setJavaScriptEnabled(true);
        } catch (Throwable ignored) {

        }
        // Page scripts can reach HomeworkJsInterface under the name "homework", so they can call
        // homework.callPhone().
        webView.addJavascriptInterface(new HomeworkJsInterface(), "homework");
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view,
                    SslErrorHandler handler, SslError error) {
                // Any certificate error aborts the request, so such a page is never shown.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link passes through here and true is always returned, so the WebView never
                // navigates by itself; URLs containing "tel:" are not loaded at all.
                if (!url.contains("tel:")) {
                    LejentUtils.loadUrl(view, url);
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress fills the upper half of the bar: a newProgress of 40 shows 50 + 20 =
                // 70. As soon as the content height is nonzero, the bar hides, even before 100.
                if (webView.getContentHeight() != 0) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(50 + newProgress / 2);
                }
            }
        });
        new Thread() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                // helpUrl is assigned before the load message is sent, so the handler finds it
                // set.
                helpUrl = LejentUtils.SERVER_URL + "/web/activity/170325_help/";
                handler.sendEmptyMessage(MSG_LOAD_URL);
            }
        }.start();

    }


    class HomeworkJsInterface {

        private HomeworkJsInterface() {
        }

        /**
         * Only methods with this annotation can be called from page JavaScript.
         */
        @JavascriptInterface
        public void callPhone() {
            PhoneDialer.callPhone(HelpActivity.this);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the WebView has history, Back moves to the previous page; only when none remains
        // does the activity handle Back normally.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
