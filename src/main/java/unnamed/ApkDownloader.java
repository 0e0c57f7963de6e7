/*
 * Keeps the announced update (version, message, APK address) in one app-wide instance and
 * downloads that APK on a background thread. The data goes through a temporary ".part" file and is
 * renamed to the version's file name when complete. isApkDownloaded and installApk look for that
 * name. The setters must run before download, startDownload or installApk, because the file name
 * comes from version and internalVersion.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.lorvifen.homework.application.LorvifenApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version's APK (the update check sets its address and version) into the app's
 * external files, under a name made from the version, and opens it for installing.
 */
public class ApkDownloader {
    private static ApkDownloader instance;

    public interface DownloadListener2 {
        /** progress in percent; tick counts the progress reports. */
        void onDownloadProgress(int progress, int tick);

        /** exeResult 0: no storage to download to; 1: the download failed or finished. */
        void onDownloadFinished(boolean isSucceed, String apkPath, int exeResult);
    }

    /**
     * Starts empty rather than null so the file name can always be built, even before
     * setVersionInfo.
     */
    private String version = "";
    private int internalVersion;
    private String messageTime;
    private String messageTitle;
    private String messageContent;
    private String apkUrl;
    private DownloadListener2 listener;
    /**
     * Volatile because the download thread clears it while the caller's thread reads it to refuse
     * a second download.
     */
    private volatile boolean downloading;

    public static synchronized ApkDownloader getInstance() {
        if (instance == null) {
            instance = new ApkDownloader();
        }
        return instance;
    }

    public void setVersionInfo(String version, int internalVersion) {
        this.version = version == null ? "" : version;
        this.internalVersion = internalVersion;
    }

    public void setMessageInfo(String time, String title, String content) {
        this.messageTime = time;
        this.messageTitle = title;
        this.messageContent = content;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public void setDownloadListener(DownloadListener2 listener) {
        this.listener = listener;
    }

    /**
     * Returns null when external storage is not available; callers treat that as having nowhere to
     * store the file.
     */
    private static File apkDir() {
        Context context = LorvifenApplication.getInstance();
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    private File apkFile() {
        File dir = apkDir();
        // For example, version "2.1" and internal version 35 give "update_2.1_35.apk". A new
        // announced version therefore never matches an older file.
        return dir == null ? null : new File(dir, "update_" + version + "_" + internalVersion + ".apk");
    }

    /** True when the APK of the version last announced is fully downloaded. */
    public static boolean isApkDownloaded() {
        File file = getInstance().apkFile();
        // A zero-length file counts as not downloaded.
        return file != null && file.isFile() && file.length() > 0;
    }

    /**
     * Downloads url in the background for the update check. Returns 1 when this version is already
     * downloaded, 2 when there is nowhere to store it, 0 when a download started or is running.
     */
    public int download(int what, String url) {
        // The address is stored first, so a later startDownload or retry uses it even when this
        // call returns early.
        setApkUrl(url);
        if (isApkDownloaded()) {
            return 1;
        }
        if (apkFile() == null) {
            return 2;
        }
        // apkFile() is not null here, because the check above returned 2 in that case.
        startDownload(what, apkFile().getName());
        return 0;
    }

    /** Downloads the APK now, reporting to the listener; apkName is the file name to store. */
    public void startDownload(int what, final String apkName) {
        // A second call while a download runs returns without reporting anything to the listener.
        if (downloading) {
            return;
        }
        final File dir = apkDir();
        if (dir == null || apkUrl == null) {
            if (listener != null) {
                // Failure code 0 means there is no storage. Code 1 means there is storage but no
                // address was set.
                listener.onDownloadFinished(false, null, dir == null ? 0 : 1);
            }
            return;
        }
        downloading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File target = apkFile();
                // Data goes to the ".part" file. The name that isApkDownloaded checks appears only
                // after the whole stream has been copied and renamed.
                File part = new File(dir, (apkName == null ? target.getName() : apkName) + ".part");
                boolean ok = false;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    // This is -1 when the server sends no length. Progress is then never reported,
                    // but the download still runs.
                    long total = conn.getContentLength();
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[16 * 1024];
                        long done = 0;
                        int tick = 0;
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (listener != null && total > 0) {
                                // The product is taken in long, so large files do not overflow.
                                // For example, 8 MB done of 16 MB gives 50. tick goes 0, 1, 2 for
                                // each reported chunk.
                                listener.onDownloadProgress((int) (done * 100 / total), tick++);
                            }
                        }
                    }
                    ok = part.length() > 0 && part.renameTo(target);
                } catch (Exception e) {
                    LogUtil.e("ApkDownloader", "download " + apkUrl + " failed: " + e);
                    // The partial file is removed, so a later attempt starts from nothing.
                    part.delete();
                }
                // The flag is cleared before the listener is told, so the listener can start
                // another download from onDownloadFinished.
                downloading = false;
                if (listener != null) {
                    listener.onDownloadFinished(ok, ok ? target.getAbsolutePath() : null, 1);
                }
            }
        }).start();
    }

    /** Opens the downloaded APK with the package installer. */
    public void installApk() {
        File file = apkFile();
        if (file == null || !file.isFile()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The intent is started from the application context, not from an activity, and that needs
        // a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        LorvifenApplication.getInstance().startActivity(intent);
    }
}
