/*
 * Gathers app-wide facts and startup steps behind static calls and one lazily created instance.
 * The version name and internal version come from app resources, the channel comes from
 * LejentUtils, and the install id comes from stored preferences. Startup work is split in two:
 * resetDatabase clears notifications and then syncs the current user's local database, and
 * initServices starts notifications, log upload and the download service.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.receiver.LejentBaiduReceiver;
import com.lorvifen.homework.service.DownLoadService;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;

public class AppInfo {
    private static AppInfo instance;

    /**
     * Synchronized so two threads calling at once cannot each create an instance; the one instance
     * then lives for the rest of the process.
     */
    public static synchronized AppInfo getInstance() {
        if (instance == null) {
            instance = new AppInfo();
        }
        return instance;
    }

    /**
     * 1 when this version runs for the first time (a new install or an upgrade), else 0.
     */
    public int getLaunchState() {
        // TextUtils.equals treats null safely. With a recorded previous version "2.3" and a
        // current "2.4" the result is 1. With no recorded previous version it is also 1, unless
        // the resource name is null too.
        return TextUtils.equals(VersionHelper.getInstance().getPreviousVersion(), getVersionName()) ? 0 : 1;
    }

    public String getInstallId() {
        return PrefsHelper.getInstance().getFirstString("INSTALL_ID", null);
    }

    public static String getVersionName() {
        return LorvifenApplication.getInstance().getResources().getString(R.string.version);
    }

    public static int getInternalVersion() {
        return LorvifenApplication.getInstance().getResources().getInteger(R.integer.internal_version);
    }

    public static String getChannelId() {
        return LejentUtils.getChannel();
    }

    public static void startPush(Context context) {
        LejentBaiduReceiver.startPush(context);
    }

    public static void resetDatabase(Context context) {
        NotificationHelper.clearNotifications(context);

        // The database is keyed by the current user id, so each user gets their own store under
        // the name taken from resources; it is opened before the sync uses it.
        LocalDatabase db = LocalDatabase.getInstance(context,
                context.getResources().getString(R.string.db_name), UserInfo.getInstance()
                .getUserId());

        DatabaseSync.syncDatabase(db.open());
    }

    public static void startupHook(Context context) {

    }

    public static void initServices(Context context) {
        NotificationHelper.initNotifications(context);
        LogUploader.upload(context);
        context.startService(new android.content.Intent(context, DownLoadService.class));
    }
}
