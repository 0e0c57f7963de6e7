/*
 * Persists the chosen skin in preferences: package name, package file path, skin name, version in
 * use and whether it is a paid skin. Each setter calls commit on its edit right away. Getters fall
 * back to constants when a key is absent, so after a clear call the default values come back. Also
 * builds file paths for downloaded skins in the SkinStorage directory and scans that directory by
 * skin name.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import androidx.annotation.Nullable;

import com.lorvifen.homework.utils.LejentUtils;

public class SkinSettings {
    public final static String NORMAL_TYPE = "normal";
    public final static String DEFAULT_EMPTY = "";
    /**
     * SkinDownloader treats an item whose URL equals this exactly as the built-in skin.
     */
    public static final String DEFAULT_HOST = "localhost";
    public static final long DEFAULT_SIZE_LONG = 0;
    public static final int DEFAULT_INT = 0;
    public final static String DEFAULT_PACKAGE_NAME = "com.lorvifen.homework.skinapk";
    public final static String DEFAULT_SKIN_URL = LejentUtils.SERVER_URL + "/apk_downloads/appskins/kaixue_v1.apk";
    public final static String DEFAULT_SKIN_NAME = "kaixue";
    public final static long DEFAULT_SKIN_SIZE = 741882;
    public final static int DEFAULT_VERSION = 1;

    private final static String SKIN_PACKAGE_PATH = "SKIN_PACKAGE_PATH";
    private final static String SKIN_VERSION_USING = "SKIN_VERSION_USING";
    private final static String SKIN_PACKAGE_NAME = "SKIN_PACKAGE_NAME";
    private final static String SKIN_NAME = "SKIN_NAME";
    private final static String SKIN_IS_CHARGE = "SKIN_IS_CHARGE";

    /**
     * The KAIXUE_ constants carry the same values as the matching DEFAULT_ ones;
     * getSkinPackagePath builds its fallback path from them.
     */
    public final static String KAIXUE_PACKAGE_NAME = "com.lorvifen.homework.skinapk";
    public final static String KAIXUE_SKIN_URL = LejentUtils.SERVER_URL + "/apk_downloads/appskins/kaixue_v1.apk";
    public final static String KAIXUE_SKIN_NAME = "kaixue";
    public final static long KAIXUE_SKIN_SIZE = 741882;
    public final static int KAIXUE_VERSION = 1;

    public static String getSkinPackageName() {
        return PrefsHelper.getInstance().getFirstString(SKIN_PACKAGE_NAME, DEFAULT_PACKAGE_NAME);
    }

    /**
     * The path is the storage directory, then the safe file-name form of the URL, an underscore
     * and skinName; a skin named blue ends in _blue. Null when SkinStorage has no directory.
     */
    public static String buildSkinFilePath(String skinUrl, String skinName) {
        File file = SkinStorage.getDir();
        return file == null ? null : (file.getAbsolutePath() + File.separator + (FileNameUtils.toSafeFileName(skinUrl) + "_" + skinName));
    }

    public static void setUsingVersion(int version) {
        PrefsHelper.getInstance().putFirstInt(SKIN_VERSION_USING, version).commit();
    }

    public static void setSkinPackagePath(File file) {
        // A null file is ignored, and the stored path stays unchanged.
        if (file != null)
            PrefsHelper.getInstance().putFirstString(SKIN_PACKAGE_PATH, file.getAbsolutePath()).commit();
    }

    public static void setSkinPackageName(String skinPackageName) {
        PrefsHelper.getInstance().putFirstString(SKIN_PACKAGE_NAME, skinPackageName).commit();
    }

    public static void setCharge(boolean isCharge) {
        PrefsHelper.getInstance().putFirstBoolean(SKIN_IS_CHARGE, isCharge).commit();
    }

    public static String getSkinPackagePath() {
        // The fallback path is computed on every call, and is null when no storage directory
        // exists.
        return PrefsHelper.getInstance().getFirstString(SKIN_PACKAGE_PATH, buildSkinFilePath(KAIXUE_SKIN_URL, KAIXUE_SKIN_NAME));
    }

    public static void setSkinPackagePathValue(String skinPackagePath) {
        PrefsHelper.getInstance().putFirstString(SKIN_PACKAGE_PATH, skinPackagePath).commit();
    }

    public static String getSkinName() {
        return PrefsHelper.getInstance().getFirstString(SKIN_NAME, DEFAULT_SKIN_NAME);
    }

    public static void setSkinName(String skinNameValue) {
        PrefsHelper.getInstance().putFirstString(SKIN_NAME, skinNameValue).commit();
    }

    public static int getUsingVersion() {
        return PrefsHelper.getInstance().getFirstInt(SKIN_VERSION_USING, DEFAULT_INT);
    }

    /**
     * Matches by substring: any regular file whose name contains skinName anywhere counts,
     * whatever its size. False when the directory is missing or cannot be listed.
     */
    public static boolean hasSkinFile(String skinName) {
        File dir = SkinStorage.getDir();
        boolean result = false;
        if (dir != null) {
            File[] array = dir.listFiles();
            if (array == null) {
                return result;
            }
            for (File file : array) {
                if (file.isFile()) {
                    if (file.getName().contains(skinName)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Nullable
    public static List<File> listSkinFiles(String skinName) {
        File dir = SkinStorage.getDir();
        List<File> files = null;
        if (dir != null) {
            File[] array = dir.listFiles();
            if (array != null) {
                files = new ArrayList<>();
                for (File file : array) {
                    if (file.isFile()) {
                        if (file.getName().contains(skinName)) {
                            files.add(file);
                        }
                    }
                }
            }
        }
        return files;
    }

    public static boolean isCharge() {
        return PrefsHelper.getInstance().getFirstBoolean(SKIN_IS_CHARGE, false);
    }

    /**
     * Removing a key makes its getter return the default value again.
     */
    public static void clearSkinPackageName() {
        PrefsHelper.getInstance().removeFirst(SKIN_PACKAGE_NAME).commit();
    }

    public static void clearSkinPackagePath() {
        PrefsHelper.getInstance().removeFirst(SKIN_PACKAGE_PATH).commit();
    }

    public static void clearSkinName() {
        PrefsHelper.getInstance().removeFirst(SKIN_NAME).commit();
    }
}
