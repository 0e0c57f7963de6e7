/*
 * Checks that a Uri points at a readable local file, and reads a whole file into a UTF-8 string.
 */
package unnamed;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Small file helpers. */
public class FileUtils {

    /** A file: Uri of a readable file, or null when the file is not there. */
    public static Uri getUriFromFile(Uri fileUri) {
        if (fileUri == null || fileUri.getPath() == null) {
            return null;
        }
        // Only the path is used, whatever the Uri's scheme.
        File file = new File(fileUri.getPath());
        return file.isFile() && file.canRead() ? Uri.fromFile(file) : null;
    }

    /** The file's text as UTF-8; null when it cannot be read. */
    public static String readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Bytes are collected first and decoded once, so a multibyte character split between
            // buffer reads still decodes.
            return out.toString("UTF-8");
        } catch (IOException e) {
            LogUtil.w("FileUtils", "read " + file + " failed: " + e);
            return null;
        }
    }
}
