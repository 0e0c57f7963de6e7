/*
 * Static entry points for analytics. Page resume and pause calls and named events go to the
 * AnalyticsTracker singleton; location updates, flushing and uploads go to the AnalyticsProcessor
 * singleton. Only checkSessions consults the enabled flag, and the other methods run regardless of
 * it. Empty event names and null pages are dropped before they reach the tracker.
 */
package unnamed;

import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.lorvifen.homework.application.LorvifenApplication;

import java.util.ArrayList;

/**
 * 数据分析
 */
public class AnalyticsFacade {
    /**
     * Defaults to false, so checkSessions does nothing until something sets this.
     */
    public static boolean enabled = false;

    public static void checkSessions() {
        if (!enabled) {
            return;
        }
        AnalyticsTracker.getInstance().checkSessionChange();
    }

    /**
     * 以字符串资源作为事件名记录事件
     */
    public static void trackResourceEvent(int resourceId, AnalyticsPage page) {
        String eventName = null;
        // A missing resource id is logged rather than thrown. eventName then stays null, and the
        // isEmpty check below skips tracking.
        try {
            eventName = LorvifenApplication.getInstance().getResources().getString(resourceId);
        } catch (Exception e) {
            LogUtil.error("AnalyticsUtils", e.toString());
        }
        if (!TextUtils.isEmpty(eventName)) {
            AnalyticsTracker.getInstance().trackEvent(eventName, page);
        }
    }

    public static void updateLocation(BDLocation location) {
        if (location != null) {
            // Latitude goes to index 0 and longitude to index 1, the layout
            // AnalyticsProcessor.saveLocation reads back.
            DeviceInfo2.getInstance().setLocation(new double[]{location.getLatitude(), location.getLongitude()});
            final AnalyticsProcessor processor = AnalyticsProcessor.getInstance();
            processor.saveLocation(DeviceInfo2.getInstance());
        }
    }

    /**
     * 记录事件
     */
    public static void trackEvent(final String eventName, AnalyticsPage page) {
        if (!TextUtils.isEmpty(eventName)) {
            AnalyticsTracker.getInstance().trackEvent(eventName, page);
        }
    }

    public static void trackResume(AnalyticsPage page) {
        if (page != null) {
            AnalyticsTracker.getInstance().trackResume(page);
        }
    }

    public static void flushEvents() {
        final AnalyticsProcessor processor = AnalyticsProcessor.getInstance();
        // An empty list with no listener adds nothing new from memory. start still uploads, or
        // reports a local-save or overflow status, based on the stored events length and the
        // network state.
        processor.start(new ArrayList<String>(), null);
    }

    public static void trackPause(AnalyticsPage page) {
        if (page != null) {
            AnalyticsTracker.getInstance().trackPause(page);
        }
    }

    /**
     * 如果网络连接是通的，那么上传数据，否则什么也不做
     */
    public static void uploadIfConnected() {
        final AnalyticsProcessor processor = AnalyticsProcessor.getInstance();
        processor.flushIfConnected();
    }
}
