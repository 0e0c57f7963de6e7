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
        LocalDatabase db = LocalDatabase.open(LorvifenApplication.getInstance(), "video_storage", UserInfo.getInstance().userID);
        db.saveQuestion(question);
        db.close();
        return question;
    }

    public static void upload(Question question) {
        uploadWithCallback(question, null);
    }

    public static void uploadWithCallback(Question question, ImageSearchParams params) {
        QuestionUploadTask task = new QuestionUploadTask(question);
        if (params != null) {
            task.setPartnerInfo(params);
        }
        task.startUpload();
        QuestionCache.put(question, task);
    }
}
