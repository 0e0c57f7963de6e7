/*
 * Startup helper built on AlarmScheduler. It reads a whiteboard flag once from PrefsHelper.
 * startServicesAndSync starts LejentService, runs launch-state-dependent sync, flushes analytics
 * events and enables LejentAndroidReceiver. rescheduleAlarm exposes the inherited repeating alarm.
 * getInstance creates the instance lazily, with no locking.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.receiver.LejentAndroidReceiver;
import com.lorvifen.homework.service.LejentService;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;

/**
 * app 第一次运行处理类
 */
public class AppFirstRunManager extends AlarmScheduler {

    private static AppFirstRunManager instance;
    private boolean whiteboardEnabled = true;
    private boolean flagLoaded = false;
    /**
     * Computed once at class load. It is true on API 14 or later, unless Build.BRAND + Build.MODEL
     * equals the one string excluded here.
     */
    public static boolean isSupportedDevice = Build.VERSION.SDK_INT >= 14 && !TextUtils.equals(Build.BRAND + Build.MODEL, "rk30sdkKORIDY H28");
    private static String lastValue;

    public static AppFirstRunManager getInstance() {
        if (instance == null) {
            instance = new AppFirstRunManager();
        }
        return instance;
    }

    private AppFirstRunManager() {
        this.loadWhiteboardFlag();
    }

    private void prepareLocalData() {
    }

    private void prepareSyncData() {
    }

    private void prepareCloudData() {
    }

    /**
     * Sets the "is_first_ano_pull" flag when no install id is stored, then branches on AppInfo's
     * launch state. State 1 records an install through NetworkManager2, and state 0 requests
     * answers on a new thread. Any other state does nothing more.
     */
    private void startupSync() {

        // 本地没有安装 id
        if (UserInfo.getInstance().installId == null) {
            // commit is synchronous and blocks until the flag is written.
            PrefsHelper.getInstance().putFirstBoolean("is_first_ano_pull", true).commit();
        }

        final int status = AppInfo.getInstance().getLaunchState();

        if (status == 1) {
            prepareSyncData();
            NetworkManager2.getInstance().recordInstall(new InstallUploadInfo());
        } else if (status == 0) {
            prepareLocalData();
            // The request runs on a separate plain thread, not the caller's.
            new Thread() {
                @Override
                public void run() {
                    ClientInfo info = new ClientInfo();
                    AnswerFetcher.getInstance().request(info);
                }
            }.start();
        }
    }

    /**
     * flagLoaded limits the read to once per instance. The value defaults to true when
     * "show_whiteboard" is absent.
     */
    private void loadWhiteboardFlag() {
        if (!flagLoaded) {
            whiteboardEnabled = PrefsHelper.getInstance().getFirstBoolean(
                    "show_whiteboard", true);
            flagLoaded = true;
        }
    }

    /**
     * 启用广播接收器
     */
    private void enableReceiver() {
        ComponentName receiver = new ComponentName(LorvifenApplication.getInstance(),
                LejentAndroidReceiver.class);
        PackageManager pm = LorvifenApplication.getInstance().getPackageManager();
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * 已登录时初始化
     */
    public void syncOnLogin(Context context) {
        // The init call runs only for ACCOUNT_LOGIN_SUCCESS_S; any other login status does
        // nothing.
        if (LorvifenApplication.getInstance().getLoginStatus() == LejentUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
            DuoMengAds.init(context);
        }
    }

    /**
     * 是否启动白板
     */
    public boolean isWhiteboardEnabled() {
        return this.whiteboardEnabled;
    }

    /** 1 when the whiteboard (tutoring) is on, else 0. */
    public int getWhiteboardState() {
        return this.whiteboardEnabled ? 1 : 0;
    }

    /**
     * 同步
     */
    public void startServicesAndSync() {
        // Throwable is caught, so a failure to start the service is logged and the sync, flush and
        // receiver steps still run.
        try {
            LorvifenApplication.getInstance().startService(
                    new Intent(LorvifenApplication.getInstance(), LejentService.class));
        } catch (Throwable e) {
            LogUtil.error("AppFirstRun", "starting service, error " + e);
        }
        // 同步启动
        startupSync();
        // 发送已记录的统计事件
        AnalyticsFacade.flushEvents();
        enableReceiver();
    }

    /**
     * 设置 AlarmManager 重复定时任务
     */
    public void rescheduleAlarm() {
        // Delegates to AlarmScheduler, which cancels the old alarm before arming the new one.
        scheduleAlarm();
    }


    public void stop() {
    }

}
