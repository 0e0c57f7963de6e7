/*
 * Hosts a WebView page and connects it to native features such as audio recording, audio playback,
 * sharing, file upload and payment callbacks. Launch extras supply the page URL and the share
 * data. onCreate wires the views into a WebViewController, lets subclasses add script bridges,
 * loads the page and builds the share info. Results reach the page as "javascript:" URLs, such as
 * the pay callback, doShareSuccess and AftJsCallback.onRestart. Every instance pushes itself onto
 * a static stack when created and removes itself when destroyed, so open browser pages can be
 * finished in groups; subclasses swap in their own stack by overriding the push, pop, size and
 * lookup methods.
 */
package com.lorvifen.homework.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.utils.LejentUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdoptDialog;
import unnamed.CookieUtils;
import unnamed.FileUtils;
import unnamed.LogUtils;
import unnamed.AnalyticsFacade;
import unnamed.BrowserViews;
import unnamed.LejentPayInfoBase;
import unnamed.PayFailedEvent;
import unnamed.PreferenceKeys;
import unnamed.RefreshEvent;
import unnamed.ShareContent;
import unnamed.SocialShareTracker;
import unnamed.ToastUtil;
import unnamed.WebViewController;
import unnamed.WxResponseEvent;

public class BaseBrowserActivity extends ChargeBaseActivity {
    private static final String NETWORK_ERROR_HTML = "<html><head><meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\" /></head><body>网络异常，请重新尝试</body></html>";
    /**
     * Shared by every instance whose class does not override the stack methods. It is in creation
     * order, so index 0 is the oldest open page and the top is the newest.
     */
    public static Stack<BaseBrowserActivity> activityStack;
    /**
     * A launched activity that returns RESULT_OK for this request code makes onActivityResult sync
     * cookies for targetUrl and reload the page.
     */
    public static final int REQUEST_REFRESH = 26;
    /**
     * Used as the request code when onRight1Click opens rightButtonUrl. onActivityResult compares
     * it with the result code before loading a returned TARGET_URL.
     */
    public static int targetRequestCode = 100;
    protected ProgressBar progressBar;
    protected ImageButton errorButton;
    protected String shareTitle;
    protected String shareContent;
    protected String shareTargetUrl;
    protected String shareImage;
    protected long messageId;
    protected int activityId;
    protected long postId;
    protected boolean shareable;
    protected int shareFrom;
    WebViewController webViewController;
    public FrameLayout helpLayout;
    /**
     * Name of a page function. onLejentPay calls it with 'success'; while it is empty, pay results
     * go to the superclass instead.
     */
    public String payCallbackName;
    public String payResultCallbackName;
    MediaRecorder recorder;
    MediaPlayer player;
    /**
     * Set by shareFromUrl, openPage and openUrlWithTarget. onRight1Click opens it only while the
     * page is not shareable.
     */
    protected String rightButtonUrl;
    protected WebView webView;
    protected BaseBrowserActivity currentActivity;
    /**
     * When true, every onResume reloads targetUrl.
     */
    private boolean reloadOnResume = false;

    /**
     * readIntentExtras overwrites this whenever the launch intent has extras, and the value
     * becomes null if TARGET_URL is absent. onCreate skips loading in that case.
     */
    protected String targetUrl = "";

    /**
     * Applies only to the intent path. parseShareJson sets this to false unless the page sends
     * show_icon 1.
     */
    protected boolean showShareIcon = true;

    /**
     * 上传文件
     */
    private ValueCallback<Uri> uploadCallback;
    private Bundle launchExtras;
    /**
     * 分享Dialog
     */
    private AdoptDialog shareDialog;
    /**
     * 分享内容
     */
    private ShareContent.ShareInfoBuilder shareBuilder;

    private CountDownTimer orderStatusTimer;
    // 为true时页面暂停时暂停播放，恢复时不自动继续播放
    boolean pauseWithPage;

    /**
     * The first instance creates the shared stack and later instances reuse it. With pauseWithPage
     * false, paused audio resumes on onResume.
     */
    public BaseBrowserActivity() {
        if (activityStack == null)
            activityStack = new Stack<BaseBrowserActivity>();
        pauseWithPage = false;
    }

    /**
     * Shows a progress message and starts a single one-second countdown, held in orderStatusTimer,
     * whose callbacks are empty.
     */
    private void queryOrderStatus(LejentPayInfoBase payInfo) {
        showProgress("正在查询订单状态...");
        orderStatusTimer = new CountDownTimer(1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
            }
        };

        orderStatusTimer.start();
    }

    /**
     * Nulling the field after release lets onResume and onDestroy skip the player and lets
     * playAudio start fresh.
     */
    void stopPlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }


    /**
     * 暂停播放器
     */
    public void pausePlayer() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * 停止录音
     */
    public void stopRecorder() {
        // MediaRecorder.stop throws IllegalStateException if recording never really started. The
        // exception is only logged.
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Pops and finishes every entry except the oldest. For example, with 4 pages open, 3 are
     * finished and the root stays. Entries leave the stack before finish, so their own
     * removeFromStack later finds nothing.
     */
    public void finishAllActivities() {
        int size = getStackSize();
        for (int i = 0; i < size - 1; i++) {
            Activity activity = popFromStack();
            activity.finish();
        }
    }
    /**
     * Result code 99 with an empty intent is what the back key, the title and the action bar back
     * button all return to the caller.
     */
    protected void finishWithResult(){
        setResult(99, new Intent());
        finishActivity(this);
    }

    public void showNotFound() {
        errorButton.setVisibility(View.VISIBLE);
        // Swaps the page body text through a script URL and reveals the error button.
        webView.loadUrl("javascript:document.body.innerHTML=\"" + "找不到网页！" + "\"");

    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);

    }


    /**
     * An index at or past the stack size gives null. The index must not be negative.
     */
    public BaseBrowserActivity getActivityAt(int index) {
        return (index < getStackSize()) ? activityStack.get(index)
                : null;
    }

    public String startRecording(JSONObject params) {
        String url = null;
        if (recorder == null) {
            String name = params.optString("location_name", "");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            String directory = Environment.getExternalStorageDirectory()
                    + File.separator + "AfantiAudio";
            // With no location_name, the file is named after the current time in milliseconds, for
            // example 12345 under the AfantiAudio directory.
            String audioName = TextUtils.isEmpty(name) ? ""
                    + System.currentTimeMillis() : name;
            String audioPath = directory + File.separator + audioName;
            recorder.setOutputFile(audioPath);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            try {
                recorder.prepare();
                recorder.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // Releasing and nulling the recorder on failure lets the next call build a new one
                // instead of being blocked by the null check.
                recorder.release();
                recorder = null;
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                recorder.release();
                recorder = null;
                return null;
            }
            url = "file://" + audioPath;
        }
        return url;
    }

    public void pushToStack() {
        activityStack.push(this);
    }

    /**
     * The base page refuses payment. BrowserNewActivity overrides this to build and start a pay
     * request.
     */
    public void requestPaymentFull(int productType, int payChannel, int payMode,
                                   String orderId, String remark, String callback) {
        ToastUtil.showWarning("此页面暂不支持支付哦");
    }

    public void onPayResult(int channel, int payMode, int requestCode,
                            int resultCode, String message, int payCode, String callback) {
    }

    public void onPayResultDetailed(int channel, int payMode, int action,
                                    int statusCode, String statusMsg, int payCode, String callback, String orderId) {
    }

    /**
     * The right button opens rightButtonUrl. Its icon changes only if the background download
     * decodes into a bitmap.
     */
    public void shareFromUrl(String url, String rightButtonUrl) {
        this.rightButtonUrl = rightButtonUrl;
        new BitmapLoadTask().execute(url);
    }

    public void requestPaymentSimple(int channel, int value,
                                     String text, String callback) {
        ToastUtil.showWarning("此页面暂不支持支付哦");
    }

    public void openPage(int iconRes, String url) {
        this.rightButtonUrl = url;
        setRightIconRes(iconRes);

    }

    /**
     * When the page has registered a callback, pay type 1 goes to the order status query and any
     * other type reports 'success' at once. Without a callback, the superclass handles the result.
     */
    @Override
    public void onLejentPay(LejentPayInfoBase payInfo) {
        if (!TextUtils.isEmpty(payCallbackName)) {
            if (payInfo.getPayType() == 1) {
                queryOrderStatus(payInfo);
            } else {
                webView.loadUrl("javascript:" + payCallbackName + "('success')");
            }
        } else {
            super.onLejentPay(payInfo);
        }
    }

    public void removeFromStack(Activity a) {
        activityStack.remove(a);
    }

    /**
     * Stops any earlier player first, so only one clip plays at a time. A loop of 1 sets
     * pauseWithPage: audio then pauses with the page and is not restarted on resume.
     * MediaPlayer.prepare is synchronous, so it blocks the calling thread until the source is
     * ready.
     */
    public void playAudio(String url, int loop) {
        stopPlayer();
        pauseWithPage = loop == 1;
        player = createPlayer(url);
        if (player != null) {
            try {
                player.prepare();
                player.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setReloadOnResume(boolean flag) {
        reloadOnResume = flag;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_help;
    }

    /**
     * A null activity is ignored. The entry is removed from the stack before finish, so the stack
     * never holds a finishing page that came through here.
     */
    public void finishActivity(Activity a) {
        if (a != null) {
            removeFromStack(a);
            a.finish();
        }
    }

    /**
     * @param title  右侧按钮显示的文字
     * @param target 点击右侧按钮打开的url
     */

    public void openUrlWithTarget(String title, String target) {
        this.rightButtonUrl = target;
        setRightText(title);
    }

    /**
     * Stack.pop throws EmptyStackException when the stack is empty.
     */
    public Activity popFromStack() {
        return activityStack.pop();
    }

    /**
     * Calls doShareSuccess in the page with the given share type.
     */
    public void notifyShareSuccess(int shareType) {
        webView.loadUrl("javascript:doShareSuccess(" + shareType + ")");
    }

    public void onShareEvent(String shareTitle, String shareUrl) {
    }

    public void onUrlChanged(String url) {
    }

    /** The page's own title, unless the caller gave one (BROWSER_TITLE). */
    public void updateTitle(String title) {
        if (TextUtils.isEmpty(getIntent().getStringExtra("BROWSER_TITLE"))) {
            setTitle(title);
        }
    }

    /**
     * The bar is shown on every update and hidden again once progress reaches 100 or more.
     */
    public void updateProgress(int progress) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);

        if (progress >= 100) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Finishes the top size minus target entries and leaves the oldest target pages. For example,
     * with size 5 and target 2, three pages are finished. A target at or above the size finishes
     * nothing.
     */
    public void finishActivities(int target) {
        int size = getStackSize();
        for (int i = 0; i < size - target; i++) {
            Activity activity = popFromStack();
            activity.finish();
        }
    }

    public void cancelConsumeRecord(String orderId) {

    }

    /**
     * Returns null when setDataSource rejects the URL. Otherwise it returns an initialized player
     * that the caller must still prepare.
     */
    public MediaPlayer createPlayer(String url) {
        MediaPlayer p = new MediaPlayer();
        try {
            p.setDataSource(url);
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            p = null;
        }
        return p;
    }

    /**
     * 解析H5传来的分享json，空内容也视为成功
     */
    public boolean parseShareJson(String data) {
        // shared_title, shared_url and shared_content are required, and a missing one makes
        // getString throw, which returns false. share_img, show_dialog and show_icon are optional
        // and default to empty or 0. For example,
        // {"shared_title":"a","shared_url":"u","shared_content":"c","show_dialog":1} rebuilds the
        // share info, hides the icon and opens the dialog.
        try {
            if (!TextUtils.isEmpty(data)) {
                shareable = true;
                JSONObject json = new JSONObject(data);
                shareTitle = json.getString("shared_title");
                shareTargetUrl = json.getString("shared_url");
                shareContent = json.getString("shared_content");
                shareImage = json.optString("share_img", "");
                int iconRef = json.optInt("show_dialog", 0);
                showShareIcon = json.optInt("show_icon", 0) == 1;

                // setupShare must run after the fields are parsed, because it builds the share
                // info from them.
                setupShare();
                if (iconRef == 1) {
                    showShareDialog();
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onActionBarBackClick() {
        finishWithResult();
    }

    @Override
    protected void onTitleClick() {
        finishWithResult();
    }

    /**
     * Sharing takes priority. Otherwise a new instance of the runtime class, so subclasses open
     * themselves, is started with rightButtonUrl as TARGET_URL.
     */
    @Override
    protected void onRight1Click() {
        if (shareable) {
            showShareDialog();
        } else if (!TextUtils.isEmpty(rightButtonUrl)) {
            startActivityForResult(new Intent(this, getClass()).putExtra(
                    "TARGET_URL", rightButtonUrl), targetRequestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 3 answers the pending upload callback taken from webViewController. If
        // there is none, the whole method returns early, so the share dialog and reload handling
        // are skipped.
        if (requestCode == 3) {
            ValueCallback<Uri> uploadMessage = webViewController.getUploadMessage();
            if (uploadMessage == null) {
                return;
            }
            uploadCallback = uploadMessage;
            // A null intent means nothing was picked. The callback still receives null so the
            // page's pending upload is completed.
            if (data == null) {
                uploadCallback.onReceiveValue(null);
                uploadCallback = null;
                return;
            }

            // A file URI is first converted by FileUtils. If that fails, it is accepted only when
            // its text ends in .jpg, .jpeg, .png, .gif or .bmp; for example, a.png passes
            // unchanged, while a.txt gives null and a warning. Any other scheme is passed through
            // as is.
            if (data.getData() != null
                    && data.getData().getScheme().equals("file")) {
                Uri uri;
                if (data.getData().getScheme().equals("file")
                        && (uri = FileUtils.getUriFromFile(data.getData())) != null) {
                    uploadCallback.onReceiveValue(uri);
                } else if (!data.getData().toString().endsWith(".jpg")
                        && !data.getData().toString().endsWith(".jpeg")
                        && !data.getData().toString().endsWith(".png")
                        && !data.getData().toString().endsWith(".gif")
                        && !data.getData().toString().endsWith(".bmp")
                        ) {
                    uploadCallback.onReceiveValue(null);
                    String message = "文件格式不合法，请选择图片";
                    ToastUtil.showWarning(message);
                } else {
                    uploadCallback.onReceiveValue(data.getData());
                }
            } else {
                uploadCallback.onReceiveValue(data.getData());
            }
            // Cleared so that the next pick starts from a newly fetched callback.
            uploadCallback = null;
        }
        // The share dialog sees every result, including those handled above.
        if (shareDialog != null) {
            shareDialog.handleResult(requestCode, resultCode, data);
        }
        if ((requestCode == REQUEST_REFRESH) && (resultCode == RESULT_OK)) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (webView != null) {
                CookieUtils.syncCookies(targetUrl);
                webView.reload();
            }
        } else if (resultCode == targetRequestCode &&
                data.getStringExtra("TARGET_URL") != null) {
            // A child page opened from the right button can hand back a URL, which is then loaded
            // in this page.
            targetUrl = data.getStringExtra("TARGET_URL");
            LogUtils.d("Link", "BaseBrowserActivity " + targetUrl);
            LejentUtils.loadPage(webView, targetUrl);
        }
    }

    /**
     * Order matters. readIntentExtras fills targetUrl and the share fields before the page loads
     * and setupShare runs. The views are found before the controller is initialized, and
     * addJsInterfaces runs before loading so the bridges exist when the page's scripts run.
     */
    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        currentActivity = this;
        applyStatusBarStyle();
        pushToStack();
        Intent intent = getIntent();
        String tmp = intent.getStringExtra("BROWSER_TITLE");
        tmp = tmp == null ? "" : tmp;
        setTitle(tmp);
        // On API 14 and above, the window gets the flag held in the local constant.
        if (getSdkVersion() >= 14) {
            final int HARDWARE_ACCELERATED = 0x01000000;
            getWindow().setFlags(HARDWARE_ACCELERATED, HARDWARE_ACCELERATED);
        }
        readIntentExtras();
        progressBar = (ProgressBar) findViewById(R.id.pbHelp);
        errorButton = (ImageButton) findViewById(R.id.imbNetError);
        webView = (WebView) findViewById(R.id.wvHelp);
        helpLayout = (FrameLayout) findViewById(R.id.fl_help);
        BrowserViews views = new BrowserViews();
        views.setProgressBar(progressBar);
        views.setReloadButton(errorButton);
        views.setWebView(webView);
        webViewController = new WebViewController(this);
        webViewController.init(views, "image/*");
        addJsInterfaces();
        if (targetUrl != null) {
            LogUtils.d("Link", "BaseBrowserActivity url: " + targetUrl);
            LejentUtils.loadPage(webView, targetUrl);
        }
        setupShare();
    }

    /**
     * The recorder is stopped and the player released before super.onDestroy. The page is then
     * blanked.
     */
    @Override
    protected void onDestroy() {
        stopRecorder();
        removeFromStack(this);
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        super.onDestroy();
        webView.loadUrl("about:blank");


    }

    public void onEvent(PayFailedEvent event) {

    }

    /**
     * Reloads with cookies synced for targetUrl, the same way a successful REQUEST_REFRESH result
     * does.
     */
    @Override
    public void onEvent(RefreshEvent event) {
        super.onEvent(event);
        {
            CookieUtils.syncCookies(targetUrl);
            webView.reload();
        }
    }

    /**
     * Forwarded only when a share dialog has been opened, since that dialog waits for these
     * responses.
     */
    public void onEvent(WxResponseEvent event) {
        if (shareDialog != null) {
            shareDialog.onEvent(event);
        }
    }

    /**
     * Back steps through web history or leaves full screen while either applies. Otherwise back
     * closes the page with result 99. Other keys keep their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack() || webViewController.isFullScreen())) {
            result = webViewController.handleBack(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * WebView.onPause is called through reflection, and any lookup or call failure is only logged.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (pauseWithPage) {
            pausePlayer();
        }
        try {
            Method m = this.webView.getClass().getMethod("onPause");
            m.invoke(this.webView, (Object[]) null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the page through AftJsCallback.onRestart when the activity comes back from being
     * stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (webView != null) {
            webView.loadUrl("javascript:AftJsCallback.onRestart()");
        }
    }

    /**
     * A player that is not playing is restarted unless pauseWithPage is set, in which case the
     * page must start it again. WebView.onResume is reached through reflection, as in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (reloadOnResume) {
            LejentUtils.loadPage(webView, targetUrl);
        }
        if (player != null) {
            if (!player.isPlaying() && !pauseWithPage) {
                player.start();
            }
        }
        try {
            Method m = this.webView.getClass().getMethod("onResume");
            m.invoke(this.webView, (Object[]) null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public int getStackSize() {
        return activityStack.size();
    }

    /**
     * Returns the oldest entry. Stack.get throws ArrayIndexOutOfBoundsException when the stack is
     * empty.
     */
    public BaseBrowserActivity getStackRoot() {
        return activityStack.get(0);
    }

    /**
     * Hook for subclasses. onCreate calls it after the controller is initialized and before the
     * first page load.
     */
    public void addJsInterfaces() {

    }

    /**
     * 从启动Intent中读取url、分享及统计参数
     */
    public void readIntentExtras() {
        // Missing share strings become "", shareable defaults to false, shareFrom to -1 and the
        // ids to 0. An adRef of -1 means absent; any other value is logged and tracked as an event
        // named by the key followed by the value, for example the key plus "7".
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        if (b != null) {
            targetUrl = b.getString("TARGET_URL");
            String title = b.getString("SHARE_TITLE");
            shareTitle = title == null ? "" : title;
            String content = b.getString("SHARE_CONTENT");
            shareContent = content == null ? "" : content;
            String targetUrlExtra = b
                    .getString("SHARE_TARGET_URL");
            shareTargetUrl = targetUrlExtra == null ? "" : targetUrlExtra;
            String image = b.getString("SHARE_IMAGE");
            shareImage = image == null ? "" : image;
            shareable = b.getBoolean("SHARE_ABLE", false);
            shareFrom = b.getInt("SHARE_FROM", -1);
            messageId = b.getLong("MESSAGE_ID");
            activityId = b.getInt("ACTIVITY_ID");
            postId = b.getLong("POST_ID");
            int adRef = b.getInt(PreferenceKeys.adRef, -1);
            if (adRef != -1) {
                LogUtils.d("AnalyticsConstant", "ADVERTISEMENT_REFERENCE = " + adRef);
                AnalyticsFacade.trackEvent(PreferenceKeys.adRef + adRef, this);
            }
        }
    }

    public int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Builds a new builder from the current fields on every call, so a later parseShareJson takes
     * effect. Message, activity and share-from ids are added only when the page was launched with
     * extras. The share icon appears only when the page is shareable and showShareIcon is true.
     */
    public void setupShare() {
        shareBuilder = new ShareContent.ShareInfoBuilder(shareTargetUrl, shareTitle, shareContent);
        shareBuilder.setDialogEnabled(true);
        if (getIntent().getExtras() != null) {
            shareBuilder.setMessageId(messageId).setActivityId(activityId)
                    .setShareFrom(shareFrom);
        }
        if (shareable) {
            if (showShareIcon) {
                setRightIconRes(R.drawable.selector_share_detail);
            }
            if (TextUtils.isEmpty(shareImage)) {
                shareBuilder.setIconRes(R.drawable.ic_launcher);
            } else {
                shareBuilder.setImage(shareImage);
            }
        }
    }

    /**
     * Each call builds a new dialog and replaces the reference that onActivityResult and
     * WxResponseEvent forward to. On success, the page is told doShareSuccess(-1) instead of the
     * actual share type, which goes only to the tracker.
     */
    public void showShareDialog() {
        shareDialog = new AdoptDialog(this, shareBuilder.build(),
                new AdoptDialog.ShareListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onShareSuccess(int shareType) {
                        ToastUtil.showMessage("分享成功");
                        new SocialShareTracker(
                                4,
                                postId, messageId,
                                activityId, shareFrom, shareType)
                                .send();
                        notifyShareSuccess(-1);
                    }

                    @Override
                    public void onShareFailed() {
                    }
                });
        shareDialog.show();
    }

    /**
     * Downloads the right-button image with a 5-second connect timeout and a 10-second read
     * timeout. Any failure yields null, which leaves the icon unchanged. onPostExecute runs on the
     * UI thread, where the icon can be set.
     */
    class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
        protected Bitmap loadBitmap(String... params) {
            URL url;
            Bitmap bitmap = null;
            try {
                url = new URL(params[0]);
                URLConnection conn = url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                bitmap = BitmapFactory.decodeStream(conn.getInputStream());
            } catch (Exception e) {

            }
            return bitmap;
        }

        protected void onBitmapLoaded(Bitmap bitmap) {
            if (bitmap != null) {
                setRightIcon(bitmap);
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            onBitmapLoaded(bitmap);
        }
    }
}
