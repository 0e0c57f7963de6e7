/*
 * A long-lived service that polls the server for answers to the questions held in QuestionCache,
 * records the results and notifies the user. onCreate schedules two java.util.Timer tasks.
 * fetchTimerTask asks AnswerFetcher to run an AnswerFetchTask, which sends all cached question ids
 * and stores the reply in answerJson. The reply is then parsed by parseAnswers on messageHandler's
 * thread. Each answer updates its Question, removes it from the cache, saves it to the per-user
 * "video_storage" database and may raise a notification. Failures go through
 * handleQuestionFailure, which drops a question after 45 pulls. The fetching flag keeps one
 * request in flight and is cleared on every end path. tickTimerTask posts periodic housekeeping
 * messages, and onStartCommand routes intents through handleCommand.
 */
package com.lorvifen.homework.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.WorkerThread;

import com.android.volley.VolleyError;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.basicclass.Question;
import com.lorvifen.homework.network.ServerException;
import com.lorvifen.homework.utils.UserInfo;

import java.io.File;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AnalyticsFacade;
import unnamed.AnswerFetcher;
import unnamed.ApiCallback;
import unnamed.NetworkManager2;
import unnamed.AppInitializer;
import unnamed.AppLogger;
import unnamed.AppSetup;
import unnamed.AppState;
import unnamed.CollectionAddRemoveTask;
import unnamed.CommandDispatcher;
import unnamed.DatabaseFactory;
import unnamed.FileWriter;
import unnamed.JsonIntReader;
import unnamed.NetworkUtils;
import unnamed.NotificationSender;
import unnamed.QuestionCache;
import unnamed.QuestionSaver;
import unnamed.ReadedMessageManager;
import unnamed.ResultCodeParser;
import unnamed.ServiceStarter;
import unnamed.SessionClock;
import unnamed.StorageUtils;

public class LejentService extends Service {
    /**
     * Pull limit shared by handleQuestionFailure and parseAnswers; at this count a question is
     * given up with status 2.
     */
    public static final int MAX_PULL_TIMES = 45;

    public static final int DEFAULT_TIMEOUT_MS = 20 * 1000;

    /**
     * Message codes handled by messageHandler; they only need to differ from each other.
     */
    private static final int MSG_PARSE_ANSWER = 1814;

    private static final String LOG_TAG = "Lejent service";


    private static final int MSG_UNUSED_A = 29031;

    private static final int MSG_NOTIFY_TICK = 8529;

    /**
     * Posted by tickTimerTask; the handler answers it with ReadedMessageManager.uploadReaded, not
     * with clearStorage.
     */
    private static final int MSG_CLEAR_STORAGE = 1623;

    /**
     * Posted by bumpTick on every third network-available tick; the handler runs
     * AnalyticsFacade.checkSessions.
     */
    private static final int MSG_FLUSH_LOG = 49494;

    /**
     * Sent with the ServerException in obj, so every cached question can be failed with it.
     */
    private static final int MSG_SERVER_ERROR = 1508;

    private static final int MSG_UNUSED_B = 12345;

    /**
     * Static so isActive can report it; true from onCreate until onDestroy.
     */
    private static boolean running = false;

    /**
     * 60000 ms, one minute: both the first delay and the period of tickTimerTask.
     */
    private static final int RETRY_PERIOD_MS = 60000;

    /**
     * 1000 ms: both the first delay and the period of fetchTimerTask.
     */
    private static final int TICK_MS = 1000;

    private static final int MAX_TICKS = 10;

    private static final int MIN_STEP = 1;

    /**
     * Static so other code can turn fetching back on; AnswerFetchTask clears it when the cache is
     * empty, which stops every later tick from fetching until it is set again.
     */
    public static AtomicBoolean canFetch = new AtomicBoolean(true);
    public static int lastStatus = -1;

    /**
     * With tickDivisor 1, every val % 1 is 0, so each counted tick posts MSG_CLEAR_STORAGE and the
     * count is set to val / 1, which is val itself.
     */
    private AtomicInteger tickCount = new AtomicInteger();
    private int tickDivisor = 1;

    /**
     * Set before a fetch is handed off, and cleared by the request error, the empty-cache return,
     * the ServerException path or the end of parseAnswers.
     */
    private AtomicBoolean fetching = new AtomicBoolean(false);

    private long startTime;
    private boolean started = false;
    private int timesCounter = 0;
    private int bumpCounter = 0;

    /**
     * Carries the raw reply from the network callback to parseAnswers; it is overwritten by each
     * successful request.
     */
    private String answerJson;

    /**
     * One Timer thread runs both tasks in turn; onDestroy cancels it, and a cancelled Timer takes
     * no new tasks.
     */
    private Timer timer = new Timer();
    private SessionClock sessionClock;
    /**
     * Runs on the Timer thread. It skips a tick while a request is in flight or after canFetch was
     * cleared.
     */
    private TimerTask fetchTimerTask = new TimerTask() {
        @Override
        public void run() {
            AnswerFetcher answerFetcher = AnswerFetcher.getInstance();
            if (!fetching.get() && canFetch.get()) {
                fetching.set(true);
                AppLogger.info(LOG_TAG, "refreshing answer");
                answerFetcher.fetch(new AnswerFetchTask());
            }
        }
    };

    /**
     * Counts growth steps until the interval exceeds max; each step adds 5 plus 5% of the current
     * interval, truncated. For example, max 10 goes 0→5→10→15, which is 3 steps. Any negative max
     * returns 0.
     */
    private int computeStepCount(int max) {
        int count = 0;
        int interval = 0;
        while (interval <= max) {
            interval += (int) (5.0 + interval * 0.05);
            count++;
        }

        return count;
    }


    /**
     * The reply for all cached questions is handled as one batch. For example, cached ids 7 and 9
     * give "7#9" once the trailing '#' is removed. Ids follow the map's key order.
     */
    class AnswerFetchTask implements Runnable {
        @Override
        public void run() {
            AnswerFetcher fetcher = AnswerFetcher.getInstance();

            // Question ids are sent joined by '#'
            StringBuilder builder = new StringBuilder();
            Iterator<Long> iterator = QuestionCache.questions.keySet().iterator();
            while (iterator.hasNext()) {
                Long k = iterator.next();
                Question v = QuestionCache.questions.get(k);
                builder.append(v.getSearchResultQuestionId() + "#");
            }

            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            } else {
                // An empty cache stops polling: both flags are cleared, so later ticks do nothing
                // until canFetch is set true again.
                AppLogger.info(LOG_TAG, "Question map is empty");
                fetching.set(false);
                canFetch.set(false);
                return;
            }


            try {
                NetworkManager2.getInstance()
                        .getImageSearchResult(builder.toString(), new ApiCallback<String>() {
                            @Override
                            public void onError(VolleyError e) {
                                // Only the flag is cleared; no question is marked as pulled, so
                                // the next one-second tick simply sends the request again.
                                fetching.set(false);
                            }

                            @Override
                            public void onSuccess(String result) {
                                // Parsing happens on messageHandler's thread. fetching stays set
                                // until parseAnswers finishes, so no new request overlaps the
                                // parse.
                                answerJson = result;
                                messageHandler.sendEmptyMessage(MSG_PARSE_ANSWER);
                            }
                        });
            } catch (ServerException e) {
                // A synchronous ServerException is passed to the handler, where every cached
                // question counts it as a failed pull.
                AppLogger.error(LOG_TAG, "getAnswer, error " + e);
                Message msg = Message.obtain();
                msg.what = MSG_SERVER_ERROR;
                msg.obj = e;
                messageHandler.sendMessage(msg);
                fetching.set(false);
            }
        }
    }


    /**
     * Applies handleQuestionFailure to each cached question with the same status and exception.
     */
    private void notifyAllQuestions(int status, Exception exception) {
        Iterator<Long> iterator = QuestionCache.questions.keySet().iterator();
        while (iterator.hasNext()) {
            Long k = iterator.next();
            Question v = QuestionCache.questions.get(k);
            handleQuestionFailure(v, status, exception);
        }
    }

    /**
     * The intent may be null; the flag check is then skipped, but the dispatcher still receives
     * it. The session clock is started only once AppState reports ready, and never twice.
     */
    private void handleCommand(Intent intent) {
        AppLogger.debug(LOG_TAG, "handle command " + System.currentTimeMillis() / 1000);
        if (intent != null) {
            // Flags exactly 1 or 2, while the app is in the foreground, rerun setup and start
            // another service before dispatch.
            if ((intent.getFlags() == 1 ||
                    intent.getFlags() == 2)
                    && AppState.isForeground()) {
                AppSetup.setup(this);
                ServiceStarter.startService(this);
            }
        }

        CommandDispatcher.getInstance(this).dispatch(intent);

        if (sessionClock != null && AppState.isReady()) {
            if (!sessionClock.isRunning()) {
                sessionClock.start();
            }
        }
    }

    /**
     * Every failure counts as one pull. Below 45 pulls nothing else changes, so the question stays
     * cached and is requested again.
     */
    private void handleQuestionFailure(Question failedQuestion, int status, Exception exception) {
        failedQuestion.markPulled();
        // Give up on the question once it has been pulled too many times
        if (failedQuestion.getTimePulled() >= MAX_PULL_TIMES) {
            failedQuestion.setQuestionStatus(2);
            QuestionCache.remove(failedQuestion.getSearchResultQuestionId());
            // The database is opened per user id and closed right after the write.
            DatabaseFactory f = DatabaseFactory.getDatabase(getApplicationContext(), "video_storage", UserInfo.getInstance().userID);
            f.saveQuestion(failedQuestion, 2);
            f.close();
            QuestionSaver.save(failedQuestion, getApplicationContext());
            Bundle b = new Bundle();
            AppLogger.error("Service question image: *** ", failedQuestion.getImagePath());
            b.putString("QUESTION_IMAGE", failedQuestion.getImagePath());

            // The notification row and system notification are made only while
            // LorvifenApplication.initialized is false.
            if (!LorvifenApplication.initialized) {
                DatabaseFactory.getInstance().addNotification(
                        2, -1, -1, "", "讨厌作业", "抱歉，答案没找到..", 19);
                NotificationSender.send(2, b, null, LorvifenApplication.getInstance());
            }

            // The event name ends in the status, or in the exception's simple class name when one
            // is given. For example, id 42 with a ServerException gives
            // "get_answer_error_42_ServerException".
            AnalyticsFacade.trackEvent(
                    "get_answer_error_" + failedQuestion.getSearchResultQuestionId() + "_" + (exception == null ? status : exception.getClass().getSimpleName()),
                    null
            );
        }
    }


    public static boolean isActive() {
        return running;
    }

    /**
     * A no-argument Handler binds to the looper of the thread that builds the service, the main
     * thread. Timer-thread posts therefore run here on that thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CLEAR_STORAGE:
                    ReadedMessageManager.getInstance().uploadReaded();
                    break;

                case MSG_FLUSH_LOG:
                    AnalyticsFacade.checkSessions();
                    break;

                case MSG_PARSE_ANSWER:
                    parseAnswers();
                    break;

                case MSG_SERVER_ERROR:
                    notifyAllQuestions(0, (ServerException) msg.obj);
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * answerJson must be an array: element 0 is a result code, and element 1 is a JSON array
     * string with one entry per answered question. Any non-zero code fails every cached question
     * with that status.
     */
    private void parseAnswers() {
        try {
            JSONArray arr = new JSONArray(answerJson);
            int status = ResultCodeParser.getStatus(arr.getString(0));
            if (status == 0) {
                String ansJsonArr = arr.getString(1);

                JSONArray array = new JSONArray(ansJsonArr);

                for (int i = 0; i < array.length(); i++) {
                    String res = array.getString(i);
                    int isFigureOut = ResultCodeParser.getStatusField(res, "is_figured_out");
                    // A value of -1 in any entry fails all cached questions and stops the loop;
                    // entries already handled in this batch stay handled.
                    if (isFigureOut == -1) {
                        notifyAllQuestions(0, null);
                        fetching.set(false);
                        return;
                    }

                    String message = null;
                    int costTime = -1;
                    long searchResultQuestionId = ResultCodeParser.getLongField(res, "image_search_id");

                    Question modifiedQuestion = QuestionCache.questions.get(searchResultQuestionId);

                    AppLogger.debug(LOG_TAG, "question answered, id is: " + searchResultQuestionId +
                            " is figured out: " + isFigureOut);

                    if (isFigureOut == 1) {
                        AppLogger.debug(LOG_TAG, "ANSWER FOUND!!!!");

                        message = "答案找到啦!";

                        String answerHtml = ResultCodeParser.getStringField(res, "answer_html_content");
                        String dir = StorageUtils.getAnswerDir(getApplicationContext());
                        // The HTML is written to <answer dir>/<id>.html only when a storage
                        // directory is available.
                        if (dir != null) {
                            FileWriter.write(answerHtml, dir + File.separator + searchResultQuestionId + ".html");
                        }

                        String grade = ResultCodeParser.getStringField(res, "grade");
                        String subject = ResultCodeParser.getStringField(res, "subject");
                        if (subject != null) {
                            AppLogger.debug(LOG_TAG, "question subject is " + subject);
                        }
                        String knowledgePoint = ResultCodeParser.getStringField(res, "knowledge_point");
                        String questionAbstract = ResultCodeParser.getStringField(res, "abstract");
                        int isCollected = ResultCodeParser.getStatusField(res, "in_my_notebook");

                        modifiedQuestion.setGrade(grade);
                        modifiedQuestion.setSubject(subject);
                        modifiedQuestion.setKnowledgePoint(knowledgePoint);
                        modifiedQuestion.setAbstract(questionAbstract);
                        modifiedQuestion.setInMyNotebook(isCollected);

                        // A question already in the notebook starts a CollectionAddRemoveTask with
                        // mode 0.
                        if (isCollected == 1) {
                            new CollectionAddRemoveTask(modifiedQuestion, 0).start();
                        }

                        String answerMd5 = ResultCodeParser.getStringField(res, "answer_md5");
                        modifiedQuestion.setAnswerMd5(answerMd5);

                        // cost_time is read only for found answers; otherwise it stays -1 and both
                        // cost-time writes below are skipped.
                        costTime = ResultCodeParser.getStatusField(res, "cost_time");
                    }

                    // Each reply entry counts as one pull, whatever its outcome.
                    modifiedQuestion.markPulled();

                    // Status is 2 minus is_figured_out: 1 gives 1, 0 gives 2, and 2 gives 0. Only
                    // that last case is kept for another pull.
                    int current_question_status = 2 - isFigureOut;

                    modifiedQuestion.setQuestionStatus(current_question_status);
                    AppLogger.debug(LOG_TAG, "Question timePulled is " + modifiedQuestion.getTimePulled() +
                            " question_status is " + modifiedQuestion.getState().questionStatus);

                    // Not answered yet: keep it for a later pull until the limit is reached
                    if (modifiedQuestion.getState().questionStatus == 0) {
                        if (modifiedQuestion.getTimePulled() < MAX_PULL_TIMES) {
                            AppLogger.debug(LOG_TAG, "Question pull times : " + modifiedQuestion.getTimePulled());
                            continue;
                        }

                        // At 45 pulls a still-open question is forced to status 2. It then falls
                        // through to storage and the not-found notification.
                        modifiedQuestion.setQuestionStatus(2);
                    }

                    JSONObject answerJSON = null;
                    try {
                        answerJSON = new JSONObject(res);
                    } catch (Exception ee) {
                        AppLogger.error(LOG_TAG, "answerJSON exception, " + ee.toString());
                    }

                    if (answerJSON != null) {
                        // recognized_tag defaults to 0; enabled_to_square is read only for tags
                        // 10001 to 20000.
                        int tags = JsonIntReader.readInt(answerJSON, "recognized_tag", 0);
                        modifiedQuestion.setRecognizedTag(tags);
                        if (tags > 10000 && tags <= 20000) {
                            int enablesToSquare = JsonIntReader.readInt(answerJSON, "enabled_to_square", 0);
                            modifiedQuestion.setEnabledToSquare(enablesToSquare);
                        }
                    }

                    // Removing the id from the cache stops later requests from asking for it.
                    QuestionCache.remove(searchResultQuestionId);

                    DatabaseFactory f = DatabaseFactory.getDatabase(getApplicationContext(), "video_storage", UserInfo.getInstance().userID);
                    // Only check results 0 and 1 lead to writes. With result 0, a user id of 0
                    // updates the stored row, and any other user id saves a copy under that user.
                    int ret = f.checkQuestion(modifiedQuestion);
                    if (ret == 0) {
                        int userId = UserInfo.getInstance().userID;
                        if (userId == 0) {
                            f.updateQuestion(modifiedQuestion, 2);
                            if (costTime > 0) {
                                modifiedQuestion.setCostTime(costTime);
                                f.updateQuestion(modifiedQuestion, 3);
                            }
                        } else {
                            f.saveQuestionForUser(userId, modifiedQuestion, 2);
                        }
                    } else if (ret == 1) {
                        f.saveQuestion(modifiedQuestion, 2);
                        if (costTime > 0) {
                            modifiedQuestion.setCostTime(costTime);
                            f.saveQuestion(modifiedQuestion, 3);
                        }
                    }


                    // The database is closed before QuestionSaver writes its own copy.
                    f.close();
                    QuestionSaver.save(modifiedQuestion, getApplicationContext());
                    // Any question that reaches this point without a found answer gets the
                    // not-found text.
                    if (message == null) {
                        message = "抱歉，答案没找到..";
                    }

                    Bundle b = new Bundle();
                    b.putString("QUESTION_IMAGE", modifiedQuestion.getImagePath());

                    if (!LorvifenApplication.initialized) {
                        DatabaseFactory.getInstance().addNotification(
                                2, -1, -1, "", "讨厌作业", message, 19);
                        NotificationSender.send(2, b, null, LorvifenApplication.getInstance());
                    }

                    // For example, id 42 answered with is_figured_out 1 logs
                    // "get_answer_result_42_1".
                    AnalyticsFacade.trackEvent("get_answer_result_" + modifiedQuestion.getSearchResultQuestionId() + "_" + isFigureOut, null);

                }
            } else {
                notifyAllQuestions(status, null);
            }
        } catch (Exception e) {
            // Any exception fails every cached question, including a JSON error or a null
            // answerJson.
            AppLogger.error(LOG_TAG, e.toString());
            notifyAllQuestions(0, e);
        }
        // Every path except the early return above ends here, so the next tick may fetch again.
        fetching.set(false);
    }

    // Sends MSG_FLUSH_LOG on every third call
    private synchronized void bumpTick() {
        // The post-increment means calls 1 and 2 see 0 and 1. Call 3 sees 2 > 1, resets the
        // counter and posts.
        if (bumpCounter++ > 1) {
            bumpCounter = 0;

            messageHandler.sendEmptyMessage(MSG_FLUSH_LOG);
            return;
        }
    }

    private synchronized void bumpTimes() {
        // Calls 1 to 11 see 0 to 10. Call 12 sees 11 > 10, resets the counter and posts
        // MSG_NOTIFY_TICK.
        if (timesCounter++ > 10) {
            timesCounter = 0;

            messageHandler.sendEmptyMessage(MSG_NOTIFY_TICK);
            return;
        }
    }

    /**
     * Wipes the per-user "video_storage" database; any Throwable is logged and swallowed.
     */
    private void clearStorage() {
        try {
            DatabaseFactory f = DatabaseFactory.getDatabase(getApplicationContext(), "video_storage", UserInfo.getInstance().userID);
            f.clearAll();
            f.close();
        } catch (Throwable t) {
            AppLogger.error(LOG_TAG, t.toString());
        }
    }

    private TimerTask tickTimerTask = new TimerTask() {
        @Override
        @WorkerThread
        public void run() {
            boolean available = NetworkUtils.isNetworkAvailable();
            // Ticks without a network are dropped entirely, so neither counter advances while
            // offline.
            if (!available) return;

            bumpTick();

            int val = tickCount.incrementAndGet();
            if (val % tickDivisor == 0) {
                messageHandler.sendEmptyMessage(MSG_CLEAR_STORAGE);
                tickCount.set(val / tickDivisor);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Both initializers run before the SessionClock exists and before either timer task is
        // scheduled.
        AppInitializer.init(this);
        AppInitializer.initService(this);
        sessionClock = new SessionClock();
        startTime = sessionClock.getStartTime();
        // Answers are pulled every second, one request at a time; the idle work runs each minute.
        running = true;
        timer.schedule(fetchTimerTask, TICK_MS, TICK_MS);
        timer.schedule(tickTimerTask, RETRY_PERIOD_MS, RETRY_PERIOD_MS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the Timer stops both tasks; the static running flag reads false after this.
        timer.cancel();
        running = false;
        started = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // The system may restart the service with a null intent, which handleCommand accepts.
        return START_STICKY;
    }
}
