/*
 * Reads, saves and drops the login token in the COOKIE preferences. saveTokenFromHeaders stores it
 * after a reply, getToken hands it to requests, and hasAuthFailure detects a rejected token so it
 * can be dropped with clearToken.
 */
package unnamed;

import android.content.SharedPreferences;
import android.text.TextUtils;

import okhttp3.Headers;

/**
 * The login token. The login reply sends it in the "Token" header; it is kept in the cookie
 * preferences under "TOKEN" and sent with every request as "Authorization".
 */
public class TokenManager {
    static final String KEY = "TOKEN";
    /**
     * Reply header name checked on every response.
     */
    static final String HEADER = "Token";

    private static SharedPreferences prefs() {
        return PrefsHelper.getPreferences(PrefsHelper.COOKIE);
    }

    /** Null when no login token is stored. */
    public static String getToken() {
        return prefs().getString(KEY, null);
    }

    /**
     * A missing or empty header leaves the stored token as it is, so only a non-empty value
     * replaces it.
     */
    public static void saveTokenFromHeaders(Headers headers) {
        String token = headers.get(HEADER);
        if (!TextUtils.isEmpty(token)) {
            // commit writes synchronously, so the next request already reads the new token.
            prefs().edit().putString(KEY, token).commit();
        }
    }

    /**
     * True when the server no longer accepts the token sent: it answers with an empty "Token"
     * header.
     */
    public static boolean hasAuthFailure(Headers headers) {
        // Example: header "  " with a token stored gives true; header absent, or no token stored,
        // gives false.
        String token = headers.get(HEADER);
        return token != null && token.trim().isEmpty() && getToken() != null;
    }

    static void clearToken() {
        // Package-private, so only code in this package can drop the token.
        prefs().edit().remove(KEY).commit();
    }
}
