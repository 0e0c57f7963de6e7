/*
 * Labels the header and footer loading layouts once, when constructed. The owner then calls reset
 * after each load, so the header shows the time of that load.
 */
package unnamed;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sets the pull-to-refresh texts of a paged list (pull down to refresh, pull up for more) and, on
 * reset() after rows arrived, shows when the list was last brought up to date.
 */
public class RefreshListHelper {

    private final PullToRefreshListView listView;

    public RefreshListHelper(PullToRefreshListView listView) {
        this.listView = listView;
        // getLoadingLayoutProxy(true, false) reaches only the pull-down header, and (false, true)
        // only the pull-up footer, so each end gets its own three labels.
        ILoadingLayout header = listView.getLoadingLayoutProxy(true, false);
        header.setPullLabel("下拉刷新");
        header.setReleaseLabel("松开刷新");
        header.setRefreshingLabel("正在刷新...");
        ILoadingLayout footer = listView.getLoadingLayoutProxy(false, true);
        footer.setPullLabel("上拉加载更多");
        footer.setReleaseLabel("松开加载更多");
        footer.setRefreshingLabel("正在加载...");
    }

    /** New rows came in: note the time on the header. */
    public void reset() {
        // A 24-hour hours:minutes stamp, e.g. 14:05; each call replaces the previous label.
        String time = new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date());
        listView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新: " + time);
    }
}
