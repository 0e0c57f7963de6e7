/*
 * Delegates to AnalyticsProcessor.flushIfConnected, which decides whether a network is up before
 * sending.
 */
package unnamed;

import android.content.Context;

/** Sends the stored event and crash log files when the home screen starts and a network is up. */
public class LogUploader {

    public static void upload(Context context) {
        AnalyticsProcessor.getInstance().flushIfConnected();
    }
}
