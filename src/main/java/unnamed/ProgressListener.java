/*
 * Receives each counted step of a ProgressTimer and then, once, the end.
 */
package unnamed;

/** Progress of a ProgressTimer: each step, and the end. */
public interface ProgressListener {
    void onProgress(int progress);

    void onFinish();
}
