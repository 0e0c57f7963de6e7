/*
 * Holds the latest campaign for the home screen; null means there is none to show.
 */
package unnamed;

/** What the home screen shows besides its tabs: the latest campaign, if any. */
public class HomeData {
    private final LatestActivity latestActivity;

    public HomeData(LatestActivity latestActivity) {
        this.latestActivity = latestActivity;
    }

    public LatestActivity getLatestActivity() {
        return latestActivity;
    }
}
