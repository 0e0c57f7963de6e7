/*
 * Runs submitted jobs on one shared background thread, strictly in the order they were handed in,
 * so two jobs never overlap.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs small jobs off the main thread, one after another. */
public class TaskExecutor {
    /**
     * Created once per process and never shut down; a long job delays every job queued after it.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
