/*
 * Supplies the page name written into every tracked resume, pause and page event line.
 */
package unnamed;

/**
 * 可统计的页面
 */
public interface AnalyticsPage {
    public String getPageName();
}
