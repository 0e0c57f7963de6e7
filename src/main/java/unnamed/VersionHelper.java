/*
 * Records which app version ran before this process started and stores the current version name in
 * its place. Both happen once, in the singleton's constructor, so every caller in the process sees
 * the same previous version.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Remembers which app version ran before this start (null on the first run after install). The
 * version of this start is stored at once, so the next start sees it as the previous one.
 */
public class VersionHelper {
    private static final String KEY_LAST_VERSION = "LAST_RUN_VERSION";
    private static VersionHelper instance;
    private final String previousVersion;

    private VersionHelper() {
        // Read before the write below, otherwise it would return the current version.
        previousVersion = PrefsHelper.getInstance().getFirstString(KEY_LAST_VERSION, null);
        // commit writes synchronously, so the stored value is already current if the process dies
        // soon after.
        PrefsHelper.getInstance().putFirstString(KEY_LAST_VERSION, AppInfo.getVersionName()).commit();
    }

    /**
     * Synchronized so two first callers cannot both run the constructor and overwrite the stored
     * version twice.
     */
    public static synchronized VersionHelper getInstance() {
        if (instance == null) {
            instance = new VersionHelper();
        }
        return instance;
    }

    public String getPreviousVersion() {
        return previousVersion;
    }

    public String getCurrentTime() {
        // Local time in the pattern yyyy-MM-dd HH:mm:ss; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
