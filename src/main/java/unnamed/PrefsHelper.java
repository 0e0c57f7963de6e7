/*
 * Reads go straight to SharedPreferences every time. Writes go through one lazily created editor
 * per file, which collects puts and removes until commit() writes both files and drops the
 * editors, so a put value is not visible to the getters before commit. getInstance shares one set
 * of pending edits across the app, while newInstance gives a separate set that commits on its own.
 * The put methods return this so that calls can chain into commit().
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvifen.homework.application.LorvifenApplication;

/**
 * The app's preferences: the "first" file holds settings and the saved login, the "cookie" file the
 * stored cookies and token. Changes are kept until commit(). PreferenceStore and PreferenceUtils are
 * the same helper under the names other files call it by.
 */
public class PrefsHelper {
    public static final String FIRST = "CONFIG_SP_FIRST";
    public static final String COOKIE = "CONFIG_SP_COOKIE";
    private static PrefsHelper instance;
    private SharedPreferences.Editor firstEditor;
    private SharedPreferences.Editor cookieEditor;

    public static synchronized PrefsHelper getInstance() {
        if (instance == null) {
            instance = new PrefsHelper();
        }
        return instance;
    }

    /**
     * A separate helper whose pending changes are not mixed with the shared instance's.
     */
    public static PrefsHelper newInstance() {
        return new PrefsHelper();
    }

    /**
     * A static read of a FIRST flag through the caller's context, false when the key is absent.
     */
    public static boolean getBoolean(String key, Context context) {
        return context.getSharedPreferences(FIRST, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * Always uses the application context, so no caller context is needed.
     */
    public static SharedPreferences getPreferences(String name) {
        return LorvifenApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Created on the first write and reused until commit(), so every put before a commit lands in
     * the same editor.
     */
    private synchronized SharedPreferences.Editor first() {
        if (firstEditor == null) {
            firstEditor = getPreferences(FIRST).edit();
        }
        return firstEditor;
    }

    private synchronized SharedPreferences.Editor cookie() {
        if (cookieEditor == null) {
            cookieEditor = getPreferences(COOKIE).edit();
        }
        return cookieEditor;
    }

    public String getFirstString(String key, String defValue) {
        return getPreferences(FIRST).getString(key, defValue);
    }

    public int getFirstInt(String key, int defValue) {
        // USER_TYPE is stored as a string at login (saveLoginUser) and as an int after joining the
        // teacher group (PersonalityDetailActivity); read both
        Object value = getPreferences(FIRST).getAll().get(key);
        // For example, a stored "2" returns 2 and a stored "x" returns defValue. An absent key
        // gives null here and falls through to getInt's default.
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return defValue;
            }
        }
        return getPreferences(FIRST).getInt(key, defValue);
    }

    public long getFirstLong(String key, long defValue) {
        return getPreferences(FIRST).getLong(key, defValue);
    }

    public boolean getFirstBoolean(String key, boolean defValue) {
        return getPreferences(FIRST).getBoolean(key, defValue);
    }

    public PrefsHelper putFirstString(String key, String value) {
        first().putString(key, value);
        return this;
    }

    public PrefsHelper putFirstInt(String key, int value) {
        first().putInt(key, value);
        return this;
    }

    public PrefsHelper putFirstLong(String key, long value) {
        first().putLong(key, value);
        return this;
    }

    public PrefsHelper putFirstBoolean(String key, boolean value) {
        first().putBoolean(key, value);
        return this;
    }

    public PrefsHelper removeFirst(String key) {
        first().remove(key);
        return this;
    }

    /**
     * The same as removeFirst. It never touches the cookie file.
     */
    public PrefsHelper remove(String key) {
        return removeFirst(key);
    }

    public PrefsHelper removeCookie(String key) {
        cookie().remove(key);
        return this;
    }

    /**
     * Editor.commit writes synchronously on the calling thread. A file with no pending editor is
     * skipped, and nulling the editors makes the next put start a fresh one.
     */
    public synchronized void commit() {
        if (firstEditor != null) {
            firstEditor.commit();
            firstEditor = null;
        }
        if (cookieEditor != null) {
            cookieEditor.commit();
            cookieEditor = null;
        }
    }
}
