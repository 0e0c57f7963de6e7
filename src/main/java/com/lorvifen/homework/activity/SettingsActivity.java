/*
 * The settings screen handles four actions from one click handler: showing about, checking for
 * updates, clearing the cache and logging out. An update check parses the server's reply and, when
 * a newer APK is offered, configures the shared ApkDownloader and an update dialog. The cache size
 * is recomputed from the app's internal and external cache folders on every resume and after each
 * clear. Logging out always ends by clearing the local user state and closing the screen, whether
 * the server call succeeds or fails.
 */
package com.lorvifen.homework.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.utils.LejentUtils.LoginStatus;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import unnamed.ApiCallback;
import unnamed.ApkDownloader;
import unnamed.AppDialogs;
import unnamed.AppInfo;
import unnamed.NetworkManager2;
import unnamed.ResponseCallback;
import unnamed.ResultCodeParser;
import unnamed.ToastUtil;

/**
 * 设置: about, update check, clearing the cache, and logging out (shown only when logged in).
 */
public class SettingsActivity extends BackActionBarActivity implements View.OnClickListener {

    private TextView cacheSizeView;
    private View logoutButton;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.settings_title));

        findViewById(R.id.tv_settings_about).setOnClickListener(this);
        findViewById(R.id.ll_settings_update).setOnClickListener(this);
        findViewById(R.id.ll_settings_cache).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_settings_version))
                .setText(getString(R.string.settings_version, AppInfo.getVersionName()));
        cacheSizeView = (TextView) findViewById(R.id.tv_settings_cache_size);
        logoutButton = findViewById(R.id.btn_settings_logout);
        logoutButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on every resume, so coming back from a login or logout shows or hides the
        // button correctly.
        boolean loggedIn = LorvifenApplication.getInstance().getLoginStatus() == LoginStatus.ACCOUNT_LOGIN_SUCCESS_S;
        logoutButton.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        showCacheSize();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_settings_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.ll_settings_update) {
            checkUpdate();
        } else if (id == R.id.ll_settings_cache) {
            clearCache();
        } else if (id == R.id.btn_settings_logout) {
            logout();
        }
    }

    // ---- update ----

    private void checkUpdate() {
        // Each callback dismisses the progress before doing anything else, so it never stays on
        // screen.
        showProgress(getString(R.string.settings_check_update));
        NetworkManager2.getInstance().checkAppUpdate(new ApiCallback<String>() {
            @Override
            public void onSuccess(String result) {
                dismissProgress();
                showUpdate(result);
            }

            @Override
            public void onError(VolleyError e) {
                dismissProgress();
                ToastUtil.showToast(getString(R.string.settings_network_error));
            }
        });
    }

    /** Reply [status, {"update":1, "version", "update_url", "message_title", ...}] of /apps/update/. */
    private void showUpdate(String json) {
        // The reply can arrive after the screen has started finishing, and no dialog is built for
        // a finishing screen.
        if (isFinishing()) {
            return;
        }
        JSONObject res = null;
        try {
            JSONArray arr = new JSONArray(json);
            // A usable reply has status 0 and at least two elements. The second element is read as
            // a string and parsed as the update object.
            if (ResultCodeParser.getStatus(json) == 0 && arr.length() > 1) {
                res = new JSONObject(arr.getString(1));
            }
        } catch (JSONException e) {
            res = null;
        }
        // An unparsable reply shows the network error. A parsed reply without update 1 or without
        // a non-empty update_url, such as [0,{"update":0}], shows the already-latest toast.
        if (res == null || res.optInt("update") != 1 || TextUtils.isEmpty(res.optString("update_url"))) {
            ToastUtil.showToast(getString(res == null ? R.string.settings_network_error : R.string.settings_latest));
            return;
        }
        String apkUrl = res.optString("update_url");
        String title = res.optString("message_title");
        String content = res.optString("message_content");
        String button = res.optString("button_content");

        ApkDownloader downloader = ApkDownloader.getInstance();
        // internal_version defaults to 0 when it is absent.
        downloader.setVersionInfo(res.optString("version"), res.optInt("internal_version", 0));
        downloader.setMessageInfo(res.optString("time"), title, content);
        downloader.setApkUrl(apkUrl);

        AppDialogs.UpdateDialog dialog = new AppDialogs.UpdateDialog(this);
        dialog.setDownloader(downloader);
        dialog.setDownloadDialog(new AppDialogs.DownloadDialog(this));
        dialog.setTitle(title);
        dialog.setMessage(content);
        // An empty button_content falls back to the fixed button label.
        dialog.setButtonText(TextUtils.isEmpty(button) ? "立即更新" : button);
        dialog.setDownloadUrl(apkUrl);
        // need_confirm 0 is the update the app insists on (DownLoadService stores it as "force").
        dialog.setForceUpdate(res.optInt("need_confirm", 1) == 0);
        dialog.setDismissable(true);
        dialog.show();
    }

    // ---- cache ----

    private File[] cacheDirs() {
        // getExternalCacheDir can return null. sizeOf and deleteContents both treat null as empty.
        return new File[]{getCacheDir(), getExternalCacheDir()};
    }

    /**
     * Sums file lengths recursively. A missing file counts as 0, and a folder that can't be listed
     * adds nothing.
     */
    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Deletes depth-first, so each folder is emptied before its own delete. The top folder itself
     * is kept, and failed deletes are ignored.
     */
    private static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }

    private void showCacheSize() {
        long size = 0;
        for (File dir : cacheDirs()) {
            size += sizeOf(dir);
        }
        cacheSizeView.setText(Formatter.formatFileSize(this, size));
    }

    /** Pictures in memory and on disk, and the app's cache folders. */
    private void clearCache() {
        // ImageLoader's cache calls need the loader to be initialized first, so its caches are
        // skipped when it isn't.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiskCache();
        }
        for (File dir : cacheDirs()) {
            deleteContents(dir);
        }
        // The size is recomputed after deletion, and files that could not be deleted still count.
        showCacheSize();
        ToastUtil.showToast(getString(R.string.settings_cache_cleared));
    }

    // ---- logout ----

    /** Ends the session on the server, then forgets the user here whatever the server said. */
    private void logout() {
        // Disabled to stop repeat taps. It is never enabled again, because both callbacks finish
        // the screen.
        logoutButton.setEnabled(false);
        NetworkManager2.getInstance().doLogout(new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                forgetUser();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                forgetUser();
            }
        });
    }

    private void forgetUser() {
        LorvifenApplication app = LorvifenApplication.getInstance();
        // The login status is set to anonymous after the data is cleared. All of the app's
        // notifications are cancelled as well.
        app.clearUserData();
        app.clearUserInfo();
        app.setLogoutFlag(true);
        app.setLoginStatus(LoginStatus.ANONYMOUS_USER_S);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        ToastUtil.showToast(getString(R.string.settings_logged_out));
        finish();
    }
}
