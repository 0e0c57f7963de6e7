/*
 * Reads the screen size from the resources' display metrics, converts dp to pixels, and reads
 * device identifiers from the system services, catching their failures.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen sizes and the device's identifiers. An identifier the system does not give (no
 * permission, no such hardware) is null.
 */
public class DisplayUtils {

    /**
     * Pixels for the current orientation, as the display metrics report them.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * applyDimension multiplies by the display density and Math.round rounds half up: 3 dp at
     * density 1.5 gives 4.5, returned as 5.
     */
    public static int dpToPx(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Same result as DeviceUtils.getImei.
     */
    public static String getImei(Context context) {
        return DeviceUtils.getImei(context);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSimNumber(Context context) {
        // Any Exception, such as the SecurityException without the phone-state permission, gives
        // null.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getSimSerialNumber();
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getMacAddress(Context context) {
        try {
            // The application context is used because a WifiManager fetched from an activity
            // context can hold that activity on older Android versions.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            return info == null ? null : info.getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }
}
