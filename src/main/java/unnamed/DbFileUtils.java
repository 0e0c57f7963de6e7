/*
 * Copies a database shipped in the app's assets, byte for byte, into the app's database folder;
 * DictionaryDatabase calls it when its file is missing.
 */
package unnamed;

import com.lorvifen.homework.application.LorvifenApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Databases the app ships in its assets. */
public class DbFileUtils {

    /** Copies assets/<name> to the app's database folder; false when that failed. */
    public static boolean prepareDatabase(String name) {
        LorvifenApplication app = LorvifenApplication.getInstance();
        File target = app.getDatabasePath(name);
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // FileOutputStream truncates any file already at the target.
        try (InputStream in = app.getAssets().open(name); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            LogUtil.e("DbFileUtils", "copying " + name + " failed: " + e);
            // Removes the partial copy so the existence check in DictionaryDatabase sees no file
            // and tries the copy again on its next start.
            target.delete();
            return false;
        }
    }
}
