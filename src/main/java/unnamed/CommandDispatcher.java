/*
 * Singleton that reacts to each command sent to the service by turning the service's canFetch flag
 * on whenever questions wait in the question cache. It records its own creation time for the
 * minute alarm.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.lorvifen.homework.service.LejentService;

/**
 * Handles what is sent to LejentService. Every command (a start, the minute alarm) wakes the answer
 * pulls, which stop when the question cache runs empty.
 */
public class CommandDispatcher {
    private static CommandDispatcher instance;
    /** When the dispatcher was made; the minute alarm counts from here. */
    public final long startTime = System.currentTimeMillis();

    private CommandDispatcher() {
    }

    public static synchronized CommandDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new CommandDispatcher();
        }
        return instance;
    }

    public void dispatch(Intent intent) {
        // With an empty cache the flag is left as it is; this method never clears it.
        if (!QuestionCache.questions.isEmpty()) {
            LejentService.canFetch.set(true);
        }
    }
}
