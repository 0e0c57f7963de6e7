/*
 * Configures a WebView for the browser screens and wires up its clients, download handling and
 * reload button. init must run first: it takes the views from BrowserViews, applies settings, sets
 * the user agent and installs CustomWebViewClient and BrowserChromeClient. isFullScreen,
 * handleBack, getUploadMessage and addJsInterface all rely on what init sets up. Downloads started
 * by a page are handed to DownloadHelper together with the activity.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.lorvifen.homework.activity.BaseBrowserActivity;

public class WebViewController {
	@SuppressLint("NewApi")
	public class DownloadStartListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
									String contentDisposition, String mimetype,
									long contentLength) {
			DownloadHelper.startDownload(activity, url);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	private static final String DOWNLOAD_ID_KEY = "DOWNLOAD_ID";

	WebView webView;
	ProgressBar progressBar;

	ImageButton reloadButton;
	CustomWebViewClient webClient;
	BrowserChromeClient chromeClient;
	BaseBrowserActivity activity;
	public String url;
	private SharedPreferences prefs;
	private DownloadManager downloadManager;

	public WebViewController(BaseBrowserActivity activity) {
		this.activity = activity;
	}

	public static final int FILE_CHOOSER_REQUEST_CODE = 3;

	@SuppressLint("NewApi")
	public void init(BrowserViews browserViews, String url) {
		this.url = url;
		this.webView = browserViews.getWebView();
		this.progressBar = browserViews.getProgressBar();
		this.reloadButton = browserViews.getReloadButton();

		WebSettings settings = webView.getSettings();

		// The catch-all keeps a failure here from stopping the rest of the setup.
		try {
			settings.setJavaScriptEnabled(true);
		} catch (Throwable t) {
		}

		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setLightTouchEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setPluginState(android.webkit.WebSettings.PluginState.ON);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setAllowFileAccess(true);
		settings.setTextSize(android.webkit.WebSettings.TextSize.NORMAL);

		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDefaultFontSize(16);
		webView.setLongClickable(false);

		// setMixedContentMode exists only from API 21 on, so older devices skip it.
		if (Build.VERSION.SDK_INT >= 21) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		this.reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button hides itself before reloading, and nothing here shows it again.
				reloadButton.setVisibility(View.GONE);
				webView.reload();
			}
		});

		// Appends the activity's class name so the page can tell which screen loaded it; a base
		// agent "X" in an activity class named "FooActivity" becomes "X,FooActivity".
		settings.setUserAgentString(UserAgentManager.getUserAgent() + "," + activity.getClass().getSimpleName());
		// 设置JavaScript可用
		settings.setJavaScriptEnabled(true);

		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		webView.setDownloadListener(new DownloadStartListener());
		webClient = new CustomWebViewClient(activity, webView);
		chromeClient = new BrowserChromeClient(activity, webView);
		// The chrome client gets the initial url here; a later setUrl updates only this
		// controller's field.
		chromeClient.setFileType(url);
		webView.setWebViewClient(webClient);
		webView.setWebChromeClient(chromeClient);
	}

	public void addJsInterface(Object interfaceObj, String interfaceName) {
		// webView is null until init has run.
		webView.addJavascriptInterface(interfaceObj, interfaceName);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isFullScreen() {
		return chromeClient.isInHideView();
	}

	public boolean handleBack(int keyCode, KeyEvent event) {
		// In normal view, Back goes to the previous page; in a full-screen custom view, Back
		// leaves that view first.
		if (!isFullScreen()) {
			webView.goBack();
			webView.setVisibility(View.VISIBLE);
		} else {
			chromeClient.onHideCustomView();
		}
		// Always returns true, so callers treat the key as consumed even when there is no page
		// history.
		return true;
	}

	public ValueCallback<Uri> getUploadMessage() {
		return chromeClient.getUploadMessage();
	}
}
