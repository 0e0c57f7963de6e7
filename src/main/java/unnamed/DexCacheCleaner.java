/*
 * Empties the app-private "dex" folder, logging each entry that cannot be deleted.
 */
package unnamed;

import android.content.Context;

import java.io.File;

/** Deletes the files of the app's dex cache folder. */
public class DexCacheCleaner {

    public static void clean(Context context) {
        // listFiles gives null on an I/O error, so nothing is deleted then.
        File[] files = context.getDir("dex", Context.MODE_PRIVATE).listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    LogUtil.w("DexCacheCleaner", "cannot delete " + file);
                }
            }
        }
    }
}
