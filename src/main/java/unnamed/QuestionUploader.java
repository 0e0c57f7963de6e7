/*
 * Creates questions and starts their upload. createQuestion builds a Question from the content,
 * the current time, the user id and the stored install id, gives it status -1, and saves it to the
 * user's local database before returning it. Every upload goes through uploadWithCallback, which
 * attaches partner info only for linked pictures that passed applyParams' checks, then registers
 * the task in QuestionCache.
 */
package unnamed;

import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.basicclass.Question;
import com.lorvifen.homework.utils.UserInfo;

public class QuestionUploader {

    public static Question createQuestion(String content) {
        Question question = new Question(
                content,
                System.currentTimeMillis(),
                UserInfo.getInstance().userID,
                PrefsHelper.getInstance().getFirstString("INSTALL_ID", null),
                -2
        );
        question.setStatus(-1);
        // The database is opened for each call and closed right after the save, so no handle
        // outlives this method.
        LocalDatabase db = LocalDatabase.open(LorvifenApplication.getInstance(), "video_storage", UserInfo.getInstance().userID);
        db.saveQuestion(question);
        db.close();
        return question;
    }

    /** A new question for a picture handed over by another app (a search link). */
    public static Question buildQuestion(String path) {
        return createQuestion(path);
    }

    /**
     * Uploads a linked picture with its partner information when the link is signed and the picture
     * is the one it names; otherwise the question is marked as failed.
     */
    public static void applyParams(Question question, ImageSearchParams params) {
        if (params != null && params.getPath() != null && params.isSignatureValid() && params.isImageMatched()) {
            uploadWithCallback(question, params);
        } else {
            question.setQuestionStatus(-1);
        }
    }

    public static void upload(Question question) {
        uploadWithCallback(question, null);
    }

    public static void uploadWithCallback(Question question, ImageSearchParams params) {
        QuestionUploadTask task = new QuestionUploadTask(question);
        if (params != null) {
            task.setPartnerInfo(params);
        }
        // The task is started before it is cached, so QuestionCache only ever receives tasks that
        // are already running.
        task.startUpload();
        QuestionCache.put(question, task);
    }
}
