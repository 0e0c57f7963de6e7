/*
 * Keeps the list of loading pages in sync with the server and chooses the page id to show on the
 * next start. The constructor restores the current page from the "CURRENT_PAGE" preference. If
 * that page is incomplete, it fetches the page's assets on a new thread. It then bumps the page's
 * show count, takes a snapshot of the known page ids and queues the page-list request. On success,
 * expired pages are deleted first. A response whose MD5 matches the stored one is skipped.
 * Otherwise it is parsed on a new thread, and every page goes through handlePage before
 * "CURRENT_PAGE" is advanced. The error path also deletes expired pages and advances.
 */
package unnamed;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lorvifen.homework.entity.LoadingPage;
import com.lorvifen.homework.utils.LejentUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingPageLoader {
    private final static String TAG = "LoadingPagesInflater";

    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private long currentPageId;
    private LoadingPage currentPage;
    private List<Long> pageIds;
    private long pageStartTime;

    public LoadingPageLoader() {
        // Defaults to id 0 when no page has been stored yet.
        currentPageId = PrefsHelper.getInstance().getFirstLong("CURRENT_PAGE", 0);
        currentPage = LocalDatabase.getInstance().getPage(currentPageId);

        // A separate thread is used because the downloader blocks on network and file I/O.
        if (currentPage != null && !currentPage.isCompleted())
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(TAG, "Load missed image.");
                    new LoadingPageAssetDownloader(currentPage).downloadMissingAssets();
                }
            }).start();

        updateShowTime();

        // This snapshot is taken once, before the request is sent. Later calls to handlePage check
        // against it and do not re-read the database.
        pageIds = LocalDatabase.getInstance().getAllPageIds();
        requestPages();
    }

    /**
     * A page whose id is already in the snapshot is passed to cachePage (savePage). An unknown id
     * goes to refreshPage (updatePage), which may drop the page as expired.
     */
    private void handlePage(LoadingPage page) {
        if (containsPageId(page))
            cachePage(page);
        else
            refreshPage(page);
    }

    private void processResponse(String response) {
        LogUtil.d(TAG, "Process response.");

        try {
            JSONObject responseObject = new JSONObject(response);
            // Only a meta status of 0 with page_type 1 reaches advanceToNextPage. Any other status
            // or page type returns without changing "CURRENT_PAGE".
            if (StatusDecoder.getStatus(responseObject.getString("meta")) == 0) {
                String data = responseObject.getString("data");
                JSONObject dataObject = new JSONObject(data);

                if (dataObject.getInt("page_type") == 1) {
                    JSONArray pages = new JSONArray(dataObject.getString("pages"));
                    LoadingPage page;
                    Gson jsonParser;
                    jsonParser = new Gson();

                    for (int i = 0; i < pages.length(); i++) {
                        JSONObject pageObject = new JSONObject(pages.getString(i));

                        String pageInfo = pageObject.getString("page_info");
                        String activityInfo = pageObject.getString("activity_info");
                        // The activity fields are merged into the page object by editing strings.
                        // For example, page_info {"id":1} becomes {"id":1, and activity_info
                        // {"url":"x"} becomes "url":"x"}, which join into {"id":1,"url":"x"}.
                        if (!TextUtils.isEmpty(activityInfo) && !activityInfo.equals("{}")) {
                            // splice the activity_info fields into the page_info object
                            String activityJsonString = pageInfo.replace("}", ",") +
                                    activityInfo.replace("{", "");
                            LogUtil.d(TAG, "completed page info " + activityJsonString);
                            page = jsonParser.fromJson(activityJsonString, LoadingPage.class);
                        } else {
                            page = jsonParser.fromJson(pageInfo, LoadingPage.class);
                        }
                        handlePage(page);
                    }
                    // This runs only after every page in the array has been handled.
                    advanceToNextPage();
                }
            }
        } catch (JSONException e) {
            // A JSON error stops the loop. Pages handled before it stay saved, but the next page
            // id is not advanced.
            LogUtil.e(TAG, "Exception " + e);
        }
    }

    private void updateShowTime() {
        LogUtil.d(TAG, "update current page show time.");
        if (currentPage != null) {
            // updateShowTimes is called only while the stored count is 0, so a page that has
            // already been shown is left alone.
            if (currentPage.getShowTimes() == 0)
                LocalDatabase.getInstance().updateShowTimes(currentPage);
        }
    }

    private boolean containsPageId(LoadingPage page) {
        for (Long id : pageIds)
            if (id.longValue() == page.getId())
                return true;

        return false;
    }

    private boolean isSameResponse(String response) {
        // The MD5 of the raw response text is compared with the one saved from the previous
        // differing response. The default is an empty string when none has been saved.
        String oldMd5 = PrefsHelper.getInstance().getFirstString("LOADING_PAGE_MD5", "");
        String md5 = Md5Utils.computeMd5(response);

        if (md5.equals(oldMd5))
            return true;

        // The new MD5 is saved before the response is parsed. A response that later fails to parse
        // is therefore treated as "the same" the next time it arrives.
        PrefsHelper.getInstance().putFirstString("LOADING_PAGE_MD5", md5).commit();
        return false;
    }

    private void requestPages() {
        FormRequest request = new FormRequest.Builder().setUrl(LejentUtils.LOADING_PAGE_SERVER_URL + "/system/get_loading_pages/")
                .addParam("platform", "a")
                .addParam("device_pixel", LejentUtils.getScreenWidth() + "x" + LejentUtils.getScreenHeight())
                .setSuccessListener(new ResponseListener())
                .setErrorListener(new ErrorListener())
                .build();

        NetworkManager.getInstance().addToRequestQueue(request);
    }

    private void cachePage(LoadingPage page) {
        LocalDatabase.getInstance().savePage(page);
        new LoadingPageAssetDownloader(page).downloadMissingAssets();
    }

    private void advanceToNextPage() {
        long currentId = currentPageId;
        // The next id is stored only in preferences for the next construction. The currentPage and
        // currentPageId fields stay unchanged.
        long pageId = LocalDatabase.getInstance().getNextPageId(currentPage);

        LogUtil.d(TAG, "Next page id is " + pageId);
        PrefsHelper.getInstance().putFirstLong("CURRENT_PAGE", pageId).commit();
    }

    private void refreshPage(LoadingPage page) {
        // The server date is in milliseconds and the page expiry is in seconds. For example, a
        // date of 1,700,000,000,000 ms gives 1,700,000,000 s, and any page whose expiry is at or
        // below that is not stored. With no server date, no expiry check is done.
        String lastResponseDate = BaseRequest.lastResponseDate;
        if (!TextUtils.isEmpty(lastResponseDate)) {
            Date lastResponse = new Date(lastResponseDate);
            long time = lastResponse.getTime();
            if (page.getExpiry() <= time / 1000)
                return;
        }

        LocalDatabase.getInstance().updatePage(page);
        new LoadingPageAssetDownloader(page).downloadMissingAssets();
    }

    private void cleanExpiredPages() {
        final String lastResponseDate = BaseRequest.lastResponseDate;
        // The device clock is used only when no server response date has been recorded.
        long time = System.currentTimeMillis();
        if (!TextUtils.isEmpty(lastResponseDate)) {
            Date lastResponse = new Date(lastResponseDate);
            time = lastResponse.getTime();
        }

        // Image paths are read before the rows are deleted, because the paths come from those
        // rows.
        List<String> imagePaths = LocalDatabase.getInstance().getExpiredImagePaths(time / 1000);
        LocalDatabase.getInstance().deleteExpiredPages(time / 1000);

        if (imagePaths != null)
            for (String path : imagePaths)
                LejentUtils.deleteFile(path);
    }

    public LoadingPage getCurrentPage() {
        return currentPage;
    }

    class ResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(final String response) {
            // Expired pages are deleted on every response, whether it is new or a repeat.
            cleanExpiredPages();

            if (isSameResponse(response)) {
                LogUtil.d(TAG, " The same one.");
                // A repeated response still advances the page, so the shown page rotates without
                // reprocessing.
                advanceToNextPage();
                return;
            }

            // Parsing runs on a new thread because handlePage starts blocking downloads.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    processResponse(response);
                }
            }).start();
        }
    }

    class ErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            cleanExpiredPages();
            // Advancing on error lets the rotation go on from the pages already stored while
            // offline.
            advanceToNextPage();
        }
    }

}
