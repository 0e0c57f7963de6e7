/*
 * Shows the agreement page in a WebView, with the address taken from a string resource. A
 * background thread first posts a message that shows the progress bar at 25, then reads the
 * address and posts a second message that sets 50 and loads it. The Handler runs both messages on
 * the main thread. While the page loads, the chrome client maps WebView progress into the range 50
 * to 100, and the bar hides once content has height or the page finishes. Link taps are swallowed,
 * SSL errors cancel the load, and the back key walks the WebView history before leaving.
 */
package com.lorvifen.homework.activity;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lorvifen.chaochao.R;

public class AgreementActivity extends BackActionBarActivity {

    private ProgressBar progressBar;
    private WebView webView;

    private static final int MSG_LOAD_URL = 0x716;
    private static final int MSG_SHOW_PROGRESS = 0x67A57;
    private String url;
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * messages are handled on the main thread, where the progress bar and WebView may be touched.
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

                    // The background thread assigns url before it sends MSG_LOAD_URL, so this is
                    // normally set; the check skips loading if it is not.
                    if (url != null) {
                        webView.loadUrl(url);
                    }
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_help;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle("官方声明");
        progressBar = (ProgressBar) findViewById(R.id.pbHelp);
        webView = (WebView) findViewById(R.id.wvHelp);
        try {
            webView.getSettings().setJavaScriptEnabled(true);
        } catch (Throwable e) {

        }
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);// 设置文字尺寸
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true tells the WebView the host handled the link, and since nothing
                // else is done here the tapped address is never loaded.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); // 证书无效时不加载页面
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // A nonzero content height means something has rendered, so the bar hides early.
                // Otherwise, for example, newProgress 40 gives 50 + 20 = 70, carrying on from the
                // 50 set by MSG_LOAD_URL.
                if (webView.getContentHeight() != 0) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(50 + newProgress / 2);
                }
            }
        });

        // The two messages are sent in this order, so the bar is shown before the load starts.
        new Thread() {
            @Override
            public void run() {

                handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                url = getResources().getString(R.string.agreement_url);
                handler.sendEmptyMessage(MSG_LOAD_URL);
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first goes to the previous page in the WebView history, and only closes the
        // activity when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
