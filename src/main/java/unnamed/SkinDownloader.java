/*
 * Drives the download, purchase and apply buttons of a skin list. updateState derives each
 * SkinItem's display state from login, balance, price fields, the chosen skin name and files on
 * disk, and keeps it in a static map keyed by item URL that all buttons share. A click acts on the
 * state the button shows: queue a download, apply a downloaded skin, or open a purchase dialog.
 * Network callbacks later write new states and touch the button only if it still shows the same
 * item. Applying a skin demotes any other entry marked as in use.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;
import com.lorvifen.homework.view.AnimDownloadProgressButton;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class SkinDownloader {
    private static final String TAG = "SkinDownloader";
    /**
     * Shared by every bound button and never cleared, so a state set while a row is off screen is
     * found again when it is rebound. Because it is keyed by URL, two items with one URL share an
     * entry.
     */
    private static ConcurrentHashMap<String, DownloadState> binderStates = new ConcurrentHashMap<>();

    /**
     * Order matters: built-in items are checked first, then paid items, then free ones. With pay
     * type 1 and price 50, a balance of 80 gives STATE_UPDATE. A balance of 30 gives STATE_FAILED
     * when logged in, but still STATE_UPDATE when logged out. A free item whose file is present
     * but whose size differs gets STATE_NEED_BUY, which a click handles like a fresh download.
     */
    private static DownloadState updateState(DownloadState downloadState, SkinItem item) {
        if (isDefaultHost(item.getUrl())) {
            if (isUsing(item)) {
                downloadState.setState(DownloadState.STATE_USING);
            } else {
                downloadState.setState(DownloadState.STATE_USING_PENDING);
            }
        } else if (!isFree(item)) {
            if (canAfford(item)) {
                downloadState.setState(DownloadState.STATE_UPDATE);
            } else if (isLoggedIn()) {
                downloadState.setState(DownloadState.STATE_FAILED);//余额不足
            } else {
                downloadState.setState(DownloadState.STATE_UPDATE);
            }
        } else {
            if (isUsing(item)) {//免费使用中的皮肤
                downloadState.setState(DownloadState.STATE_USING);
            } else if (hasLocalFile(item)) {//免费已下载皮肤
                if (!isDownloaded(item))
                    downloadState.setState(DownloadState.STATE_NEED_BUY);//老版本已下载皮肤
                else
                    downloadState.setState(DownloadState.STATE_USING_PENDING);
            } else {// 未下载皮肤
                downloadState.setState(DownloadState.STATE_IDLE);
            }
        }
        return downloadState;
    }

    private static boolean isLoggedIn() {
        return LorvifenApplication.getInstance().getLoginStatus() == LejentUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S;
    }

    private static boolean isDefaultHost(String url) {
        // An exact match against localhost marks the built-in skin, which updateState only ever
        // puts in a use state, never a download state.
        return TextUtils.equals(url, SkinSettings.DEFAULT_HOST);
    }

    /**
     * Reuses the existing map entry, so references already held, such as the one inside onClick,
     * see later changes.
     */
    private static DownloadState updateState(SkinItem item) {
        String key = item.getUrl();
        DownloadState downloadState = binderStates.get(key);
        if (downloadState == null) {
            downloadState = new DownloadState();
            updateState(downloadState, item);
            binderStates.put(key, downloadState);
        } else {
            updateState(downloadState, item);
        }
        return downloadState;
    }

    public static void bindButton(final SkinItem item, final AnimDownloadProgressButton button, final SkinAdapter adapter) {
        refreshButton(item, button);
        // The tag records which item the button currently shows. Every asynchronous callback
        // compares the tag's URL with its own item before touching the button.
        button.setTag(item);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimDownloadProgressButton btn = (AnimDownloadProgressButton) view;
                // The action follows the state displayed on the button, not the entry recomputed
                // on the next line.
                int state = btn.getState();
                final SkinItem btnTag = (SkinItem) btn.getTag();
                DownloadState downloadState = updateState(item);
                // The event name joins the skin name and the displayed state, e.g.
                // change_skin_blue_2 for a click on a pending-use button.
                AnalyticsFacade.trackEvent("change_skin_" + btnTag.getSkinName() + "_" + state, null);
                switch (state) {
                    case DownloadState.STATE_IDLE:
                    case DownloadState.STATE_NEED_BUY:
                        startDownload(btnTag, btn, adapter);
                        // Set after queueing so the text below reads as downloading while the
                        // request runs; progress callbacks later update the entry.
                        downloadState.setState(DownloadState.STATE_DOWNLOADING);
                        break;
                    case DownloadState.STATE_USING_PENDING:
                        PrefsHelper.getInstance().putFirstBoolean("SKIN_HOME_TIPS", true);
                        downloadState.setState(DownloadState.STATE_USING);
                        useSkin(btnTag, btn, adapter);
                        break;
                    case DownloadState.STATE_UPDATE:
                        // Purchase is asynchronous, so the text set below reflects the recomputed
                        // state until handleBuyResult redraws the button.
                        handleBuy(item, button, adapter);
                        break;
                    default:
                        break;
                }
                // The shared entry decides the text for every branch, including unhandled states,
                // which are simply redrawn.
                updateButtonText(btn, downloadState, item);
            }
        });
    }

    /**
     * A skin counts as downloaded only when its file exists and its byte length equals the size
     * the item declares. A null item or URL, a missing storage directory or any exception gives
     * false.
     */
    private static boolean isDownloaded(SkinItem item) {
        boolean result = false;
        if (item != null && item.getUrl() != null) {
            try {
                String path = getSkinFilePath(item.getUrl(), item.getSkinName());
                if (path != null) {
                    File file = new File(path);
                    if (file.exists() && file.length() == item.getSize())
                        result = true;
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "isNew ? " + item.getUrl() + e);
            }
        }
        return result;
    }


    private static void handleBuy(final SkinItem item, final AnimDownloadProgressButton btn, final SkinAdapter adapter) {
        // Only pay type 1 has a purchase flow; a click on any other pay type does nothing here.
        switch (item.getPayType()) {
            case 1:
                if (LorvifenApplication.getInstance().getLoginStatus() == LejentUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
                    // Without network the dialog is not shown at all.
                    if (!NetworkUtils.checkNetworkOrToast())
                        return;
                    // The request is built and sent only after the user confirms the dialog
                    // showing the price.
                    adapter.showBuyDialog(item.getPrice() + "学币", new SkinAdapter.BuyListener() {
                        @Override
                        public void onConfirm() {
                            FormRequest.Builder builder = new FormRequest.Builder();

                            builder.setRetryCount(1);
                            builder.setUrl(LejentUtils.BASE_URL + "/app_skin/buy_app_skin/");
                            builder.addCommonParams();
                            builder.addParam("pay_type", item.getPayType());
                            builder.addParam("skin_info_id", item.getSkinInfoId());
                            builder.setSuccessListener(new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // An empty body is ignored and the button is left as it was.
                                    // Otherwise the integer status field picks the outcome; optInt
                                    // gives 0 when the field is absent.
                                    if (!TextUtils.isEmpty(response)) {
                                        try {
                                            JSONObject root = new JSONObject(response);
                                            int status = root.optInt("status");
                                            handleBuyResult(status, item, btn, adapter);

                                        } catch (JSONException ex) {
                                            LogUtils.e("ResponseParseError", ex.toString());
                                        }
                                    }
                                }
                            });
                            builder.setErrorListener(new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    ToastUtil.showError("购买失败！");
                                }
                            });
                            NetworkManager.getInstance().addToRequestQueue(builder.build());

                        }
                    });
                } else {
                    adapter.showLogin();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Status 0 marks the item bought, then applies it at once if a complete file is already on
     * disk, or starts its download. Codes 1, 2, 3, 4 and 6 only show a message, and any other code
     * does nothing. The DownloadState objects made here only drive the button text and are not put
     * in the shared map.
     */
    private static void handleBuyResult(int status, final SkinItem item, final AnimDownloadProgressButton btn, SkinAdapter adapter) {
        switch (status) {
            case 0:
                ToastUtil.show("购买成功！");
                item.setPurchaseState(1);
                if (isDownloaded(item)) {
                    DownloadState downloadState = new DownloadState();
                    downloadState.setState(DownloadState.STATE_USING_PENDING);
                    updateButtonText(btn, downloadState, item);
                    useSkin(item, btn, adapter);
                } else {
                    DownloadState downloadState = new DownloadState();
                    downloadState.setState(DownloadState.STATE_IDLE);
                    updateButtonText(btn, downloadState, item);

                    startDownload(item, btn, adapter);
                    // Set after the download is queued so the button switches from idle to
                    // downloading.
                    downloadState.setState(DownloadState.STATE_DOWNLOADING);
                    updateButtonText(btn, downloadState, item);
                }
                break;
            case 1:
                ToastUtil.show("需要登录！");
                break;
            case 3:
                ToastUtil.show("系统错误！");
                break;
            case 2:
                ToastUtil.show("参数错误！");
                break;
            case 6:
                ToastUtil.show("余额不足！");
                break;
            case 4:
                ToastUtil.show("皮肤不存在！");
                break;
        }
    }

    /**
     * Every entry other than the given one that is in STATE_USING, compared by identity, falls
     * back to STATE_USING_PENDING.
     */
    private static void resetOtherUsing(DownloadState downloadState) {
        Collection<DownloadState> downloadStates = binderStates.values();
        for (DownloadState ds : downloadStates) {
            if (ds != downloadState)
                if (ds.getState() == DownloadState.STATE_USING)
                    ds.setState(DownloadState.STATE_USING_PENDING);
        }
    }

    /**
     * Recomputes the item's entry and redraws the button from it; used when binding and after a
     * failed apply.
     */
    private static void refreshButton(SkinItem item, AnimDownloadProgressButton button) {
        DownloadState downloadState = updateState(item);
        updateButtonText(button, downloadState, item);
    }

    private static void updateButtonText(AnimDownloadProgressButton button, DownloadState downloadState, SkinItem item) {
        button.setState(downloadState.getState());
        switch (downloadState.getState()) {
            case DownloadState.STATE_IDLE:
                button.setCurrentText("下载");
                break;
            case DownloadState.STATE_DOWNLOADING:
                button.setCurrentText("下载中");
                break;
            case DownloadState.STATE_USING_PENDING:
                button.setCurrentText("使用");
                break;
            case DownloadState.STATE_USING:
                button.setCurrentText("使用中");
                break;
            case DownloadState.STATE_UPDATE:
                // Pay types 1 and 2 get different labels; any other pay type keeps whatever text
                // the button had.
                if (item.getPayType() == 1)
                    button.setCurrentText("兑换");
                else if (item.getPayType() == 2) {
                    button.setCurrentText("购买");
                }
                break;
            case DownloadState.STATE_NEED_BUY:
                button.setCurrentText("更新");
                break;
            case DownloadState.STATE_FAILED:
                button.setCurrentText("学币不足");
                break;
        }
    }

    /**
     * Keyed by the item URL, the same key updateState and bindButton use. Progress is 0 to 100 as
     * computed in startDownload.
     */
    private static void saveState(String key, int state, int progress) {
        DownloadState downloadState = binderStates.get(key);
        if (downloadState == null)
            downloadState = new DownloadState();
        downloadState.setState(state);
        downloadState.setProgress(progress);
    }


    private static boolean isUsing(SkinItem item) {
        if (item == null)
            return false;
        return TextUtils.equals(SkinSettings.getSkinName(), item.getSkinName());
    }

    private static boolean hasPayType(SkinItem item) {
        return item.getPayType() != 0;
    }

    private static boolean isFree(SkinItem item) {
        // Free means pay type 0 or status 1, so a paid item with status 1 takes the free branch of
        // updateState.
        return !hasPayType(item) || item.getStatus() == 1;
    }

    private static boolean hasLocalFile(SkinItem item) {
        // Any file in the skin directory whose name contains the skin name counts, whatever its
        // size; isDownloaded applies the stricter size check.
        return item == null ? false : SkinSettings.hasSkinFile(item.getSkinName());
    }

    private static boolean canAfford(SkinItem item) {
        // Only pay type 1 can be afforded from the account balance. A price of 50 with a balance
        // of exactly 50 passes.
        return item != null && item.getPayType() == 1 && item.getPrice() <= UserInfo.getInstance().getAccount_balance();
    }

    private static void startDownload(final SkinItem item, final AnimDownloadProgressButton button, final SkinAdapter adapter) {
        // Progress callbacks are posted to this main-looper handler, so the button view is updated
        // on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        String skinUrl = item.getUrl();

        BinaryRequest.Builder builder = new BinaryRequest.Builder();
        builder.setUrl(skinUrl);
        // No retries: a failed download returns the entry to idle, and the user has to click
        // again.
        builder.setRetryCount(0);

        builder.setSuccessListener(new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                try {
                    String path = getSkinFilePath(item.getUrl(), item.getSkinName());
                    // With no storage directory there is nowhere to write, so the download is
                    // reported as failed and reset to idle.
                    if (path == null) {
                        ToastUtil.show("下载失败");
                        saveState(item.getUrl(), DownloadState.STATE_IDLE, 0);
                        SkinItem btnTag = (SkinItem) button.getTag();
                        SkinItem myItem = item;
                        if (btnTag != null && myItem != null && TextUtils.equals(btnTag.getUrl(), myItem.getUrl())) {
                            button.setState(DownloadState.STATE_IDLE);
                            button.setCurrentText("下载");
                        }
                    } else {
                        // Bytes go to a temporary file with the suffix _dld first. The final path
                        // only receives a file whose length matched the declared size.
                        File file = new File(path + "_dld");
                        BufferedSink sink = Okio.buffer(Okio.sink(file));
                        sink.write(response);
                        sink.close();
                        SkinItem btnTag = (SkinItem) button.getTag();
                        LogUtils.d(TAG, "download completed, size is " + file.length());
                        if (file.length() == item.getSize()) {
                            // The rename moves the checked file to the path that isDownloaded
                            // looks at.
                            file.renameTo(new File(path));
                            saveState(item.getUrl(), DownloadState.STATE_USING_PENDING, 100);
                            SkinItem myItem = item;
                            if (btnTag != null && myItem != null && TextUtils.equals(btnTag.getUrl(), myItem.getUrl())) {
                                button.setState(DownloadState.STATE_USING_PENDING);
                                button.setCurrentText("使用");
                                // A completed download is applied right away, but only if the
                                // button still shows this item.
                                useSkin(item, button, adapter);
                            }
                        } else {
                            // On a size mismatch the partial file is deleted, so later directory
                            // scans do not find it.
                            file.delete();
                            ToastUtil.show("下载失败");
                            saveState(item.getUrl(), DownloadState.STATE_IDLE, 0);
                            if (btnTag != null && TextUtils.equals(btnTag.getUrl(), item.getUrl())) {
                                button.setState(DownloadState.STATE_IDLE);
                                button.setCurrentText("下载");
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    // Any failure while writing is only printed; the state and the button are left
                    // as they were.
                    throwable.printStackTrace();
                }
            }
        });
        builder.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show("下载失败");
                SkinItem btnTag = (SkinItem) button.getTag();
                SkinItem myItem = item;
                saveState(item.getUrl(), DownloadState.STATE_IDLE, 0);
                if (btnTag != null && myItem != null && TextUtils.equals(btnTag.getUrl(), myItem.getUrl())) {
                    button.setState(DownloadState.STATE_IDLE);
                    button.setCurrentText("下载");
                }
            }
        });
        builder.setProgressListener(new BaseRequest.DownloadProgressListener() {
            @Override
            public void onProgress(final long total, final long current) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SkinItem btnTag = (SkinItem) button.getTag();
                        SkinItem myItem = item;
                        if (btnTag != null && myItem != null && TextUtils.equals(btnTag.getUrl(), myItem.getUrl())) {
                            // Computed as a float before truncating: current 300 of total 1200
                            // gives 25.0, shown as 25.
                            float progress = (float) current * 100 / total;
                            button.setProgress((int) (progress));
                            // Progress is saved only while the button still shows this item.
                            saveState(item.getUrl(), DownloadState.STATE_DOWNLOADING, (int) progress);
                        }
                    }
                });
            }
        });

        NetworkManager.getInstance().addToRequestQueue(builder.build());
    }

    private static void useSkin(final SkinItem item, final AnimDownloadProgressButton button, final SkinAdapter adapter) {
        String path = getSkinFilePath(item.getUrl(), item.getSkinName());
        // A null path means no storage directory. A failure message is shown and the list is
        // redrawn.
        if (path == null) {
            ToastUtil.show("设置失败");
            adapter.notifyDataSetChanged();
        } else if (isDefaultHost(item.getUrl())) {
            SkinManager.getInstance().applySkin(new SkinManager.SkinCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess() {
                    // updateState recomputes this item's entry, and resetOtherUsing demotes all
                    // others, before the list is redrawn.
                    resetOtherUsing(updateState(item));
                    SkinSettings.setCharge(false);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure() {
                    ToastUtil.show("设置失败");
                    adapter.notifyDataSetChanged();
                }
            });
        } else {
            SkinManager.getInstance().applySkin(item, new SkinManager.SkinCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess() {
                    resetOtherUsing(updateState(item));
                    // The charge flag is set for any item whose pay type is not 0.
                    SkinSettings.setCharge(!(item.getPayType() == 0));
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure() {
                    ToastUtil.show("设置失败");
                    SkinItem btnTag = (SkinItem) button.getTag();
                    SkinItem myItem = item;
                    if (btnTag != null && myItem != null && TextUtils.equals(btnTag.getUrl(), myItem.getUrl())) {
                        // On failure, only this item's button is refreshed, and only if it still
                        // shows this item.
                        refreshButton(item, button);
                    }
                }
            });
        }
    }

    /**
     * Null when either argument is null or the storage directory is unavailable. Built-in items
     * get an empty but non-null path, so useSkin goes on to apply them.
     */
    private static String getSkinFilePath(String skinUrl, String skinName) {
        String path = null;
        if (skinUrl != null && skinName != null) {
            path = isDefaultHost(skinUrl) ? "" : SkinSettings.buildSkinFilePath(skinUrl, skinName);
        }
        return path;
    }

    /**
     * Display state of one item plus its download percent. state holds one of the constants below
     * and is set by updateState, the click handler and the download callbacks.
     */
    public static class DownloadState {
        public static final int STATE_IDLE = 0;
        public static final int STATE_DOWNLOADING = 1;
        public static final int STATE_USING_PENDING = 2;
        public static final int STATE_USING = 3;
        public static final int STATE_UPDATE = 4;
        public static final int STATE_NEED_BUY = 5;
        public static final int STATE_FAILED = 6;// 学币不足

        private int state;
        private int progress;

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }
    }
}
