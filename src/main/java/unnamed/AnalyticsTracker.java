/*
 * Collects analytics lines of the form "userId,page,name,millis" in an in-memory list. The list is
 * handed to AnalyticsProcessor.start on every pause, and on an event once it holds more than five
 * lines. The tracker's listener clears the list when the processor reports -2, after the processor
 * has written it to preferences. Resume and pause counters let checkSessionChange detect when
 * every resume is matched by a pause and nothing changed between two checks, then flush once.
 * Nothing is recorded while Checks.isMonkeyRunning() returns true.
 */
package unnamed;

import com.lorvifen.homework.utils.UserInfo;

import java.util.ArrayList;

/**
 * 具体统计数据
 */
public class AnalyticsTracker {

    // 待发送的事件
    private final ArrayList<String> pendingEvents = new ArrayList<String>();
    /**
     * Incremented on each tracked resume and pause and never reset.
     */
    private int resumeCount = 0;
    private int pauseCount = 0;
    private int lastPauseCount = 0;
    /**
     * Holds pauseCount at the last flush, so the same quiet state is flushed only once.
     */
    private int reportedPauseCount = 0;
    private BaseAnalyticsProcessor.StatusListener listener;

    private AnalyticsTracker() {
        init();
    }

    /** 对应静态内部类，实现单例 */
    static class TrackerHolder {
        static AnalyticsTracker instance = new AnalyticsTracker();
    }

    public static AnalyticsTracker getInstance() {
        return TrackerHolder.instance;
    }


    /**
     * 初始化
     */
    private void init() {
    }

    /**
     * Created on first use and the same instance is passed to every start call.
     */
    private BaseAnalyticsProcessor.StatusListener createListener() {

        if (this.listener == null) {
            this.listener = new BaseAnalyticsProcessor.StatusListener() {
                @Override
                public void onStatus(int status) {
                    if (status == -2) {
                        // 事件已保存到本地，清空内存中的列表
                        synchronized (pendingEvents) {
                            // Runs after the processor has appended the list to "EVENTS", so the
                            // lines are already stored. Any other status keeps them in memory for
                            // a later attempt.
                            pendingEvents.clear();
                        }
                    }
                }

                @Override
                public boolean hasListener() {
                    return false;
                }
            };
        }
        return this.listener;
    }

    /**
     * 保存在缓存，上传应用的事件信息
     */
    void trackEvent(String eventName, AnalyticsPage page) {
        boolean isMonkey = Checks.isMonkeyRunning();

        if (!isMonkey) {
            // Commas in the name become spaces because the line is comma-separated. Example: event
            // "a,b" on page "Home" for user 7 gives "7,Home,a b,<current millis>".
            String cleanName = eventName.replaceAll(",", " ");
            String line;
            // A null page leaves the page field empty, as in "7,,a b,<millis>".
            if (page == null) {
                line = UserInfo.getInstance().getUserId() + "," + "" + "," + cleanName + "," + System.currentTimeMillis();
            } else {
                String pageName = page.getPageName();
                line = UserInfo.getInstance().getUserId() + "," + pageName + "," + cleanName + "," + System.currentTimeMillis();

            }
            LogUtil.debug("analytics", "onEvent:" + line);

            synchronized (pendingEvents) {
                pendingEvents.add(line);
                // The sixth and later lines trigger start. The call runs under the list's monitor,
                // and because -2 is delivered synchronously, the listener's clear re-enters the
                // same monitor on this thread.
                if (pendingEvents.size() > 5) {
                    final AnalyticsProcessor processor = AnalyticsProcessor.getInstance();
                    processor.start(pendingEvents, this.createListener());
                }
            }

        }

    }
    /**
     * 保存应用 resume 信息
     */
    void trackResume(AnalyticsPage page) {
        boolean isMonkey = Checks.isMonkeyRunning();

        if (!isMonkey) {

            this.resumeCount++;

            // page must be non-null here; AnalyticsFacade.trackResume filters out null.
            final String pageName = page.getPageName();
            String line = UserInfo.getInstance().getUserId() + "," + pageName + "," + "resume" + "," + System.currentTimeMillis();
            LogUtil.debug("analytics", "onResume:" + line);
            synchronized (pendingEvents) {
                pendingEvents.add(line);
            }

        }
    }

    void checkSessionChange() {
        // Flushes only when every resume has a matching pause, no pause happened since the
        // previous check, and this pause count was not already flushed. Example: with resume =
        // pause = 4, lastPause = 4 and reported = 3, it flushes and reported becomes 4. The next
        // check with no activity then does nothing.
        if (this.resumeCount == this.pauseCount && this.lastPauseCount == this.pauseCount && this.reportedPauseCount != this.pauseCount) {
            this.reportedPauseCount = this.pauseCount;
            AnalyticsFacade.flushEvents();
        }
        // Updated on every call, so a pause must hold for one full check interval before a flush.
        this.lastPauseCount = this.pauseCount;
    }

    /**
     * 保存应用 pause 信息
     */
    void trackPause(AnalyticsPage page) {
        boolean isMonkey = Checks.isMonkeyRunning();

        if (!isMonkey) {
            this.pauseCount++;
            final String pageName = page.getPageName();
            String line = UserInfo.getInstance().getUserId() + "," + pageName + "," + "pause" + "," + System.currentTimeMillis();
            LogUtil.debug("analytics", "onPause:" + line);
            synchronized (pendingEvents) {
                pendingEvents.add(line);
                final AnalyticsProcessor processor = AnalyticsProcessor.getInstance();
                // Each pause hands the list to the processor regardless of its size.
                processor.start(pendingEvents, this.createListener());
            }
        }
    }


}
