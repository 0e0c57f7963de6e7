/*
 * Adapts WebView chrome callbacks to a BaseBrowserActivity. Page progress and titles go to the
 * activity, and JavaScript alert and confirm are replaced by native dialogs. An HTML5 custom view,
 * such as fullscreen video, takes the WebView's place inside the activity's helpLayout: showing it
 * sets landscape, hides the action bar and turns on fullscreen, and onHideCustomView reverses each
 * step, with a non-null myView marking that state. File choosing stores the page's ValueCallback
 * and starts a system chooser, so the activity's result handling must read getUploadMessage to
 * hand back the picked Uri.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.lorvifen.homework.activity.BaseBrowserActivity;

public class BrowserChromeClient extends WebChromeClient {

	/**
	 * Request code given to startActivityForResult; the activity's onActivityResult has to match
	 * it to route the chosen file back to getUploadMessage().
	 */
	public static final int FILECHOOSER_RESULTCODE = 3;

	private BaseBrowserActivity activity;
	/**
	 * Holds the callback from the latest openFileChooser call; each call overwrites it, and this
	 * class never clears it.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * MIME filter for every chooser intent; setFileType must run before a chooser opens, or the
	 * intent type is null.
	 */
	private String fileType;

	/**
	 * Non-null exactly while a custom view replaces the WebView; isInHideView and both custom-view
	 * callbacks rely on this.
	 */
	private View myView = null;
	/**
	 * Callback saved in onShowCustomView and told last in onHideCustomView that the custom view is
	 * gone.
	 */
	private CustomViewCallback myCallBack = null;

	private WebView webView;

	public BrowserChromeClient(BaseBrowserActivity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	/**
	 * Edits a copy of the window attributes, so the change takes effect only when setAttributes
	 * writes it back.
	 */
	public void fullScreen(boolean enable) {
		WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
		if (enable) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		activity.getWindow().setAttributes(attrs);
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		return super.getDefaultVideoPoster();
	}

	public ValueCallback<Uri> getUploadMessage() {
		return mUploadMessage;
	}

	@Override
	public View getVideoLoadingProgressView() {
		return super.getVideoLoadingProgressView();
	}

	/**
	 * True while a custom view is on screen, so a caller can call onHideCustomView to go back to
	 * the page.
	 */
	public boolean isInHideView() {
		return myView != null;
	}

	@Override
	public void onHideCustomView() {
		if (myView != null) {// 处于全屏播放状态
			// Undoes onShowCustomView in reverse order: swap the views back, restore portrait, the
			// action bar and non-fullscreen, and notify the callback last. A call with no custom
			// view shown does nothing.
			activity.helpLayout.removeView(myView);

			activity.helpLayout.addView(webView);
			myView = null;

			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			activity.showActionBar();

			fullScreen(false);
			myCallBack.onCustomViewHidden();
		}
	}

	@Override
	public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
		// With no live activity no dialog is shown, but returning true still stops WebView from
		// showing its own alert.
		if (activity == null || activity.isDestroyed()) return true;
		new AlertDialogHelper(activity).show(message);
		// Confirming at once lets page script resume as soon as the native dialog appears, not
		// when the user closes it.
		result.confirm();

		// return true 使页面自己的 alert 对话框不弹出
		return true;
	}

	@Override
	public boolean onJsBeforeUnload(WebView view, String url, String message, final JsResult result) {
		return super.onJsBeforeUnload(view, url, message, result);
	}

	@Override
	public boolean onJsConfirm(WebView view, final String url, String message, final JsResult result) {

		final SimpleDialog builder = new SimpleDialog(activity);
		builder.setMessage(message);
		final AlertDialog alertDialog = builder.create();
		// Touching outside or pressing back cancels the dialog. The cancel listener turns that
		// into result.cancel(), so the page's confirm() returns false instead of waiting forever.
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				result.cancel();
			}
		});
		alertDialog.show();

		builder.setNegativeButton("取消", new SimpleDialog.ButtonCallback() {
			@Override
			public void onButtonClick(Dialog dialog) {
				result.cancel();
				alertDialog.dismiss();
			}
		});

		builder.setPositiveButton("确定", new SimpleDialog.ButtonCallback() {
			@Override
			public void onButtonClick(Dialog dialog) {
				result.confirm();
				alertDialog.dismiss();
			}
		});

		// return true拦截掉页面自己弹出的提示框
		return true;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		// newProgress runs from 0 to 100 and is passed to the activity unchanged.
		activity.updateProgress(newProgress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		// Concatenating with "" turns a null title into the text "null".
		activity.updateTitle("" + title);
	}

	@Override
	@Deprecated
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
		// This deprecated overload keeps the default behaviour; only the two-argument overload
		// swaps views.
		super.onShowCustomView(view, requestedOrientation, callback);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// A second request while one custom view is showing is refused by telling the new callback
		// at once that its view is hidden.
		if (myView != null) {
			callback.onCustomViewHidden();
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			activity.hideActionBar();
			fullScreen(true);

			// The WebView leaves before the custom view is added, so helpLayout holds only one of
			// them at a time; onHideCustomView depends on this to swap them back.
			activity.helpLayout.removeView(webView);

			activity.helpLayout.addView(view);
			myView = view;
			myCallBack = callback;
		}
	}

	/**
	 * All three overloads store the callback and launch ACTION_GET_CONTENT limited to openable
	 * content of type fileType, wrapped in a chooser.
	 */
	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		mUploadMessage = uploadMsg;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType(fileType);
		activity.startActivityForResult(Intent.createChooser(i, "选择文件"), FILECHOOSER_RESULTCODE);

	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		mUploadMessage = uploadMsg;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType(fileType);
		activity.startActivityForResult(Intent.createChooser(i, "选择文件"), FILECHOOSER_RESULTCODE);

	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		mUploadMessage = uploadMsg;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType(fileType);
		activity.startActivityForResult(Intent.createChooser(i, "选择文件"), FILECHOOSER_RESULTCODE);

	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

}
