/*
 * Gives the answer screens one lazily made instance whose switch reads through to
 * AppFirstRunManager on each call, so nothing is cached here.
 */
package unnamed;

/** The app's switches as the answer screens ask for them. */
public class CfgUtil {
    private static CfgUtil instance;

    public static synchronized CfgUtil getInstance() {
        if (instance == null) {
            instance = new CfgUtil();
        }
        return instance;
    }

    /** Whether the whiteboard (1-to-1 tutoring) entries are shown. */
    public boolean isWboardSwitchOpen() {
        return AppFirstRunManager.getInstance().isWhiteboardEnabled();
    }
}
