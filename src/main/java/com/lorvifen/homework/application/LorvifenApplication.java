/*
 * Sets up the app process and keeps the signed-in user's profile in preferences. attachBaseContext
 * records the singleton and, on API levels below 21, may open a dex-loading screen and block until
 * a marker file disappears. onCreate does full setup only in the main process: it installs a crash
 * handler, rebuilds the UserInfo singleton from PrefsHelper, derives loginStatus, and initialises
 * image loading, the WeChat API, analytics and a storage receiver. Login flows then call
 * saveLoginUser, onLoginSuccess or onLoginFailed, and logout calls clearUserData, all on the same
 * preference keys loadUserInfo reads, so any key rename must be made in every one of them.
 */
package com.lorvifen.homework.application;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.lorvifen.homework.activity.DexLoadingActivity;
import com.lorvifen.homework.activity.RegisterActivity;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.LejentUtils.LoginStatus;
import com.lorvifen.homework.utils.UserInfo;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AnswerFetcher;
import unnamed.CookieUtils;
import unnamed.OkHttpImageDownloader;
import unnamed.ImageLoader2;
import unnamed.DatabaseFactory;
import unnamed.IdentifierHolder;
import unnamed.AppLog;
import unnamed.TdTracker;
import unnamed.AppInitializer;
import unnamed.PrefsHelper;
import unnamed.DexCacheCleaner;
import unnamed.AnalyticsFacade;
import unnamed.AnalyticsPage;
import unnamed.CrashLogger;

/**
 * Application subclass and process-wide holder: its static fields are shared by every caller in
 * the process, and its instance methods read and write the default PrefsHelper store.
 */
public class LorvifenApplication extends Application implements AnalyticsPage {
    private static final String TAG = "LorvifenApplication";
    /**
     * Assigned in attachBaseContext, before installMultiDex runs, so getInstance is non-null from
     * then on in every process, including ones where onCreate skips its setup.
     */
    static LorvifenApplication instance;
    /**
     * Stays INIT_S until initSession or setLoginStatus replaces it.
     */
    static LoginStatus loginStatus = LoginStatus.INIT_S;
    public static IWXAPI wxApi;
    public static boolean debugEnabled = false;
    private static MediaStateReceiver mediaStateReceiver;
    public static Boolean initialized = false;
    /**
     * Starts true so reads made before registerMediaReceiver report mounted. It is atomic because
     * MediaStateReceiver writes it while isExternalStorageMounted may be read from other threads.
     */
    private static AtomicBoolean externalStorageMounted = new AtomicBoolean(true);
    public static boolean analyticsEnabled = true;
    /**
     * Marker file used as a handshake: installMultiDex creates it and then polls until something
     * deletes it.
     */
    private static final String dexPath = "/sdcard/dex";

    /**
     * Returns null if called before attachBaseContext has run.
     */
    public static LorvifenApplication getInstance() {
        return instance;
    }

    /**
     * Returns a JSON string with "mac" and "device_id". device_id is taken from telephony first,
     * then the MAC, then ANDROID_ID, whichever is first non-empty. For example, with no phone
     * permission and neither address file present, the result holds only device_id set to
     * ANDROID_ID. Any exception gives null.
     */
    public static String getDeviceInfo(Context context) {
        try {
            org.json.JSONObject json = new org.json.JSONObject();
            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = null;
            // Without READ_PHONE_STATE the telephony lookup is skipped entirely, so device_id
            // stays null and a fallback is used.
            if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                device_id = tm.getDeviceId();
            }
            // MAC address of wlan0, or of eth0 when wlan0 is missing
            String mac = null;
            FileReader fstream = null;
            try {
                fstream = new FileReader("/sys/class/net/wlan0/address");
            } catch (FileNotFoundException e) {
                try {
                    fstream = new FileReader("/sys/class/net/eth0/address");
                } catch (FileNotFoundException e2) {
                    fstream = null;
                }
            }
            // Only the first line of the sysfs file is read; if reading throws, mac stays null.
            if (fstream != null) {
                BufferedReader in = null;
                try {
                    in = new BufferedReader(fstream, 1024);
                    mac = in.readLine();
                } catch (IOException e) {
                } finally {
                    if (fstream != null) {
                        try {
                            fstream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // With org.json, putting a null value removes the key, so a missing MAC leaves "mac"
            // out of the result instead of writing null.
            json.put("mac", mac);
            // TextUtils.isEmpty treats null and "" alike, so an empty telephony ID also falls
            // through to the next source.
            if (TextUtils.isEmpty(device_id)) {
                device_id = mac;
            }
            if (TextUtils.isEmpty(device_id)) {
                device_id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            }
            json.put("device_id", device_id);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * From API 23 on, it asks for the runtime grant through checkSelfPermission, called by
     * reflection; any reflective failure counts as not granted. Below 23 it asks PackageManager
     * whether the permission was granted for this package.
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean ok = false;
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                Class<?> clazz = Class.forName("android.content.Context");
                Method method = clazz.getMethod("checkSelfPermission", String.class);
                int rest = (Integer) method.invoke(context, permission);
                if (rest == PackageManager.PERMISSION_GRANTED) {
                    ok = true;
                } else {
                    ok = false;
                }
            } catch (Exception e) {
                ok = false;
            }
        } else {
            PackageManager pm = context.getPackageManager();
            if (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                ok = true;
            }
        }
        return ok;
    }

    public static boolean isExternalStorageMounted() {
        return externalStorageMounted.get();
    }

    /**
     * Despite the parameter name, it answers whether the calling process has exactly this process
     * name. It finds its own pid in the running-process list and compares names. It returns false
     * when its pid is not listed.
     */
    private boolean isProcessRunning(String packageName) {
        int pid = android.os.Process.myPid();
		AppLog.d(TAG, "my pid " + pid);
		ActivityManager manager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		boolean isRunning = false;
		for (ActivityManager.RunningAppProcessInfo processInfo : manager
				.getRunningAppProcesses()) {
			AppLog.d(TAG, "info pid " + processInfo.pid);
			if (processInfo.pid == pid) {
				AppLog.d(TAG, " process name " + processInfo.processName + " "
						+ packageName);
				// Exact equality, so a name such as the main name plus a ":suffix" does not match.
				isRunning = processInfo.processName.equals(packageName);
				break;
			}
		}
		return isRunning;
    }

    /**
     * Returns at once. A new thread decodes the icon at 50×50 and saves it through ImageLoader2.
     * An empty URL does nothing, and failures are only logged.
     */
    private void cacheUserIcon(final String url) {
        AppLog.d("CacheImage", "user icon url: " + url);
        Thread thread = new Thread() {
            @Override
            public synchronized void run() {
                try {
                    if (!TextUtils.isEmpty(url)) {
                        Bitmap bmp = ImageLoader2.decodeBitmap(url, 50, 50);
                        ImageLoader2.saveBitmap(url, bmp);
                        AppLog.d("CacheImage", "cache user image success");
                    }
                } catch (Exception e) {
                    AppLog.e("CacheImage", "cache user image error! " + e);
                }
            }
        };
        thread.start();
    }

    /**
     * Drops both page-cache keys and persists them in one commit.
     */
    public static void clearPageCache() {
        PrefsHelper.getInstance().removeFirst("LOADING_PAGE_MD5").removeFirst("CURRENT_PAGE").commit();
    }

    /**
     * Below API 21 this runs once per app version. If the stored DEX_INSTALL differs from the
     * current version, it starts DexLoadingActivity, creates the marker and waits, then records
     * the version so later launches skip it. If the marker already exists, createNewFile returns
     * false and no version is stored, so the next launch tries again.
     */
    private void installMultiDex() {
        long ts = System.currentTimeMillis();
        AppLog.d(TAG, "installMultiDex " + android.os.Process.myPid());
        if (Build.VERSION.SDK_INT < 21) {
            String key = PrefsHelper.getInstance().getFirstString("DEX_INSTALL", "");
            String ver = LejentUtils.getAppVersion();
            // The process named com.lorvifen.chaochao.dex never starts the activity or waits on
            // itself; only other processes do.
            if (!key.equals(ver) && !isProcessRunning("com.lorvifen.chaochao.dex")) {
                Intent intent = new Intent(this, DexLoadingActivity.class);
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                File file = new File(dexPath);
                try {
                    if (file.createNewFile()) {
                        // wait until the marker file is removed, at most 20 seconds
                        while (file.exists() && (System.currentTimeMillis() - ts < 20 * 1000)) {
                            Thread.sleep(100);
                        }
                        PrefsHelper.getInstance().putFirstString("DEX_INSTALL", ver).commit();
                    }
                } catch (IOException e) {
                    // A failure still records the version, so a failed attempt is not repeated on
                    // the next launch.
                    PrefsHelper.getInstance().putFirstString("DEX_INSTALL", ver).commit();
                } catch (InterruptedException e) {
                    PrefsHelper.getInstance().putFirstString("DEX_INSTALL", ver).commit();
                }
            }
        }
        AppLog.d(TAG, "installMultiDex sec " + android.os.Process.myPid());
        // Runs on every API level, in every process except the dex one.
        if (!isProcessRunning("com.lorvifen.chaochao.dex")) {
            DexCacheCleaner.clean(this);
        }
    }

    /**
     * Inner receiver that only writes the static mount flag. Eject and removed clear it
     * immediately, while mounted re-reads the real storage state. The other registered actions
     * (shared, unmounted, checking) arrive here but change nothing.
     */
    class MediaStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_EJECT)
                    || action.equals(Intent.ACTION_MEDIA_REMOVED)) {
                externalStorageMounted.set(false);
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                externalStorageMounted.set(Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED));
            }
        }
    }

    /**
     * Reads the current state into the flag before registering, so the flag is correct before the
     * first broadcast arrives. The receiver is kept in a static field.
     */
    private void registerMediaReceiver() {
        externalStorageMounted.set(Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED));
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_CHECKING);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file: URI, and an IntentFilter that declares no scheme would
        // not match them.
        filter.addDataScheme("file");
        filter.setPriority(1000);
        mediaStateReceiver = new MediaStateReceiver();
        registerReceiver(mediaStateReceiver, filter);
    }

    /**
     * Order matters. The in-memory UserInfo is cleared before loading so no stale fields survive.
     * The userID that loadUserInfo fills then decides the status: -1, the default when USER is
     * absent, means anonymous. Otherwise the stored LOGIN_STATUS is used, or
     * ACCOUNT_PREPARE_LOGIN_S if none is stored.
     */
    private void initSession() {
        clearUserInfo();
        loadUserInfo();
        if (UserInfo.getInstance().userID == -1) {
            loginStatus = LoginStatus.ANONYMOUS_USER_S;
        } else {
            int i = PrefsHelper.getInstance().getFirstInt("LOGIN_STATUS", LoginStatus.ACCOUNT_PREPARE_LOGIN_S.getIndex());
            loginStatus = LoginStatus.intToEnum(i);
        }
        AppLog.d(TAG, "loginStatus " + getInstance().getLoginStatus());
        // Image loader, WeChat handle and analytics settings are created here, so they exist only
        // in the process that runs onCreate's setup.
        initImageLoader();
        initWeChatApi();
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        MobclickAgent.enableEncrypt(true);
        MobclickAgent.setCatchUncaughtExceptions(true);
    }

    /**
     * Removes the stored TOKEN and every cookie; used by both logout and failed login.
     */
    public void clearToken() {
        PrefsHelper.getInstance().removeCookie("TOKEN");
        CookieUtils.clearAllCookies();
    }

    /**
     * Configures the global ImageLoader: 3 threads, FIFO queue, a 50 × 1024 × 1024 =
     * 52,428,800-byte disk cache with MD5 file names, and a 5 × 1024 × 1024 = 5,242,880-byte LRU
     * memory cache. Downloads go through OkHttpImageDownloader.
     */
    private void initImageLoader() {
        LorvifenApplication application = LorvifenApplication.getInstance();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(application).threadPoolSize(3)
                .threadPriority(3).tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory().diskCacheSize(50 * 1024 * 1024)
                .memoryCache(new LruMemoryCache(5 * 1024 * 1024)).diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .denyCacheImageMultipleSizesInMemory().imageDownloader(new OkHttpImageDownloader(getApplicationContext()))
                .imageDecoder(new BaseImageDecoder(true)).defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Fills the static wxApi, which stays null until initSession has run in the main process.
     */
    private void initWeChatApi() {
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Exceptions are swallowed, so a failed write is silent.
     */
    public void saveAccountBalance(int amount) {
        try {
            PrefsHelper.getInstance().putFirstInt("ACCOUNT_BALANCE", amount).commit();
        } catch (Exception e) {
        }
    }

    /**
     * from is passed on as an extra; only the value 1 also adds FLAG_ACTIVITY_CLEAR_TOP.
     */
    public void openRegisterActivity(Context context, int from) {
        Intent intent = new Intent();
        intent.setClass(context, RegisterActivity.class);
        if (from == 1) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", from);
        context.startActivity(intent);
    }

    public void setLoginStatus(LoginStatus status) {
        LorvifenApplication.loginStatus = status;
    }

    public void saveSecretUserId(String secretId) {
        PrefsHelper.getInstance().putFirstString("SECRET_USER_ID", secretId).commit();
    }

    /**
     * response must be a JSON array whose element at index 1 is a string holding a JSON object.
     * That object fills UserInfo, and then every profile field, plus password and source, is saved
     * in one commit. Any exception is swallowed; if it happens before initWithJSONObject, nothing
     * changes. USER stores the numeric id, while USER_ID stores the telephone string, the same key
     * saveLogin writes its account to.
     */
    public void saveLoginUser(String response, String password, String source) {
        try {
            org.json.JSONArray obj = new org.json.JSONArray(response);
            String resultString = obj.getString(1);
            org.json.JSONObject result = new org.json.JSONObject(resultString);
            UserInfo.getInstance().initWithJSONObject(result);
            PrefsHelper.getInstance().putFirstInt("USER", UserInfo.getInstance().userID)
                    .putFirstString("USER_NAME", UserInfo.getInstance().getName())
                    .putFirstString("ICON_URL", UserInfo.getInstance().iconURL)
                    .putFirstString("TELEPHONE_NUMBER", UserInfo.getInstance().getTelephone())
                    .putFirstInt("ACCOUNT_BALANCE", UserInfo.getInstance().getAccount_balance())
                    .putFirstString("PASSWORD", password).putFirstString("SOURCE", source)
                    .putFirstString("USER_ID", UserInfo.getInstance().getTelephone())
                    .putFirstString("NUM_ACCEPTED", UserInfo.getInstance().getNum_accepted())
                    .putFirstString("NUM_ACCEPTING", UserInfo.getInstance().getNum_accepting())
                    .putFirstString("NUM_POST", UserInfo.getInstance().getNum_post())
                    .putFirstString("NUM_REPLY", UserInfo.getInstance().getNum_reply())
                    .putFirstString("NUM_SEARCH", UserInfo.getInstance().getNum_search())
                    .putFirstString("STAR_SIGN", UserInfo.getInstance().getStar_sign())
                    .putFirstString("SEXTUAL", UserInfo.getInstance().getSextual())
                    .putFirstString("AGE", UserInfo.getInstance().getAge())
                    .putFirstString("GRADE", UserInfo.getInstance().getGrade())
                    .putFirstString("BIRTH_DAY", UserInfo.getInstance().getBirthdayString())
                    .putFirstString("QQ", UserInfo.getInstance().getQQ())
                    .putFirstInt("NUM_ATTENTION", UserInfo.getInstance().getAttentionNum())
                    .putFirstInt("NUM_FUN", UserInfo.getInstance().getFanNum())
                    .putFirstString("INVITE_CODE", UserInfo.getInstance().getInviteCode())
                    .putFirstString("USER_TYPE", UserInfo.getInstance().getUserType())
                    .putFirstString("USED_INVITE_CODE", UserInfo.getInstance().getUsedInviteCode())
                    .putFirstInt("USER_CERTIFY", UserInfo.getInstance().getUserCertify())
                    .putFirstString("SECRET_USER_ID", UserInfo.getInstance().getSecretId())
                    .commit();
            // Reached only when parsing and the commit completed without an exception; the icon
            // cache then refreshes in the background.
            AnswerFetcher.getInstance().refresh();
            cacheUserIcon(UserInfo.getInstance().iconURL);
        } catch (Exception e) {
        }
    }

    /** A login a web page made (JsBridge.doLogin): its account, password and source, kept as saveLoginUser keeps them. */
    public void saveLogin(String account, String password, String source) {
        // Touches only these three keys; UserInfo and the other profile keys are left as they
        // were.
        PrefsHelper.getInstance().putFirstString("USER_ID", account).putFirstString("PASSWORD", password)
                .putFirstString("SOURCE", source).commit();
    }

    /**
     * isLogout reads this flag, and onLoginSuccess resets it to false.
     */
    public void setLogoutFlag(boolean is) {
        PrefsHelper.getInstance().putFirstBoolean("IS_LOGOUT_MAN", is).commit();
    }

    /**
     * Runs before onCreate in every process of the app. Because installMultiDex can wait up to 20
     * seconds, process start can block here for that long.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        installMultiDex();
        AppLog.d(TAG, "attachBaseContext over.");
    }

    /**
     * Re-saves only profile counters and attributes from the in-memory UserInfo; identity,
     * password and token keys are untouched. It writes USER_FCLOVER, which saveLoginUser does not.
     */
    public void saveUserDetails() {
        PrefsHelper.getInstance().putFirstInt("ACCOUNT_BALANCE", UserInfo.getInstance().getAccount_balance())
                .putFirstString("NUM_ACCEPTED", UserInfo.getInstance().getNum_accepted())
                .putFirstString("NUM_ACCEPTING", UserInfo.getInstance().getNum_accepting())
                .putFirstString("NUM_POST", UserInfo.getInstance().getNum_post())
                .putFirstString("NUM_REPLY", UserInfo.getInstance().getNum_reply())
                .putFirstString("NUM_SEARCH", UserInfo.getInstance().getNum_search())
                .putFirstString("STAR_SIGN", UserInfo.getInstance().getStar_sign())
                .putFirstString("SEXTUAL", UserInfo.getInstance().getSextual())
                .putFirstString("AGE", UserInfo.getInstance().getAge())
                .putFirstString("GRADE", UserInfo.getInstance().getGrade())
                .putFirstString("BIRTH_DAY", UserInfo.getInstance().getBirthdayString())
                .putFirstString("QQ", UserInfo.getInstance().getQQ())
                .putFirstInt("NUM_ATTENTION", UserInfo.getInstance().getAttentionNum())
                .putFirstInt("NUM_FUN", UserInfo.getInstance().getFanNum())
                .putFirstInt("USER_CERTIFY", UserInfo.getInstance().getUserCertify())
                .putFirstInt("USER_FCLOVER", UserInfo.getInstance().getFcloverLevel())
                .commit();
    }

    /**
     * Copies stored values into the singleton. An absent USER gives userID -1, which initSession
     * treats as anonymous. ACCOUNT_BALANCE defaults to -1, INSTALL_ID, USER_NAME and
     * TELEPHONE_NUMBER to null, and the other strings to "". PASSWORD, SOURCE, USER_ID and the
     * invite-code keys are not read back.
     */
    public void loadUserInfo() {
        UserInfo userInfo = UserInfo.getInstance();
        userInfo.installId = PrefsHelper.getInstance().getFirstString("INSTALL_ID", null);
        userInfo.setUserId(PrefsHelper.getInstance().getFirstInt("USER", -1));
        userInfo.setUserName(PrefsHelper.getInstance().getFirstString("USER_NAME", null));
        userInfo.setTelephone(PrefsHelper.getInstance().getFirstString("TELEPHONE_NUMBER", null));
        userInfo.setAccount_balance(PrefsHelper.getInstance().getFirstInt("ACCOUNT_BALANCE", -1));
        userInfo.iconURL = PrefsHelper.getInstance().getFirstString("ICON_URL", "");
        userInfo.setNum_accepted(PrefsHelper.getInstance().getFirstString("NUM_ACCEPTED", ""));
        userInfo.setNum_accepting(PrefsHelper.getInstance().getFirstString("NUM_ACCEPTING", ""));
        userInfo.setNum_post(PrefsHelper.getInstance().getFirstString("NUM_POST", ""));
        userInfo.setNum_reply(PrefsHelper.getInstance().getFirstString("NUM_REPLY", ""));
        userInfo.setNum_search(PrefsHelper.getInstance().getFirstString("NUM_SEARCH", ""));
        userInfo.setSextual(PrefsHelper.getInstance().getFirstString("SEXTUAL", ""));
        userInfo.setStar_sign(PrefsHelper.getInstance().getFirstString("STAR_SIGN", ""));
        userInfo.setAge(PrefsHelper.getInstance().getFirstString("AGE", ""));
        userInfo.setGrade(PrefsHelper.getInstance().getFirstString("GRADE", ""));
        userInfo.setBirthdayString(PrefsHelper.getInstance().getFirstString("BIRTH_DAY", ""));
        userInfo.setQQ(PrefsHelper.getInstance().getFirstString("QQ", ""));
        userInfo.setFanNum(PrefsHelper.getInstance().getFirstInt("NUM_FUN", 0));
        userInfo.setAttentionNum(PrefsHelper.getInstance().getFirstInt("NUM_ATTENTION", 0));
        userInfo.setUserCertify(PrefsHelper.getInstance().getFirstInt("USER_CERTIFY", 0));
        userInfo.setFcloverLevel(PrefsHelper.getInstance().getFirstInt("USER_FCLOVER", 0));
        userInfo.setSecretId(PrefsHelper.getInstance().getFirstString("SECRET_USER_ID", ""));
        AppLog.d("loading UserInfo", userInfo.toString());
    }

    /**
     * Removes the account keys with one commit, then clears subject caches and tokens. With USER
     * gone, the next initSession yields ANONYMOUS_USER_S. SECRET_USER_ID, INSTALL_ID and
     * IS_LOGOUT_MAN are not removed, so loadUserInfo can still restore the secret id.
     */
    public void clearUserData() {
        PrefsHelper.getInstance().removeFirst("USER");
        PrefsHelper.getInstance().removeFirst("USER_NAME");
        PrefsHelper.getInstance().removeFirst("TELEPHONE_NUMBER");
        PrefsHelper.getInstance().removeFirst("ACCOUNT_BALANCE");
        PrefsHelper.getInstance().removeFirst("PASSWORD");
        PrefsHelper.getInstance().removeFirst("SOURCE");
        PrefsHelper.getInstance().removeFirst("USER_ID");
        PrefsHelper.getInstance().removeFirst("ICON_URL");
        PrefsHelper.getInstance().removeFirst("NUM_ACCEPTED");
        PrefsHelper.getInstance().removeFirst("NUM_ACCEPTING");
        PrefsHelper.getInstance().removeFirst("NUM_POST");
        PrefsHelper.getInstance().removeFirst("NUM_REPLY");
        PrefsHelper.getInstance().removeFirst("NUM_SEARCH");
        PrefsHelper.getInstance().removeFirst("SEXTUAL");
        PrefsHelper.getInstance().removeFirst("STAR_SIGN");
        PrefsHelper.getInstance().removeFirst("AGE");
        PrefsHelper.getInstance().removeFirst("GRADE");
        PrefsHelper.getInstance().removeFirst("BIRTH_DAY");
        PrefsHelper.getInstance().removeFirst("QQ");
        PrefsHelper.getInstance().removeFirst("sign_in_status");
        PrefsHelper.getInstance().removeFirst("sign_in_last_time");
        PrefsHelper.getInstance().removeFirst("INVITE_CODE");
        PrefsHelper.getInstance().removeFirst("USER_TYPE");
        PrefsHelper.getInstance().removeFirst("USED_INVITE_CODE");
        PrefsHelper.getInstance().removeFirst("USER_CERTIFY");
        PrefsHelper.getInstance().removeFirst("VERIFIED_SIP");
        PrefsHelper.getInstance().removeFirst("LOGIN_STATUS");
        PrefsHelper.getInstance().removeFirst("ORIGINAL_EXPIRY");
        PrefsHelper.getInstance().removeFirst("USER_FCLOVER");
        PrefsHelper.getInstance().removeFirst("SHOW_SYN");
        // Follows the same pattern as the chained calls elsewhere: the removals above are followed
        // by a single commit.
        PrefsHelper.getInstance().commit();
        clearSubjectCache();
        clearToken();
    }

    /**
     * Removes ten fixed subject-name keys. A subject cached under any other key is not cleared
     * here.
     */
    public void clearSubjectCache() {
        String[] keys = new String[10];
        keys[0] = "数学";
        keys[1] = "英语";
        keys[2] = "语文";
        keys[3] = "历史";
        keys[4] = "政治";
        keys[5] = "地理";
        keys[6] = "物理";
        keys[7] = "化学";
        keys[8] = "生物";
        keys[9] = "其他";
        for (String key : keys) {
            PrefsHelper.getInstance().removeFirst(key);
        }
        PrefsHelper.getInstance().commit();
    }

    /**
     * Resets only the in-memory singleton; stored preferences stay.
     */
    public void clearUserInfo() {
        UserInfo.getInstance().clearAll();
    }

    public boolean isLogout() {
        return PrefsHelper.getInstance().getFirstBoolean("IS_LOGOUT_MAN", false);
    }

    public LoginStatus getLoginStatus() {
        return loginStatus;
    }

    /**
     * Runs in every process, but setup happens only when the process name is exactly
     * com.lorvifen.chaochao; other processes get no crash handler, session, receiver or analytics.
     * The crash handler is installed first, so later setup failures reach it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.d(TAG, "on create start.");
        if (isProcessRunning("com.lorvifen.chaochao")) {
            AppLog.i("SVR", "application::onCreate +++++ ");
            LorvifenApplication.instance = this;
            Thread.setDefaultUncaughtExceptionHandler(CrashLogger.getInstance());
            AppInitializer.init(this);
            initSession();
            if (TdTracker.isEnabled("TD_ENABLED", this)) {
                String channel = LejentUtils.getChannel();
                // The channel event is skipped for one specific channel value.
                if (!TextUtils.equals(channel, "cn_afanti_yingyongbao")) {
                    TdTracker.trackEvent("LEJENT_CHANNEL");
                }
            }
            registerMediaReceiver();
            AnalyticsFacade
                    .trackEvent("starting_afanti", this);
            AppLog.d(TAG, "on create end.");
        }
    }

    /**
     * Call this after UserInfo.userID holds the new user, as saveLoginUser sets it, because the
     * per-user "video_storage" database is opened with that id. Persisting LOGIN_STATUS lets the
     * next initSession restore the success state.
     */
    public void onLoginSuccess() {
        LorvifenApplication.getInstance().setLogoutFlag(false);
        LorvifenApplication.getInstance().setLoginStatus(LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        DatabaseFactory factory = DatabaseFactory.create(getApplicationContext(), "video_storage", UserInfo.getInstance().userID);
        factory.open();
        factory.close();
        PrefsHelper.getInstance().putFirstInt("LOGIN_STATUS", LoginStatus.ACCOUNT_LOGIN_SUCCESS_S.getIndex()).commit();
        AppLog.d(TAG, "loginStatus " + getInstance().getLoginStatus());
    }

    /**
     * Only the stored status changes; the in-memory loginStatus keeps its value until
     * setLoginStatus or the next initSession.
     */
    public void onLoginFailed() {
        PrefsHelper.getInstance().putFirstInt("LOGIN_STATUS", LoginStatus.ACCOUNT_LOGIN_FAILED_S.getIndex()).commit();
        clearToken();
    }

    /**
     * Reports TAG as the analytics page name.
     */
    @Override
    public String getPageName() {
        return TAG;
    }

    /**
     * Delegates to the IdentifierHolder singleton.
     */
    public String getIdentifier() {
        return IdentifierHolder.getInstance().getValue();
    }
}
