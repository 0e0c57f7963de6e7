/*
 * Hands a URL to the system DownloadManager, saving into the app's external Downloads folder under
 * a name guessed from the URL, with a notification that stays after completion.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

/** Files a web page offers for download go to the system's download manager. */
public class DownloadHelper {

    /** Queues url into the app's Downloads folder; returns the download id, or -1. */
    public static long startDownload(Context context, String url) {
        try {
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Request rejects a URI that is not http or https with an exception, which the catch
            // turns into a logged error, a toast and -1.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, null, null));
            return manager.enqueue(request);
        } catch (Exception e) {
            LogUtil.e("DownloadHelper", "download " + url + " failed: " + e);
            ToastUtil.show("下载失败");
            return -1;
        }
    }
}
