/*
 * Two static concurrent maps live for the whole process: questions keyed by image search id and
 * upload tasks keyed by local question id. put always records the task, but it registers the
 * question for answers only when it has a positive search id. remove starts from the search id and
 * reaches the task through the stored question.
 */
package unnamed;

import com.lorvifen.homework.basicclass.Question;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Questions of this session still waiting for their answer, by image search id (LejentService
 * pulls the answers of all of them), and the running upload task of each question, by the
 * question's local id. An upload that got its image search id puts the question into questions.
 */
public class QuestionCache {
    public static final Map<Long, Question> questions = new ConcurrentHashMap<Long, Question>();
    private static final Map<Long, Object> uploadTasks = new ConcurrentHashMap<Long, Object>();

    /** Keeps the upload task of a question; a question that has its search id waits for its answer. */
    public static void put(Question question, Object uploadTask) {
        uploadTasks.put(question.getId(), uploadTask);
        if (question.getSearchResultQuestionId() > 0) {
            questions.put(question.getSearchResultQuestionId(), question);
        }
    }

    /** The upload task of the question with this local id, typed by the caller, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T get(long questionId) {
        // The cast is unchecked, so a caller asking for the wrong type gets a ClassCastException
        // at its own assignment, not here.
        return (T) uploadTasks.get(questionId);
    }

    /** Drops a question that needs no more pulls, with its upload task. */
    public static void remove(long searchResultQuestionId) {
        Question question = questions.remove(searchResultQuestionId);
        if (question != null) {
            uploadTasks.remove(question.getId());
        }
    }
}
