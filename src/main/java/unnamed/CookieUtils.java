/*
 * All access to the stored JSON goes through readStored and a synchronous commit, and the storing
 * methods are synchronized on the class so a save and a load never interleave. Saving merges new
 * cookies into the stored object by name and deletes those the server expired. Loading skips
 * expired entries and turns the rest into Apache Cookie objects, and clearing empties both the
 * preferences and the WebView store.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lorvifen.homework.application.LorvifenApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * The cookies of the login reply (its Set-Cookie headers), kept in the cookie preferences as one
 * JSON object {name: {"value", "domain", "path", "expires"}} and sent with every request; also
 * copied into the WebView's cookies before a page loads.
 */
public class CookieUtils {
    private static final String TAG = "CookieUtils";
    private static final String KEY = "COOKIES";

    private static SharedPreferences prefs() {
        return PrefsHelper.getPreferences(PrefsHelper.COOKIE);
    }

    /**
     * A missing or unreadable value gives an empty object, so the next save writes a fresh object
     * over it.
     */
    private static JSONObject readStored() {
        try {
            return new JSONObject(prefs().getString(KEY, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static synchronized void saveCookiesFromHeaders(Headers headers, String url) {
        // A URL that cannot be parsed stores nothing; okhttp needs it to match cookie domains and
        // paths.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return;
        }
        List<okhttp3.Cookie> cookies = okhttp3.Cookie.parseAll(httpUrl, headers);
        if (cookies.isEmpty()) {
            return;
        }
        JSONObject stored = readStored();
        try {
            for (okhttp3.Cookie cookie : cookies) {
                // okhttp gives a session cookie (no Expires or Max-Age) a far-future expiry, so it
                // is kept; Max-Age=0 gives a past time, so the cookie is removed.
                if (cookie.expiresAt() <= System.currentTimeMillis()) {
                    // An expiry in the past is how a server deletes a cookie.
                    stored.remove(cookie.name());
                    continue;
                }
                JSONObject value = new JSONObject();
                value.put("value", cookie.value());
                value.put("domain", cookie.domain());
                value.put("path", cookie.path());
                // Session cookies are stored with expires 0, which loadCookies reads as never
                // expiring.
                value.put("expires", cookie.persistent() ? cookie.expiresAt() : 0);
                // Keyed by name only, so a cookie of the same name replaces the stored one
                // whatever its domain or path.
                stored.put(cookie.name(), value);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "saving cookies failed: " + e);
            // A JSON error stores nothing from this header set, not even the cookies handled
            // before it.
            return;
        }
        // commit writes synchronously, so a load right after sees the change.
        prefs().edit().putString(KEY, stored.toString()).commit();
    }

    /** The stored cookies that have not expired; empty when there are none. */
    public static synchronized List<Cookie> loadCookies() {
        List<Cookie> cookies = new ArrayList<>();
        JSONObject stored = readStored();
        long now = System.currentTimeMillis();
        // For example, an entry with expires 0 loads without an expiry date, while one that
        // expired an hour ago is skipped but stays stored.
        Iterator<String> names = stored.keys();
        while (names.hasNext()) {
            String name = names.next();
            JSONObject value = stored.optJSONObject(name);
            if (value == null) {
                continue;
            }
            long expires = value.optLong("expires");
            if (expires != 0 && expires <= now) {
                continue;
            }
            CustomCookie cookie = new CustomCookie(name, value.optString("value"));
            // A missing domain stays null and a missing path becomes "/".
            cookie.setDomain(value.optString("domain", null));
            cookie.setPath(value.optString("path", "/"));
            if (expires != 0) {
                cookie.setExpiryDate(new Date(expires));
            }
            cookies.add(cookie);
        }
        return cookies;
    }

    public static synchronized void clearAllCookies() {
        // The stored cookies go first, so they are cleared even when the WebView part fails.
        prefs().edit().remove(KEY).commit();
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            if (Build.VERSION.SDK_INT >= 21) {
                // On API 21 and later the removal runs without a callback and is then flushed to
                // disk; older versions use the older removal method.
                cookieManager.removeAllCookies(null);
                cookieManager.flush();
            } else {
                cookieManager.removeAllCookie();
            }
        } catch (Exception e) {
            // No WebView on this device: only the stored cookies are cleared.
            LogUtil.w(TAG, "webview cookies not cleared: " + e);
        }
    }

    /** Copies the stored cookies into the WebView's cookies for url. */
    public static void syncCookies(String url) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            for (Cookie cookie : loadCookies()) {
                // Each stored cookie becomes a name=value pair with path /, set for this URL
                // whatever domain and path it was stored with.
                cookieManager.setCookie(url, cookie.getName() + "=" + cookie.getValue() + "; path=/");
            }
            // API 21 and later flush the CookieManager; older versions sync through
            // CookieSyncManager instead.
            if (Build.VERSION.SDK_INT >= 21) {
                cookieManager.flush();
            } else {
                CookieSyncManager.createInstance(LorvifenApplication.getInstance()).sync();
            }
        } catch (Exception e) {
            // Any WebView failure is only logged, and the page loads without the cookies.
            LogUtil.w(TAG, "webview cookies not synced: " + e);
        }
    }
}
