/*
 * Answers connectivity questions from ConnectivityManager's active network. isNetworkAvailable and
 * checkNetworkOrToast use the application instance, while getNetworkType uses the caller's
 * context. All three go through activeNetwork, which yields null when either the service or the
 * active network is missing, and null counts as offline.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorvifen.homework.application.LorvifenApplication;

/**
 * Whether this device has a working connection, and of what kind.
 */
public class NetworkUtils {

    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork(LorvifenApplication.getInstance());
        // A network can be present without being connected (still connecting), so isConnected is
        // required as well.
        return info != null && info.isConnected();
    }

    /** 0 when there is no connection, 1 for Wi-Fi, 2 for any other kind. */
    public static int getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        // Every connected type other than Wi-Fi counts as NETWORK_MOBILE, not only cellular.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
    }

    /** True when online; otherwise tells the user so and returns false. */
    public static boolean checkNetworkOrToast() {
        if (isNetworkAvailable()) {
            return true;
        }
        // The user sees a short message before false is returned.
        ToastUtil.show("当前网络不可用");
        return false;
    }
}
