/*
 * Thin wrapper over android.util.Log. Each level method calls the matching Log method only while
 * the shared enabled flag is true. log() and the long-named methods (verbose, debug, info, warn,
 * error) forward to the short ones, so turning enabled off silences every path at once.
 */
package unnamed;

import android.util.Log;

/**
 * The app's logger. LogUtils, AppLog, Logger and AppLogger are the same logger under the names
 * other files call it by.
 */
public class LogUtil {
    /**
     * Public and mutable, so any caller can switch all logging off or on at run time.
     */
    public static boolean enabled = true;

    /**
     * log() logs at debug level.
     */
    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void v(String tag, String msg) {
        // String.valueOf turns a null msg into the text "null" rather than passing null on to Log.
        if (enabled) Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (enabled) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (enabled) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (enabled) Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (enabled) Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        if (enabled) Log.e(tag, String.valueOf(msg), t);
    }

    public static void verbose(String tag, String msg) {
        v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        e(tag, msg, t);
    }
}
