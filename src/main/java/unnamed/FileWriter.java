/*
 * Writes a whole string to a path as UTF-8, replacing any existing file, and returns false for
 * null content or any IOException.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes a text to a file as UTF-8, making its folder when needed. */
public class FileWriter {

    public static boolean write(String content, String path) {
        if (content == null) {
            return false;
        }
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            // The mkdirs result is ignored; if the folder is still missing, opening the stream
            // throws and the method returns false.
            dir.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(content.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            LogUtil.error("FileWriter", "writing " + path + ", error " + e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
