/*
 * Connects a browser screen's WebView to the screen. Every navigation passes through
 * shouldOverrideUrlLoading, which either lets the WebView load an http(s) page after copying the
 * stored cookies into it, or hands the URL to the system. Page start, finish and error callbacks
 * go to the screen so it can update its address, progress and error views.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvifen.homework.activity.BaseBrowserActivity;

/**
 * Keeps web links in the app's browser (with the app's cookies), hands other schemes (tel:, mailto:,
 * app links) to the system, and tells the browser screen when a page starts, ends or fails.
 */
public class CustomWebViewClient extends WebViewClient {
    private final BaseBrowserActivity activity;
    private final WebView webView;

    public CustomWebViewClient(BaseBrowserActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the page itself; the cookies are synced first so
        // the request carries the login.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            CookieUtils.syncCookies(url);
            return false;
        }
        try {
            // When no app handles the scheme, startActivity throws ActivityNotFoundException,
            // which is caught and logged.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            LogUtil.w("CustomWebViewClient", "no app for " + url);
        }
        // True in both cases, so the WebView never tries to load a non-web scheme.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.onUrlChanged(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.hideProgress();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        activity.showNotFound();
    }
}
