/*
 * Stores nothing itself; it only broadcasts. setPackage limits delivery to this app's own
 * receivers, and each receiver gets the question in the QUESTION extra.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.lorvifen.homework.basicclass.Question;

/**
 * Tells the open screens (question detail, history) that a question got its result, after it was
 * stored: broadcasts ANSWER_GOT with the question.
 */
public class QuestionSaver {
    public static final String ACTION_ANSWER_GOT = "com.lorvifen.homework.ANSWER_GOT";

    public static void save(Question question, Context context) {
        Intent intent = new Intent(ACTION_ANSWER_GOT);
        intent.setPackage(context.getPackageName());
        intent.putExtra("QUESTION", question);
        context.sendBroadcast(intent);
    }
}
