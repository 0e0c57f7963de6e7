/*
 * Eagerly made singleton that judges the stored login from two sources: TokenManager's token and
 * the cookies CookieUtils keeps. A server response date checks cookie expiry against the server's
 * clock. An auth failure drops the token and the cookies together.
 */
package unnamed;

import java.util.Date;
import java.util.List;

import okhttp3.internal.http.HttpDate;

import org.apache.http.cookie.Cookie;

/**
 * Whether the stored login (token and cookies) still holds, and dropping it when the server says
 * it does not.
 */
public class CookieExpiryStore {
    private static final String TAG = "CookieExpiryStore";
    private static final CookieExpiryStore instance = new CookieExpiryStore();

    public static CookieExpiryStore getInstance() {
        return instance;
    }

    /**
     * True when stored cookies exist and none of them has expired at the given HTTP date (the
     * server's clock, e.g. "Sun, 06 Nov 1994 08:49:37 GMT").
     */
    public boolean checkResponseDate(String responseDate) {
        // The library's HttpDate.parse gives null for text that is not an HTTP date.
        Date date = HttpDate.parse(responseDate);
        List<Cookie> cookies = CookieUtils.loadCookies();
        // A date that cannot be parsed, or no unexpired cookie by the device clock, counts as not
        // holding.
        if (date == null || cookies.isEmpty()) {
            return false;
        }
        for (Cookie cookie : cookies) {
            // A cookie expiring at or before the server date fails the whole check; a cookie
            // without an expiry date never does.
            if (cookie.getExpiryDate() != null && !cookie.getExpiryDate().after(date)) {
                return false;
            }
        }
        return true;
    }

    public boolean isLoginSuccess() {
        // Only checks that a token is present, not that the server still accepts it.
        return TokenManager.getToken() != null;
    }

    /** The server refused the stored token: token and cookies are dropped. */
    public synchronized void onAuthFailure() {
        LogUtil.w(TAG, "auth failure, stored token and cookies dropped");
        TokenManager.clearToken();
        CookieUtils.clearAllCookies();
    }
}
