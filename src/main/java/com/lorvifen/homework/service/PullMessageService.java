/*
 * Polls for messages every two minutes until a deadline given at start, then stops itself. Each
 * start command replaces the previous Timer with a new one. That Timer runs a DeadlineTask at once
 * and then at a fixed rate. The task posts MSG_POLL to a main-thread Handler, which calls
 * TaskManager.pollMessages, or MSG_FINISH once the deadline is reached. MSG_FINISH cancels the
 * Timer and calls stopSelf.
 */
package com.lorvifen.homework.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.AppLogger;
import unnamed.TaskManager;

public class PullMessageService extends Service {

    // Polls for messages until the deadline has passed, then stops the service
    class DeadlineTask extends TimerTask {

        private long deadline;

        public DeadlineTask(long deadline) {
            this.deadline = deadline;
        }

        @Override
        public void run() {
            // The comparison is strict, so a deadline equal to the current time finishes at once.
            if (System.currentTimeMillis() < deadline) {
                AppLogger.debug(tag, "service pull message ");
                handler.sendEmptyMessage(MSG_POLL);
            } else
                handler.sendEmptyMessage(MSG_FINISH);
        }
    }
    /**
     * 120000 ms, two minutes between polls.
     */
    private static final int POLL_INTERVAL_MS = 120000;
    private static final int MSG_FINISH = 1, MSG_POLL = 2;

    private final String tag = getClass().getSimpleName();
    private Timer timer;
    private DeadlineTask deadlineTask;
    /**
     * Built with the service on the main thread, so polling and stopSelf run there rather than on
     * the Timer thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_FINISH:
                    timer.cancel();
                    stopSelf();
                    AppLogger.debug(tag, "task completed.");
                    break;
                case MSG_POLL:
                    TaskManager.getInstance().pollMessages();
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing "DEADLINE" extra leaves the deadline at now, so the first run
        // finishes the service.
        long deadline = System.currentTimeMillis();
        if (intent != null)
            deadline = intent.getLongExtra("DEADLINE", System.currentTimeMillis());
        // The old Timer is cancelled so only one task polls; the latest start command's deadline
        // wins.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        deadlineTask = new DeadlineTask(deadline);
        timer.scheduleAtFixedRate(deadlineTask, 0, POLL_INTERVAL_MS);
        // The system redelivers the last intent after a kill, so the deadline is restored on
        // restart.
        return START_REDELIVER_INTENT;
    }
}
