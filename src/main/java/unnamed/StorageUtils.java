/*
 * Resolves folders under the app's external files directory (or internal storage when external is
 * unavailable), its cache directory, and the shared pictures folder. Each folder is created on
 * demand through dir and returned as an absolute path. The file-path helpers add a file name to
 * the answer folder or the cache folder.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import com.lorvifen.homework.application.LorvifenApplication;

import java.io.File;

/**
 * The app's storage folders. Each getter makes its folder and returns its path, or null (the gallery
 * folder: "") when it cannot be made.
 */
public class StorageUtils {

    private static String dir(File parent, String name) {
        // A null parent, as given by an unavailable storage root, returns null before any file
        // work.
        if (parent == null) {
            return null;
        }
        File dir = new File(parent, name);
        // An existing folder is reused; otherwise mkdirs makes it along with its parents, and a
        // failure gives null.
        return dir.isDirectory() || dir.mkdirs() ? dir.getAbsolutePath() : null;
    }

    private static File appDir(Context context) {
        File external = context.getExternalFilesDir(null);
        return external != null ? external : context.getFilesDir();
    }

    public static String getCacheDir(Context context) {
        return dir(context.getCacheDir(), "html");
    }

    /** Answer pages fetched by the service, one file a question. */
    public static String getAnswerDir(Context context) {
        return dir(appDir(context), "answer");
    }

    public static String getPrimaryFilePath(String fileName) {
        String dir = getAnswerDir(LorvifenApplication.getInstance());
        // Returns null instead of a path when the folder cannot be made; the file itself is never
        // created here.
        return dir == null ? null : dir + File.separator + fileName;
    }

    public static String getFallbackFilePath(String fileName) {
        String dir = getCacheDir(LorvifenApplication.getInstance());
        return dir == null ? null : dir + File.separator + fileName;
    }

    public static String getGalleryDirPath() {
        // Without mounted shared storage the gallery path is "", the same result as a folder that
        // cannot be made.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        String dir = dir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "homework");
        return dir == null ? "" : dir;
    }

    public static String getLogDir(String subDir) {
        // subDir becomes a nested folder, so "upload" gives log/upload under the app folder;
        // mkdirs creates log as well.
        return dir(appDir(LorvifenApplication.getInstance()), "log/" + subDir);
    }

    public static String getCrashLogDir(Context context) {
        return dir(appDir(context), "crash");
    }
}
