/*
 * Keeps analytics events in the "CONFIG_SP_ANALYTICS" preferences as one string separated by
 * semicolons. It turns them into a one-line-per-event file for upload and limits uploads to one
 * every 30 minutes. Subclasses check isUploadDisabled and isUploadAllowed, call
 * handleEventsOverflow while offline, and take the file from getEventsFilePath.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lorvifen.homework.application.LorvifenApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The store behind the analytics processor: the events kept in preferences (one string joined by
 * ";"), the file they are written to for upload, and when an upload is due.
 */
public abstract class BaseAnalyticsProcessor {
    /** At most one upload of stored events in this time. */
    private static final long UPLOAD_INTERVAL_MS = 30 * 60 * 1000L;
    /** Characters of stored events kept when the store overflows while offline. */
    private static final int KEPT_EVENTS_LENGTH = 500;

    public interface StatusListener {
        void onStatus(int status);

        boolean hasListener();
    }

    protected SharedPreferences getPreferences() {
        return LorvifenApplication.getInstance().getSharedPreferences("CONFIG_SP_ANALYTICS", Context.MODE_PRIVATE);
    }

    /** Without an install id the events cannot be told apart from other devices' events. */
    protected boolean isUploadDisabled() {
        return TextUtils.isEmpty(getPreferences().getString("INSTALL_ID", ""));
    }

    protected boolean isUploadAllowed() {
        return NetworkUtils.isNetworkAvailable() && isUploadDue();
    }

    protected boolean isUploadDue() {
        // With no upload recorded, the stored time is 0, so the first check is always due. After
        // that, more than 1,800,000 ms must pass.
        return System.currentTimeMillis() - getPreferences().getLong("LAST_UPLOAD", 0) > UPLOAD_INTERVAL_MS;
    }

    /** Offline with too many stored events: the oldest are dropped, the newest kept. */
    protected void handleEventsOverflow() {
        String events = getPreferences().getString("EVENTS", "");
        if (events.length() > KEPT_EVENTS_LENGTH) {
            // For example, 800 characters of events keep the last 500. The text up to and
            // including the first ";" is then dropped, because that part may be a cut-off event.
            String kept = events.substring(events.length() - KEPT_EVENTS_LENGTH);
            int start = kept.indexOf(';');
            // With no ";" in the kept part, nothing is kept at all.
            kept = start < 0 ? "" : kept.substring(start + 1);
            getPreferences().edit().putString("EVENTS", kept).apply();
        }
    }

    /**
     * The file the stored events are uploaded from, one event a line. It is written from the
     * store when it does not exist yet, and the upload time is recorded.
     */
    protected String getEventsFilePath() {
        File file = new File(LorvifenApplication.getInstance().getFilesDir(), "analytics_events.txt");
        String events = getPreferences().getString("EVENTS", "");
        // An existing file is not rewritten, so events stored after it was written are not in it.
        // With no file and no events, the returned path names a file that does not exist.
        if (!file.exists() && !TextUtils.isEmpty(events)) {
            try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
                out.write(events.replace(';', '\n'));
                // The upload time is recorded when the file is written, which starts the next
                // 30-minute wait.
                getPreferences().edit().putLong("LAST_UPLOAD", System.currentTimeMillis()).apply();
            } catch (IOException e) {
                LogUtil.error("AnalyticsProcessor", "writing events file, error " + e);
            }
        }
        return file.getAbsolutePath();
    }
}
