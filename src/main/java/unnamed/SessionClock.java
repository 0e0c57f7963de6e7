/*
 * startTime is fixed when the object is made; runningSince stays 0 until start, and isRunning
 * tests only that.
 */
package unnamed;

/** Times one run of the service: made when the service is created, started once the app is ready. */
public class SessionClock {
    private final long startTime = System.currentTimeMillis();
    private long runningSince;

    public long getStartTime() {
        return startTime;
    }

    public boolean isRunning() {
        return runningSince > 0;
    }

    public void start() {
        // A second call moves runningSince; startTime never changes.
        runningSince = System.currentTimeMillis();
    }
}
