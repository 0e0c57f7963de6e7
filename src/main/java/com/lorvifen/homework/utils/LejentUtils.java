/*
 * Static helpers the rest of the app calls directly. They cover URL constants built from one
 * system property, a login-state enum with a login gate, pixel sizes from the system display
 * metrics, install and device details, and MD5 hashing for passwords and files. Also here are
 * image-path creation, WebView loading and analytics keys. The only shared mutable state is
 * paySource, the image counter and one Random. Everything else reads the application instance or
 * system resources on each call. dip2px, toPx, getAppVersion and check forward unchanged to
 * another method here.
 */
package com.lorvifen.homework.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.EditText;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.QuestionDetailActivity;
import com.lorvifen.homework.activity.RegisterActivity;
import com.lorvifen.homework.application.LorvifenApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import unnamed.AnalyticsFacade;
import unnamed.CookieUtils;
import unnamed.LogUtil;

/**
 * App-wide helpers: server addresses, login checks, screen sizes, version and file helpers.
 */
public class LejentUtils {

    private static final String TAG = "LejentUtils";

    /**
     * The one server setting: the origin (no trailing slash) of the app's server, from the Java
     * system property "lejent.server". Every URL below is built from it.
     */
    public static final String SERVER_HOST = origin(System.getProperty("lejent.server", "http://127.0.0.1:18080"));

    // Base addresses; callers append "/path/".
    public static final String SERVER_URL = SERVER_HOST;
    /**
     * Every base address is the same string, so changing SERVER_HOST moves all of them at once.
     */
    public static final String SECONDARY_SERVER_URL = SERVER_HOST;
    public static final String BASE_URL = SERVER_HOST;
    public static final String API_BASE_URL = SERVER_HOST;
    public static final String LOGIN_SERVER_URL = SERVER_HOST;
    public static final String LOADING_PAGE_SERVER_URL = SERVER_HOST;
    public static final String ALIVE_SERVER_URL = SERVER_HOST;
    /** Full URL for answer like / error feedback (ImageSearchFeedback). */
    public static final String ANSWER_FEEDBACK_URL = SERVER_HOST + "/image_search/answer_feedback/";

    /** Where the last payment was started from (AppDialogs sets 3). */
    public static int paySource;

    /**
     * Anchored at both ends: exactly 11 digits with a leading 1. Spaces, dashes or a "+86" prefix
     * fail.
     */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    /**
     * Shared by all threads. incrementAndGet gives each newImagePath call in this process its own
     * suffix.
     */
    private static final AtomicInteger imageCounter = new AtomicInteger();
    /**
     * One unseeded Random serves getRandomParam, so the names differ between runs.
     */
    private static final Random random = new Random();

    /**
     * Each status carries a fixed int index, so a status can be saved as an int and read back
     * through getIndex and intToEnum.
     */
    public enum LoginStatus {
        INIT_S(0), ANONYMOUS_USER_S(1), ACCOUNT_PREPARE_LOGIN_S(2), ACCOUNT_LOGIN_SUCCESS_S(3), ACCOUNT_LOGIN_FAILED_S(4);

        private final int index;

        LoginStatus(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        /** The status stored under this index; INIT_S for an unknown index. */
        public static LoginStatus intToEnum(int index) {
            // For example, 3 gives ACCOUNT_LOGIN_SUCCESS_S, while 9 or -1 falls back to INIT_S, so
            // an unknown saved value reads as not logged in.
            for (LoginStatus status : values()) {
                if (status.index == index) {
                    return status;
                }
            }
            return INIT_S;
        }
    }

    private static String origin(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    // ---- screen ----

    public static int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 is
        // 27.5 + 0.5, which gives 28 px. System metrics are used, so no Context is needed.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(float dp) {
        return dpToPx(dp);
    }

    public static int toPx(float dp) {
        return dpToPx(dp);
    }

    public static int getScreenWidth() {
        // Read from system resources, so this needs no Context either.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    // ---- app / device info ----

    /** The install channel from the manifest meta-data UMENG_CHANNEL, "" when not set. */
    public static String getChannel() {
        try {
            // Reads the app's own manifest meta-data. A missing key, missing meta-data or a failed
            // lookup all give "". Bundle.get with String.valueOf also turns a numeric value such
            // as 1001 into "1001".
            Context context = LorvifenApplication.getInstance();
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.get("UMENG_CHANNEL") != null) {
                return String.valueOf(metaData.get("UMENG_CHANNEL"));
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getChannel", e);
        }
        return "";
    }

    public static String getVersionName() {
        // The version comes from the string resource R.string.version, not from the package
        // manager.
        return LorvifenApplication.getInstance().getResources().getString(R.string.version);
    }

    public static String getAppVersion() {
        return getVersionName();
    }

    /** The platform sent as "platform" by Gson requests: "a" for Android. */
    public static String getPlatform() {
        return "a";
    }

    /** The CPU ABIs of the device, comma separated. */
    @SuppressWarnings("deprecation")
    public static String getSupportedAbis() {
        // From API 21 the ABIs come from SUPPORTED_ABIS. Older devices join the one or two legacy
        // fields, giving for example "armeabi-v7a,armeabi".
        if (Build.VERSION.SDK_INT >= 21) {
            return TextUtils.join(",", Build.SUPPORTED_ABIS);
        }
        return TextUtils.isEmpty(Build.CPU_ABI2) ? Build.CPU_ABI : Build.CPU_ABI + "," + Build.CPU_ABI2;
    }

    /** A random name (8 lower-case letters) for the signed request parameter. */
    public static String getRandomParam() {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < 8; n++) {
            // Each character is uniform over 'a' to 'z', so there are 26^8 possible names, and two
            // calls can still return the same one.
            sb.append((char) ('a' + random.nextInt(26)));
        }
        return sb.toString();
    }

    // ---- account ----

    /** The password as sent to the server: the lower-case MD5 hex of its UTF-8 bytes. */
    public static String encryptPassword(String password) {
        // A null password gives null rather than throwing.
        if (password == null) {
            return null;
        }
        try {
            // Every Java platform must provide MD5 and UTF-8, so the catch only turns the checked
            // exceptions into an unchecked one.
            return toHex(MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An 11-digit mobile number starting with 1. */
    public static boolean isValidPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    public static boolean isLoggedIn(Context context) {
        // The context argument is not used. The status comes from the application instance, and
        // only ACCOUNT_LOGIN_SUCCESS_S counts as logged in.
        return LorvifenApplication.getInstance().getLoginStatus() == LoginStatus.ACCOUNT_LOGIN_SUCCESS_S;
    }

    /** True when logged in; otherwise opens the login screen and returns false. */
    public static boolean checkLogin(Context context) {
        if (isLoggedIn(context)) {
            return true;
        }
        Intent intent = new Intent(context, RegisterActivity.class);
        // Starting an Activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return false;
    }

    public static boolean check(Context context) {
        return checkLogin(context);
    }

    // ---- web views ----

    public static void loadUrl(WebView webView, String url) {
        if (webView != null && !TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /** Loads a page with the app's cookies copied into the WebView first. */
    public static void loadPage(WebView webView, String url) {
        if (!TextUtils.isEmpty(url)) {
            // Cookies are synced before loading, and only for a non-empty URL.
            CookieUtils.syncCookies(url);
        }
        loadUrl(webView, url);
    }

    public static void loadWebView(WebView webView, String url) {
        if (webView != null) {
            // JavaScript is turned on before loadUrl, so scripts run on the first load. A null
            // view skips both steps.
            webView.getSettings().setJavaScriptEnabled(true);
        }
        loadUrl(webView, url);
    }

    // ---- files ----

    /** A new, unused path for a JPEG in the app's image folder. */
    public static String newImagePath() {
        Context context = LorvifenApplication.getInstance();
        // getExternalFilesDir returns null when external storage is unavailable, and the internal
        // files folder is used instead.
        File base = context.getExternalFilesDir(null);
        File dir = new File(base != null ? base : context.getFilesDir(), "images");
        // A failed mkdirs is only logged, and the path is still returned.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LogUtil.w(TAG, "cannot create " + dir);
        }
        // The name is the time in milliseconds, "_", then the counter, so two calls in the same
        // millisecond still differ, for example 5000_1.jpg and 5000_2.jpg.
        String name = System.currentTimeMillis() + "_" + imageCounter.incrementAndGet() + ".jpg";
        return new File(dir, name).getAbsolutePath();
    }

    /** True when the file exists and its MD5 equals md5 (case ignored). */
    public static boolean isFileValid(String path, String md5) {
        // An empty path or an empty expected hash gives false without reading the disk.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(md5)) {
            return false;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return false;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Reading in 8 KB blocks hashes large files without loading them whole.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            // toHex gives lower-case hex and the comparison ignores case, so an upper-case
            // expected hash also matches.
            return md5.equalsIgnoreCase(toHex(digest.digest()));
        } catch (Exception e) {
            LogUtil.e(TAG, "isFileValid " + path, e);
            return false;
        } finally {
            // The finally block releases the stream on every path, including the early return and
            // the exception.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // Returns false both when nothing is at the path and when the delete fails.
        return file.exists() && file.delete();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xff turns the signed byte into a value from 0 to 255, so byte -1 becomes "ff".
            // %02x keeps the leading zero, so 0x0a gives "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // ---- views ----

    /** The trimmed text of an edit box, "" when empty. */
    public static String getInputText(EditText editText) {
        // A null view or a null Editable both give "". Otherwise surrounding whitespace is
        // trimmed.
        if (editText == null || editText.getText() == null) {
            return "";
        }
        return editText.getText().toString().trim();
    }

    /** The tip shown when a history list is empty; type 2 is the word lookup history. */
    public static String getEmptyTip(int type) {
        // Any type other than 2 gets the search-history tip.
        return type == 2 ? "暂无查词记录" : "暂无搜索记录";
    }

    /** An endless spin around the view's centre, for loading images. */
    public static Animation createLoadingAnimation() {
        // The angle runs from 0 to 359 rather than 360, so the last frame differs from the first
        // when the animation repeats.
        RotateAnimation animation = new RotateAnimation(0, 359,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        // With an INFINITE repeat the spin never ends by itself, so the caller must clear or
        // cancel it.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }

    /** Scrolls the question page to its answer once the answer view is laid out. */
    public static void scrollToAnswer(QuestionDetailActivity activity) {
        if (activity != null) {
            // A null activity is ignored; otherwise the work is handed to the activity's
            // onAnswerViewLayout.
            activity.onAnswerViewLayout();
        }
    }

    // ---- analytics ----

    public static void trackEvent(String eventName) {
        AnalyticsFacade.trackEvent(eventName, null);
    }

    /** Turns a button text into an event-name part: every run of non letters/digits becomes "_". */
    public static String toEventKey(String text) {
        if (text == null) {
            return "";
        }
        // Trims first, then replaces each run of non-letter, non-digit characters with one "_".
        // For example, "Buy now!" becomes "Buy_now_" and "确 定" becomes "确_定".
        return text.trim().replaceAll("[^\\p{L}\\p{N}]+", "_");
    }
}
