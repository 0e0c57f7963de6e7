/*
 * Gives the folder that holds skin files, placed under external app storage or under internal
 * storage when external storage is unavailable. It also deletes or copies single files, reporting
 * each outcome as a boolean or null instead of throwing.
 */
package unnamed;

import com.lorvifen.homework.application.LorvifenApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Files of the app: the folder skins are kept in, copying and deleting. */
public class SkinStorage {

    /** The skins folder (created when missing), or null when it cannot be made. */
    public static File getDir() {
        File base = LorvifenApplication.getInstance().getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is not available, and the internal
        // files folder is used instead.
        if (base == null) {
            base = LorvifenApplication.getInstance().getFilesDir();
        }
        File dir = new File(base, "skins");
        // An existing folder is reused; mkdirs also creates any missing parent folders.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // Gives false for a missing path or a directory, as well as for a delete that fails.
        return file.isFile() && file.delete();
    }

    public static boolean copyFile(File src, File dest) {
        if (src == null || dest == null || !src.isFile()) {
            return false;
        }
        File parent = dest.getParentFile();
        // Creates dest's parent folders first; if that fails, no stream is opened.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        // try-with-resources closes both streams even when the copy fails; an existing dest is
        // overwritten.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            LogUtils.e("SkinStorage", "copy " + src + " failed: " + e);
            return false;
        }
    }
}
