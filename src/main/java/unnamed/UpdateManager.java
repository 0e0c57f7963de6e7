/*
 * Shows an update dialog from values an earlier update check stored in "download_sp". update shows
 * it only when force and front are set, apk_url is non-empty, the stored internal_version is above
 * this build's, and the activity is not finishing. Before showing, it clears force, so the same
 * update is not offered again.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Shows, when a screen comes back, the update the update check stored ("download_sp": force,
 * front, dialog texts, apk_url) if it is newer than this build. It is shown once per update.
 */
public class UpdateManager {
    private final Activity activity;

    public UpdateManager(Activity activity) {
        this.activity = activity;
    }

    public void update() {
        final SharedPreferences sp = activity.getSharedPreferences("download_sp", Context.MODE_PRIVATE);
        final String apkUrl = sp.getString("apk_url", "");
        // Example: a stored internal_version of 35 against build 34 shows the dialog; 34 against
        // 34 does not.
        if (!sp.getBoolean("force", false) || !sp.getBoolean("front", false) || TextUtils.isEmpty(apkUrl)
                || sp.getInt("internal_version", 0) <= AppInfo.getInternalVersion() || activity.isFinishing()) {
            return;
        }
        // Cleared before the dialog appears, so leaving with "以后再说" or back also counts as shown;
        // apply writes in the background.
        sp.edit().putBoolean("force", false).apply();
        String button = sp.getString("btn_string", "");
        new AlertDialog.Builder(activity)
                .setTitle(sp.getString("dialog_title", ""))
                .setMessage(sp.getString("dialog_content", ""))
                .setPositiveButton(TextUtils.isEmpty(button) ? "立即更新" : button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens apk_url with ACTION_VIEW, leaving the download to whatever app
                        // handles the link.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }
}
