/*
 * Queues answer-pull tasks on one worker thread shared by the whole app, and keeps the latest task
 * so it can be queued again. fetch records a task before queueing it. refresh queues that recorded
 * task once more. request first sets LejentService.canFetch and then calls refresh.
 */
package unnamed;

import com.lorvifen.homework.service.LejentService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the answer pulls one after another on its own thread. refresh() runs the last pull again, as
 * after a login, when the answers belong to another user.
 */
public class AnswerFetcher {
    private static AnswerFetcher instance;
    /**
     * With a single worker thread, queued tasks never overlap and run in the order they were
     * queued, including repeats queued by refresh.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Runnable lastTask;

    public static synchronized AnswerFetcher getInstance() {
        if (instance == null) {
            instance = new AnswerFetcher();
        }
        return instance;
    }

    public synchronized void fetch(Runnable task) {
        lastTask = task;
        executor.execute(task);
    }

    public synchronized void refresh() {
        // Before the first fetch there is no task to repeat, so refresh and request only set the
        // flag.
        if (lastTask != null) {
            executor.execute(lastTask);
        }
    }

    /**
     * Asks again for the answers still owed to this client (at a normal launch): wakes the
     * service's pulls and runs the last pull once more.
     */
    public void request(ClientInfo info) {
        LejentService.canFetch.set(true);
        refresh();
    }
}
