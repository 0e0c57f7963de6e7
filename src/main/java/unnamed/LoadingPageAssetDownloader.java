/*
 * Downloads a loading page's ad image and background image whenever the local copy fails a
 * validity check against its expected MD5. downloadMissingAssets calls downloadFile, downloadFile
 * calls saveFile, and saveFile calls notifyIfCompleted, all on the calling thread, because the
 * OkHttp call uses the blocking execute(). Each file is written under a public pictures file named
 * by its expected MD5. Its MD5 is then recomputed and compared with both of the page's digests,
 * and every match sets the matching local path. After each saved file the page is stored in
 * LocalDatabase if it now reports itself complete.
 */
package unnamed;

import android.os.Environment;
import android.text.TextUtils;

import com.lorvifen.homework.entity.LoadingPage;
import com.lorvifen.homework.utils.LejentUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okio.BufferedSink;
import okio.Okio;

public class LoadingPageAssetDownloader {
    private static String TAG = "LoadingPageInflater";

    private LoadingPage loadingPage;

    public LoadingPageAssetDownloader(LoadingPage loadingPage) {
        this.loadingPage = loadingPage;
    }

    /**
     * Close errors are swallowed so that a failed close does not stop saveFile from going on to
     * check the file's MD5.
     */
    private void closeQuietly(final Closeable obj) {
        if (obj != null) {
            try {
                obj.close();
            } catch (final Exception igored) {
            }
        }
    }

    /**
     * An IOException from the request or the body read is ignored. In that case nothing is saved,
     * and the page's local path keeps its old value.
     */
    private void downloadFile(String url, String md5) {
        OkHttpClient client = NetworkManager.getInstance().getOkHttpClient();
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(url)
                .build();

        try {
            okhttp3.Response response = client.newCall(request).execute();
            // The whole body is read into memory before anything is written to disk.
            byte[] bytes = response.body().bytes();
            saveFile(bytes, md5);
        } catch (IOException ignored) {
        }
    }

    private void saveFile(byte[] data, String md5) {
        LogUtil.d(TAG, "file io pid " + Thread.currentThread().getId());

        // The file name comes from the expected MD5, not the URL, so an asset that is downloaded
        // again overwrites the same file.
        File file = FileNameUtils.getPublicFile(md5, Environment.DIRECTORY_PICTURES);
        if (file != null) {
            BufferedSink sink = null;
            try {
                sink = Okio.buffer(Okio.sink(file));
                sink.write(data);
            } catch (IOException e) {
                LogUtil.e("LoadingPagesInflater", "Error: " + e);
            } finally {
                // The sink is closed here, before the MD5 is computed below, so that buffered
                // bytes are flushed to the file first.
                closeQuietly(sink);
            }

            String fileMd5 = Md5Utils.computeMd5(file);
            LogUtil.d(TAG, "File md5 " + fileMd5);
            LogUtil.d(TAG, "page ad md5 " + loadingPage.getBgMd5() + " AD " + loadingPage.getAdMd5());

            // The two checks are independent. If the ad and background digests are equal, one file
            // sets both paths. If the content matches neither digest, no path changes.
            if (TextUtils.equals(fileMd5, loadingPage.getAdMd5()))
                loadingPage.setADLocalPath(file.getAbsolutePath());
            if (TextUtils.equals(fileMd5, loadingPage.getBgMd5()))
                loadingPage.setBackgroundLocalPath(file.getAbsolutePath());

            // This runs after every saved file, so a page with two downloads is checked twice and
            // is stored as soon as both paths are valid.
            notifyIfCompleted();
        }
    }

    private void notifyIfCompleted() {
        LogUtil.d(TAG, "page id " + loadingPage.getId());
        if (loadingPage.isCompleted())
            LocalDatabase.getInstance().saveCompletedPage(loadingPage);
    }

    /**
     * Both URLs must be non-empty. Otherwise neither asset is fetched, even if only one of them is
     * missing.
     */
    public void downloadMissingAssets() {
        if (TextUtils.isEmpty(loadingPage.getAdContent()) || TextUtils.isEmpty(loadingPage.getAdBackground()))
            return;

        // Each asset is checked and downloaded on its own, so a valid ad file is kept while only
        // the background is fetched.
        if (!LejentUtils.isFileValid(loadingPage.getADLocalPath(), loadingPage.getAdMd5()))
            downloadFile(loadingPage.getAdContent(), loadingPage.getAdMd5());

        if (!LejentUtils.isFileValid(loadingPage.getBackgroundLocalPath(), loadingPage.getBgMd5()))
            downloadFile(loadingPage.getAdBackground(), loadingPage.getBgMd5());
    }
}
