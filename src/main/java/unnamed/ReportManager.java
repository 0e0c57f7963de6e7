/*
 * A lazily made singleton whose two calls only forward to the analytics facade; sync does not call
 * flush, so the two are independent.
 */
package unnamed;

/** Sends what the app recorded for analytics when the home screen starts. */
public class ReportManager {
    private static ReportManager instance;

    /**
     * synchronized so that two threads on first use cannot each create an instance.
     */
    public static synchronized ReportManager getInstance() {
        if (instance == null) {
            instance = new ReportManager();
        }
        return instance;
    }

    /** Hands the stored events on to the processor (saved, or uploaded when due). */
    public void flush() {
        AnalyticsFacade.flushEvents();
    }

    /** Uploads what is waiting when the device is online. */
    public void sync() {
        AnalyticsFacade.uploadIfConnected();
    }
}
