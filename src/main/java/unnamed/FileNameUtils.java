/*
 * Derives file names from paths and text and delegates MD5 hashing to Md5Utils; fileMd5 maps an
 * empty hash to null.
 */
package unnamed;

import android.os.Environment;

import java.io.File;

/**
 * File names and the MD5 hashes used to name and check files.
 */
public class FileNameUtils {

    /** The last path segment: "/sdcard/img/a.jpg" gives "a.jpg"; null or "" gives "". */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // With no '/' lastIndexOf is -1, so the whole path is returned; a trailing slash gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The text with every character other than letters, digits, '.', '-' and '_' made '_'. */
    public static String toSafeFileName(String text) {
        // "my file?.txt" gives "my_file_.txt"; null gives "".
        return text == null ? "" : text.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static String md5(String text) {
        return Md5Utils.computeMd5(text);
    }

    public static String computeHash(String text) {
        // Same result as md5.
        return Md5Utils.computeMd5(text);
    }

    /** The MD5 of a file, or null when it cannot be read. */
    public static String fileMd5(File file) {
        String md5 = Md5Utils.computeMd5(file);
        return md5.isEmpty() ? null : md5;
    }

    /**
     * A file of that name in the shared storage directory of the given type (e.g.
     * Environment.DIRECTORY_PICTURES), or null when that directory cannot be made.
     */
    public static File getPublicFile(String name, String type) {
        File dir = Environment.getExternalStoragePublicDirectory(type);
        // mkdirs runs only when the directory does not exist yet; a plain file in its place or a
        // failed mkdirs gives null.
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return null;
        }
        return new File(dir, name);
    }
}
