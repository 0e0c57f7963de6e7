/*
 * Drives one upload. startUpload marks the question -2 and sends the image path with optional
 * signing parameters, then gets reply, error and progress callbacks. Progress is kept in a
 * volatile field and posted to the main thread for a bar that may be attached before or after the
 * upload starts. The reply is a JSON array: a status string, then the result object. Every path
 * ends in finish, which sets progress to 100, saves the question and broadcasts it.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.basicclass.Question;
import com.lorvifen.homework.service.LejentService;
import com.lorvifen.homework.utils.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the picture of a question to the image search (submit_image_and_get_result) and applies the
 * reply: an answer that is known at once is stored and the question marked answered (1); otherwise
 * the question waits (0) and the service pulls its answer; a failed upload marks it -1. Each outcome
 * is saved and broadcast (ANSWER_GOT) so the open question screen updates.
 */
public class QuestionUploadTask {
    private static final String TAG = "QuestionUploadTask";

    private final Question question;
    /**
     * Optional; without it, no signing parameters are sent.
     */
    private ImageSearchParams partnerInfo;
    /**
     * Written by the progress callback and finish and read by the UI; volatile, so every thread
     * sees the latest value.
     */
    private volatile int progress;
    private ProgressBar progressBar;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public QuestionUploadTask(Question question) {
        this.question = question;
    }

    public void setPartnerInfo(ImageSearchParams params) {
        this.partnerInfo = params;
    }

    /** The upload progress in percent. */
    public int getResultCode() {
        // Returns the percent, not a result code: 0 to 100, and 100 once finish has run.
        return progress;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
        if (progressBar != null) {
            // Shows the current percent at once, so a bar attached mid-upload does not start from
            // zero.
            progressBar.setProgress(progress);
        }
    }

    public void startUpload() {
        // Set before sending, so the question reads -2 until an outcome replaces the status.
        question.setQuestionStatus(-2);
        Map<String, String> param = new HashMap<String, String>();
        if (partnerInfo != null) {
            param.put("partner_id", String.valueOf(partnerInfo.getPartnerId()));
            param.put("image_hash", String.valueOf(partnerInfo.getImageHash()));
            param.put("timestamp", String.valueOf(partnerInfo.getTimestamp()));
            param.put("sign", String.valueOf(partnerInfo.getSign()));
        }
        NetworkManager2.getInstance().submitImageAndGetResult(param, question.getImagePath(), new ResponseCallback<String>() {
            @Override
            public void handleResponse(String response) {
                onReply(response);
            }

            @Override
            public void handleError(VolleyError error) {
                LogUtil.error(TAG, "upload failed " + error);
                finish(-1);
            }
        }, new BaseRequest.UploadProgressListener() {
            @Override
            public void onProgress(long total, long current) {
                // A zero total would divide by zero, so such reports are skipped.
                if (total > 0) {
                    // Multiplies before dividing, in long arithmetic. For example, 150 of 600
                    // bytes gives 15000 / 600 = 25.
                    progress = (int) (100 * current / total);
                    // The bar is touched only on the main thread; the runnable reads progress when
                    // it runs, so it may show a later value.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progressBar != null) {
                                progressBar.setProgress(progress);
                            }
                        }
                    });
                }
            }
        }, null, null);
    }

    private void onReply(String response) {
        try {
            JSONArray array = new JSONArray(response);
            // A non-zero status or a missing second element fails the upload with -1; an empty
            // array throws at getString(0), and the catch also ends that case with -1.
            if (ResultCodeParser.getStatus(array.getString(0)) != 0 || array.length() < 2) {
                finish(-1);
                return;
            }
            JSONObject item = new JSONObject(array.getString(1));
            // getLong throws when the id is missing, which the catch turns into -1; the id is set
            // on the question before any branch runs.
            long searchId = item.getLong("image_search_id");
            question.setSearchResultQuestionId(searchId);
            question.setImageUrl(item.optString("image_url", null));
            // A missing flag defaults to 2 and so takes the last branch, like every value other
            // than 0 or 1.
            int figuredOut = item.optInt("is_figured_out", 2);
            if (figuredOut == 1) {
                Context context = LorvifenApplication.getInstance();
                String dir = StorageUtils.getAnswerDir(context);
                // Without an answer directory the file is skipped, but the question is still
                // filled and finished with 1.
                if (dir != null) {
                    // The file is named by search id, for example 12345.html inside the answer
                    // directory.
                    FileWriter.write(item.optString("answer_html_content"), dir + File.separator + searchId + ".html");
                }
                question.setGrade(item.optString("grade"));
                question.setSubject(item.optString("subject"));
                question.setKnowledgePoint(item.optString("knowledge_point"));
                question.setAbstract(item.optString("abstract"));
                question.setInMyNotebook(item.optInt("in_my_notebook"));
                question.setAnswerMd5(item.optString("answer_md5"));
                question.setCostTime(item.optInt("cost_time"));
                finish(1);
            } else if (figuredOut == 0) {
                // A flag of 0 finishes with status 2 and queues nothing for pulling.
                finish(2);
            } else {
                // the service pulls the answer of every question waiting in the cache
                finish(0);
                // The task is always recorded, but the question is queued for pulling only when
                // the reply's search id is positive.
                QuestionCache.put(question, this);
                LejentService.canFetch.set(true);
                ServiceStarter.startService(LorvifenApplication.getInstance());
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "bad reply " + e);
            // Any parse error, including a reply that is not an array, ends with -1.
            finish(-1);
        }
    }

    /**
     * The shared end of every outcome. It sets the status, saves the question with flag 2 into the
     * current user's database and then broadcasts, so the question is stored before any screen
     * hears of it.
     */
    private void finish(int status) {
        progress = 100;
        question.setQuestionStatus(status);
        Context context = LorvifenApplication.getInstance();
        DatabaseFactory db = DatabaseFactory.getDatabase(context,
                context.getResources().getString(com.lorvifen.chaochao.R.string.db_name), UserInfo.getInstance().userID);
        db.saveQuestion(question, 2);
        QuestionSaver.save(question, context);
    }
}
