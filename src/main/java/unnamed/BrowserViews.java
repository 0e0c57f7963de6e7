/*
 * Plain holder for the three browser views, filled through setters and read by
 * WebViewController.init. All three must be set before init runs, because init attaches settings
 * and listeners to each of them.
 */
package unnamed;

import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

public class BrowserViews {
	private WebView webView;
	private ProgressBar progressBar;
	private ImageButton reloadButton;

	public WebView getWebView() {
		return webView;
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	public void setReloadButton(ImageButton reloadButton) {
		this.reloadButton = reloadButton;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public ImageButton getReloadButton() {
		return reloadButton;
	}
}
