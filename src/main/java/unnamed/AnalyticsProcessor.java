/*
 * Buffers analytics events in SharedPreferences under "EVENTS" and uploads them, plus up to two
 * log files per call, through NetworkManager2. start decides from the network state and the stored
 * length whether to upload now or report a status. ListenerWrapper sends each status first to this
 * class's onStatus, then to the caller's listener. onStatus appends in-memory events to "EVENTS"
 * on -2, uploads on 0 and handles overflow on 3. The lock serialises preference writes and upload
 * starts, and the uploading flag stops a second events upload from starting while one is in
 * flight.
 */
package unnamed;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.ArrayList;

public class AnalyticsProcessor extends BaseAnalyticsProcessor {
    /**
     * Limit on the stored "EVENTS" string length in characters. Beyond it, start uploads when
     * online or reports status 3 when offline.
     */
    private static final int MAX_EVENTS_LENGTH = 1000;
    // 上传事件
    public static final int UPLOAD_TYPE_EVENTS = 1;
    // 上传文件
    public static final int UPLOAD_TYPE_FILE = 2;

    /**
     * Holds the ListenerWrapper installed by start. It stays in place while its delegate is
     * non-null, so a later start call with another listener does not replace it.
     */
    private BaseAnalyticsProcessor.StatusListener listener;
    /**
     * The list passed to the latest start call, read when status -2 appends it to preferences; it
     * is the caller's own list, not a copy.
     */
    private ArrayList<String> pendingEvents;
    private final Object lock = new Object();
    /**
     * Set before an events upload begins and cleared in both network callbacks.
     */
    private boolean uploading;

    private AnalyticsProcessor() {

        // Device fields are written to preferences once, when the singleton is first created.
        synchronized (this.lock) {
            DeviceInfo2 info = DeviceInfo2.getInstance();
            saveDeviceInfo(info);
        }
        this.uploading = false;
    }

    private void notifyListener(int status) {
        if (this.listener != null) {
            this.listener.onStatus(status);
        }
    }

    private void saveDeviceInfo(DeviceInfo2 info) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("INSTALL_ID", info.getInstallId());
        editor.putString("ANDROID_VERSION", info.getAndroidVersion());
        editor.putString("BRAND", info.getBrand());
        editor.putString("CHANNEL", info.getChannel());
        editor.putString("MODEL", info.getModel());
        editor.putString("MODEL_DISPLAY", info.getModelDisplay());
        // Keys are stored exactly as spelled here, including "TIMESTAP", so any reader must use
        // the same strings.
        editor.putLong("TIMESTAP", info.getTimestamp());
        editor.putString("VERSION", info.getVersion());
        editor.putInt("INTERNAL_VERSION", info.getInternalVersion());
        final double[] location = info.getLocation();
        // Coordinates are stored as strings built by concatenation, so 39.9 becomes "39.9".
        if (location != null && location.length > 0) {
            editor.putString("LATITUDE", "" + info.getLocation()[0]);
            editor.putString("LONGITUDE", "" + info.getLocation()[1]);
        }
        // apply writes asynchronously, so the caller does not block on disk.
        editor.apply();
    }

    /**
     * The holder class is loaded on the first getInstance call, so the constructor runs once,
     * lazily, with JVM class initialisation guarding against concurrent creation.
     */
    static class ProcessorHolder {
        static AnalyticsProcessor instance = new AnalyticsProcessor();
    }

    public static AnalyticsProcessor getInstance() {
        return ProcessorHolder.instance;
    }

    /**
     * Status 0 triggers an upload when BaseAnalyticsProcessor's isUploadDisabled and
     * isUploadAllowed permit it. Status -2 merges pendingEvents into the stored "EVENTS". Status 3
     * goes to handleEventsOverflow. Other values, such as -1 from a failed upload, do nothing
     * here.
     */
    protected void onStatus(int status) {
        if (status == 0) {
            if (!isUploadDisabled() && isUploadAllowed()) {
                uploadPending();
            }
        } else if (status == -2) {
            // Joins stored and new events with ";". Example: stored "a" and pending [b, c] build
            // "a;b;c;", and the trailing separator is removed to give "a;b;c". With nothing stored
            // and nothing pending the result is "".
            StringBuilder builder = new StringBuilder();
            String events = getPreferences().getString("EVENTS", "");
            SharedPreferences.Editor editor = getPreferences().edit();
            if (!TextUtils.isEmpty(events)) {
                builder.append(events);
                builder.append(";");
            }
            for (String event : pendingEvents) {
                builder.append(event);
                builder.append(";");
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            editor.putString("EVENTS", new String(builder)).apply();
        } else if (status == 3) {
            handleEventsOverflow();
        }
    }

    public void start(ArrayList<String> events, BaseAnalyticsProcessor.StatusListener listener) {

        this.pendingEvents = events;
        if (this.listener == null || !this.listener.hasListener()) {
            this.listener = new ListenerWrapper(listener);
        }

        // The decision block runs under the lock, so reading the stored length and starting an
        // upload do not interleave with other preference writers.
        synchronized (this.lock) {

            // This is a length in characters, not a count of events; a missing key counts as 0.
            final int length = getPreferences().getString("EVENTS", "").length();
            // -2：事件保存到本地；3：本地事件过多
            if (NetworkUtils.isNetworkAvailable()) {
                // When online, upload if the store is over the limit or BaseAnalyticsProcessor
                // says an upload is due. Otherwise report -2 so the in-memory events are saved
                // locally.
                if (length > MAX_EVENTS_LENGTH || isUploadDue()) {
                    this.uploadPending();
                } else {
                    this.notifyListener(-2);
                }
            } else {
                // When offline, a store over the limit reports 3 for overflow handling; otherwise
                // -2 saves the events locally.
                if (length > MAX_EVENTS_LENGTH) {
                    this.notifyListener(3);
                } else {
                    this.notifyListener(-2);
                }
            }
        }
    }

    /**
     * Fans out each status with the processor reacting first. For -2, the events are therefore
     * written to preferences before the tracker's listener clears its list.
     */
    class ListenerWrapper implements BaseAnalyticsProcessor.StatusListener {
        private BaseAnalyticsProcessor.StatusListener delegate;

        public ListenerWrapper(BaseAnalyticsProcessor.StatusListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onStatus(int status) {
            AnalyticsProcessor.this.onStatus(status);
            if (this.delegate != null) {
                this.delegate.onStatus(status);
            }
        }

        @Override
        public boolean hasListener() {
            return this.delegate != null;
        }
    }

    void updateDeviceInfo(DeviceInfo2 info) {
        if (info != null) {
            synchronized (this.lock) {
                saveDeviceInfo(info);
            }
        }
    }

    /**
     * 保存位置数据到本地
     */
    public void saveLocation(DeviceInfo2 info) {
        // Only latitude and longitude are rewritten; other saved device fields are left as they
        // are.
        if (info != null) {
            synchronized (this.lock) {
                final double[] location = info.getLocation();
                if (location != null && location.length > 0) {
                    SharedPreferences.Editor editor = getPreferences().edit();
                    editor.putString("LATITUDE", "" + info.getLocation()[0]);
                    editor.putString("LONGITUDE", "" + info.getLocation()[1]);
                    editor.apply();
                }
            }
        }
    }

    /**
     * 如果网络是连接的，那么，上传数据到服务器端，否则什么都不做
     */
    public void flushIfConnected() {
        if (NetworkUtils.isNetworkAvailable()) {
            this.uploadPending();
        }
    }

    /**
     * Runs two independent steps under the lock. First it starts an events upload if the events
     * file exists, none is in flight and "EVENTS" is non-empty. Then it handles up to two files
     * from the log directory.
     */
    public void uploadPending() {
        synchronized (this.lock) {
            File file = new File(getEventsFilePath());
            if (file.exists()) {
                LogUtil.info("AnalyticProcessor", "file exists");
                // Checking and setting the flag inside the lock stops concurrent callers from
                // starting a second events upload while one is in flight.
                if (!this.uploading && !TextUtils.isEmpty(getPreferences().getString("EVENTS", ""))) {
                    this.uploading = true;
                    new EventsUploader().upload();
                }
            }
            String path = StorageUtils.getLogDir("");
            if (path != null) {
                File cacheDir = new File(path);
                if (cacheDir.exists()) {
                    File[] files = cacheDir.listFiles();
                    if (files != null) {
                        // Only the first two entries returned by listFiles are handled per call.
                        // listFiles has no defined order, so which two is unspecified.
                        final int fileNumberLimit = 2;
                        for (int i = 0; i < fileNumberLimit && i < files.length; i++) {
                            File logFile = files[i];
                            final String filePath = logFile.getAbsolutePath();
                            // gzip 文件先尝试删除，删除失败才上传
                            if (!filePath.endsWith("gzip") || !logFile.delete()) {
                                new LogFileUploader().upload(filePath);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uploads the events file with type UPLOAD_TYPE_EVENTS and a token from UploadTokens.
     */
    class EventsUploader {

        public void upload() {
            final String path = AnalyticsProcessor.this.getEventsFilePath();
            final String token = UploadTokens.forEventsFile(path);
            NetworkManager2.getInstance().sendAnalyticsInfo(path, token, UPLOAD_TYPE_EVENTS, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    AnalyticsProcessor.this.uploading = false;
                    // The first status parsed from the response goes through the wrapper, so 0 can
                    // start another upload and -2 or 3 are handled as in onStatus. The file is
                    // then deleted whatever status the response carries.
                    final int status = StatusDecoder.getFirstStatus(response);
                    AnalyticsProcessor.this.notifyListener(status);

                    // 删除文件,上传成功
                    SkinStorage.deleteFile(path);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AnalyticsProcessor.this.uploading = false;
                    // -1 is passed to the listeners; onStatus ignores it.
                    AnalyticsProcessor.this.notifyListener(-1);

                    // Network and timeout errors keep the file for a later attempt. Any other
                    // Volley error, such as a server or parse error, deletes it.
                    if (!(error instanceof NetworkError) && !(error instanceof TimeoutError)) {
                        SkinStorage.deleteFile(path);
                    }
                }
            });
        }
    }

    /**
     * Log files are deleted on success or on a ServerError. Network, timeout and other errors
     * leave them for the next uploadPending.
     */
    class LogFileUploader {
        public void upload(final String path) {
            final String token = UploadTokens.forLogFile(path);
            NetworkManager2.getInstance().sendAnalyticsInfo(path, token, UPLOAD_TYPE_FILE, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    SkinStorage.deleteFile(path);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error instanceof ServerError) {
                        SkinStorage.deleteFile(path);
                    }
                }
            });
        }
    }

}
