/*
 * Logs a page view as the event "show_" plus the page's name; a page named home gives show_home.
 */
package unnamed;

/** Records that a page was shown. */
public class PageTracker {

    public static void track(AnalyticsPage page) {
        AnalyticsFacade.trackEvent("show_" + page.getPageName(), page);
    }
}
