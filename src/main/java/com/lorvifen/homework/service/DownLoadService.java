/*
 * A started service that checks for an app update at most once per schedule and, if the server
 * offers one, hands it to ApkDownloader to fetch. A start command posts a DownloadTimerTask on a
 * main-looper Handler. That task runs the check only when the local hour is 0 to 4, and passes the
 * server reply to handleUpdateResponse. That method stores the update dialog settings in the
 * "download_sp" preferences and starts the download. The scheduled flag is shared by startTimer,
 * the task, onEvent and handleUpdateResponse. It is cleared wherever the pending task is removed
 * or a reply is handled, so a later onStartCommand can post a fresh task. A network error reposts
 * the same task after ten minutes.
 */
package com.lorvifen.homework.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.volley.VolleyError;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiCallback;
import unnamed.NetworkManager2;
import unnamed.ApkDownloader;
import unnamed.AppLogger;
import de.greenrobot.event.EventBus;
import unnamed.ResultCodeParser;
import unnamed.StringHolder;

public class DownLoadService extends Service {

    /**
     * 10 * 60000 = 600000 ms, ten minutes; the only delay used, and only when the update request
     * fails.
     */
    public static final int RETRY_INTERVAL_MS = 10 * 60000;

    public static final int UPDATE_MODE_FORCE = 5;

    public static final int UPDATE_MODE_OPTIONAL = 6;

    public static final int UPDATE_MODE_NONE = 2;

    /**
     * Compared with the front_or_back value; a reply whose front_or_back equals this value starts
     * no download.
     */
    public static final int STATE_IDLE = 0;

    /**
     * 3 * 24 * 3600 * 1000 = 259200000 ms, three days, which still fits in an int.
     */
    public static final int MAX_CACHE_AGE_MS = 3 * 24 * 3600 * 1000;

    /**
     * Set to the service itself in each onStartCommand.
     */
    Context context;

    /**
     * The task instance most recently posted by startTimer; kept so cancellation can remove
     * exactly that Runnable from the handler.
     */
    DownloadTimerTask timerTask;

    /**
     * True while a task is posted or in flight; startTimer posts nothing while it is set.
     */
    private boolean scheduled = false;

    /**
     * Bound to the main looper, so the posted task, including its hour check and request, runs on
     * the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());





    /**
     * The reply is a JSON array: element 0 is a result code read by ResultCodeParser, and element
     * 1 is a JSON object string. Only status 0 is acted on, and a null reply is ignored.
     */
    private void handleUpdateResponse(String json) {
        if (json == null) return;

        try {
            JSONArray arr = new JSONArray(json);

            int status = ResultCodeParser.getStatus(arr.getString(0));
            if (status == 0) {
                JSONObject resObj = new JSONObject(arr.getString(1));
                // optInt yields 0 when a key is missing, so a reply without "update" or
                // "front_or_back" starts no download.
                int needUpdate = resObj.optInt("update");
                int uploadModel = resObj.optInt("front_or_back");

                if (needUpdate == 1 &&
                        uploadModel != STATE_IDLE) {
                    // getInt and getString throw JSONException when a key is absent; the catch
                    // below then cancels any pending task.
                    int forceUpdate = resObj.getInt("need_confirm");
                    String apkUrl = resObj.getString("update_url");
                    String version = resObj.getString("version");
                    String dialogContent = resObj.getString("message_content");
                    String dialogTitle = resObj.getString("message_title");
                    String dialogTime = resObj.getString("time");
                    int internalVersion = resObj.optInt("internal_version", 0);
                    SharedPreferences sp = getSharedPreferences("download_sp", Context.MODE_PRIVATE);

                    // need_confirm == 0 means the update dialog must be shown
                    if (forceUpdate == 0) {
                        // "front" is true unless front_or_back is exactly 1; for example, 2 stores
                        // true and 1 stores false.
                        sp.edit().putBoolean("force", true)
                                .putString("dialog_title", dialogTitle)
                                .putString("dialog_content", dialogContent)
                                .putString("btn_string", resObj.optString("button_content"))
                                .putString("img_url", resObj.optString("update_image_url", ""))
                                .putString("apk_url", apkUrl)
                                .putString("version", version)
                                .putBoolean("front", (uploadModel != 1))
                                .putInt("internal_version", internalVersion)
                                .apply();
                    } else {
                        // Only the flag is reset; the dialog keys from an earlier forced update
                        // stay in the preferences.
                        sp.edit().putBoolean("force", false).apply();
                    }

                    // Version, message and URL are handed to the downloader before download is
                    // called with the same URL.
                    ApkDownloader apkDownloader = ApkDownloader.getInstance();
                    apkDownloader.setVersionInfo(version, internalVersion);
                    apkDownloader.setMessageInfo(dialogTime, dialogTitle, dialogContent);
                    apkDownloader.setApkUrl(apkUrl);
                    int downloadState = apkDownloader.download(3, apkUrl);
                    // Download states 1 and 2 also end the schedule, so the next start command can
                    // post a new check.
                    if ((downloadState == 2 ||
                            downloadState == 1)
                            && handler != null && timerTask != null) {
                        AppLogger.debug("DownloadService", "downLoadTimer cancel because download finished json error");
                        handler.removeCallbacks(timerTask);
                        scheduled = false;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            if (handler != null && timerTask != null) {
                AppLogger.debug("DownloadService", "downLoadTimer cancel because download finished json error");
                handler.removeCallbacks(timerTask);
                scheduled = false;
            }
        }
    }

    class DownloadTimerTask implements Runnable {
        @Override
        public void run() {
            AppLogger.debug("DownLoadService", "run downloadTimerTask before time check");
            AppLogger.debug("DownLoadService", "current time:" + new Date());


            // Update checks only run between 0:00 and 5:00
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // For example, at 14:00 the hour is 14. The task then removes itself and clears the
            // flag, and it is not posted again until another start command.
            if (hour < 0 || hour >= 5) {
                if (handler != null) {
                    AppLogger.debug("DownloadService", "downLoadTimer cancel because not the right time");
                    handler.removeCallbacks(this);
                    scheduled = false;
                }

                return;
            }

            AppLogger.debug("DownLoadService", "run downloadTask");
            NetworkManager2 client = NetworkManager2.getInstance();
            client.checkAppUpdate(new ApiCallback<String>() {
                @Override
                public void onError(VolleyError e) {
                    // The same task instance is reposted and scheduled stays true, so startTimer
                    // posts no second copy; the hour check runs again on the retry.
                    handler.postDelayed(DownloadTimerTask.this, RETRY_INTERVAL_MS);
                }

                @Override
                public void onSuccess(String result) {
                    handleUpdateResponse(result);
                    // The task is not reposted after a reply, so a later start command may schedule it again.
                    scheduled = false;
                }
            });
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Registration lets onEvent receive StringHolder posts; onDestroy unregisters the service.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Any StringHolder event cancels the pending check; the holder's content is not read.
     */
    public void onEvent(StringHolder holder) {
        if (handler != null && timerTask != null) {
            handler.removeCallbacks(timerTask);
            scheduled = false;
        }
    }


    /**
     * Posting with no delay runs the first check on the next main-loop turn.
     */
    public void startTimer(Intent intent) {
        AppLogger.debug("DownloadService", "DownloadService:" + scheduled);
        if (!scheduled) {
            AppLogger.debug("DownloadService", "downLoadTimer begin schedule");
            timerTask = new DownloadTimerTask();
            handler.post(timerTask);
            scheduled = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        startTimer(intent);
        // Asks the system to recreate the service after it is killed, without a guaranteed intent
        // redelivery.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the service is only started.
        return null;
    }
}
