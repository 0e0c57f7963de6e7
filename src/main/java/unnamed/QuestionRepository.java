/*
 * A lazily created singleton that opens the current user's database, named by a string resource,
 * on every call instead of holding it. A post leads to its question through the post's image
 * search id. saveQuestion writes the post and, when no question with that id is stored yet, builds
 * one from the post's fields so later lookups find it.
 */
package unnamed;

import android.content.Context;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.basicclass.Question;
import com.lorvifen.homework.utils.UserInfo;

/** Finds the locally stored question (and post) of a post, in the current user's database. */
public class QuestionRepository {
    private static QuestionRepository instance;

    public static synchronized QuestionRepository getInstance() {
        if (instance == null) {
            instance = new QuestionRepository();
        }
        return instance;
    }

    private static DatabaseFactory db(Context context) {
        return DatabaseFactory.getDatabase(context, context.getResources().getString(R.string.db_name),
                UserInfo.getInstance().getUserId());
    }

    /** The stored question the post was made of, or null. */
    public Question findQuestion(Post post, Context context) {
        // A search id of 0 or less has nothing to look up, so the database is never opened.
        if (post == null || post.getSearchResultQuestionId() <= 0) {
            return null;
        }
        return db(context).getQuestion(post.getSearchResultQuestionId());
    }

    /**
     * Behaves exactly as findQuestion.
     */
    public Question loadQuestion(Post post, Context context) {
        return findQuestion(post, context);
    }

    /** The stored copy of a post, or null when it is not stored. */
    public Post findPost(long postId, Context context) {
        return db(context).findPost(postId);
    }

    /** Stores the post and, when not stored yet, the question it was made of. */
    public void saveQuestion(Post post, DatabaseFactory db) {
        // The post is always written first, whether or not a question gets created.
        db.updatePost(post);
        // The existence check keeps a repeated save from storing a second question for the same
        // search id.
        if (post.getSearchResultQuestionId() > 0 && db.getQuestion(post.getSearchResultQuestionId()) == null) {
            // The creation time is the moment of saving, not the time of the post.
            Question question = new Question(post.getClientImageName(), System.currentTimeMillis(),
                    UserInfo.getInstance().getUserId(), UserInfo.getInstance().getInstallId(), 1);
            question.setSearchResultQuestionId(post.getSearchResultQuestionId());
            question.setImageUrl(post.getPhotoUrl());
            question.setGrade(post.getGrade());
            question.setSubject(post.getSubject());
            db.saveQuestion(question, 2);
        }
    }
}
