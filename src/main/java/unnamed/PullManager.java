/*
 * Keeps one shared instance. Its start sends an explicit service intent, built from a class name
 * string, carrying a DEADLINE extra: the current time plus one hour in epoch milliseconds. Each
 * call recomputes the deadline, so the value sent is always an hour past the latest call.
 * startPull only forwards to start.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.lorvifen.homework.application.LorvifenApplication;

/**
 * Starts the message pull: PullMessageService polls for new messages every two minutes until the
 * deadline given here. The service is named by its class name, so this class does not need the
 * message code compiled in.
 */
public class PullManager {

    /** How long one start keeps the pull going. */
    private static final long PULL_DURATION_MILLIS = 60 * 60 * 1000L;

    private static final PullManager instance = new PullManager();

    public static PullManager getInstance() {
        return instance;
    }

    public void start() {
        Context context = LorvifenApplication.getInstance();
        Intent intent = new Intent();
        intent.setClassName(context, "com.lorvifen.homework.service.PullMessageService");
        intent.putExtra("DEADLINE", System.currentTimeMillis() + PULL_DURATION_MILLIS);
        context.startService(intent);
    }

    public void startPull() {
        start();
    }
}
