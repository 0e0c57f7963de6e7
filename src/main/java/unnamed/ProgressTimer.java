/*
 * Counts by reposting one Runnable to a main-looper Handler every stepMs milliseconds. Each tick
 * checks the cancelled and paused flags. A paused tick counts nothing but still reposts itself, so
 * counting picks up where it stopped. The tick that reaches max reports that step, sets cancelled
 * and calls onFinish without reposting.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts from 0 up to max on the main thread, one step every stepMs milliseconds, telling the
 * listener each step and then the end. While paused it does not count.
 */
public class ProgressTimer {
    private final int max;
    private final int stepMs;
    private final ProgressListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int progress = 0;
    private boolean paused = false;
    private boolean cancelled = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            if (!paused) {
                progress++;
                listener.onProgress(progress);
                // With max 3 the ticks report 1, 2 and 3, and the third also finishes. With max 0
                // the first tick still reports 1 before finishing.
                if (progress >= max) {
                    cancelled = true;
                    listener.onFinish();
                    return;
                }
            }
            handler.postDelayed(this, stepMs);
        }
    };

    public ProgressTimer(int max, int stepMs, ProgressListener listener) {
        this.max = max;
        this.stepMs = stepMs;
        this.listener = listener;
    }

    public void start() {
        // Clearing the flag lets a cancelled or finished timer run again, continuing from the
        // current count because progress is not reset.
        cancelled = false;
        handler.postDelayed(tick, stepMs);
    }

    public void cancel() {
        cancelled = true;
        handler.removeCallbacks(tick);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
