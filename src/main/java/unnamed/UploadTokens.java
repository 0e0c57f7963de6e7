/*
 * Builds a token for an analytics upload as the MD5 of "kind,install id,file name,file length", so
 * the same file from the same install gives the same token until its size changes.
 */
package unnamed;

import com.lorvifen.homework.utils.UserInfo;

import java.io.File;

/** The token that names an analytics upload: who sends it, which file, and of what kind. */
public class UploadTokens {

    public static String forEventsFile(String path) {
        return token("events", path);
    }

    public static String forLogFile(String path) {
        return token("log", path);
    }

    private static String token(String kind, String path) {
        File file = new File(path);
        // Example input "log,<install id>,a.txt,120"; a missing file gives length 0.
        return Md5Utils.computeMd5(kind + "," + UserInfo.getInstance().getInstallId() + ","
                + file.getName() + "," + file.length());
    }
}
