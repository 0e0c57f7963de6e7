/*
 * Reports a rating of a search answer. The two-argument submit builds an ERROR feedback from the
 * form's selected option types and free text. submit(feedback) sends any ImageSearchFeedback as a
 * GsonRequest through the NetworkManager queue. On status 0, handleParsed appends the info JSON to
 * the stored question and onResponse reports success; any other status or a network error shows a
 * toast and reports failure with the same info.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.lorvifen.homework.activity.AnswerFeedbackActivity;
import com.lorvifen.homework.basicclass.Question;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a rating of a search answer (like, or what is wrong with it) to the answer feedback URL and
 * keeps it on the stored question (feedback type and a '#'-joined list of feedback entries), so the
 * answer page can show it again.
 */
public class AnswerFeedbackPresenter {
    private static final String TAG = "AnswerFeedbackPresenter";

    /** Told how a submit ended; info is the feedback entry sent, as JSON. */
    public interface ResultListener {
        void onSubmitFailed(String info);

        void onSubmitSuccess(String info);
    }

    public interface Callback extends ResultListener {
    }

    /** The feedback form: the chosen options and the free text. */
    public interface FeedbackView {
        HashMap<Integer, AnswerFeedbackActivity.WrongOption> getSelections();

        CharSequence getSuggestionText();
    }

    private final Context context;
    private final ResultListener listener;
    private final FeedbackView view;

    public AnswerFeedbackPresenter(Context context, ResultListener listener, FeedbackView view) {
        this.context = context;
        this.listener = listener;
        this.view = view;
    }

    /** Reports an answer as wrong with the options and text of the form. */
    public void submit(long imageSearchId, String answerId) {
        StringBuilder types = new StringBuilder();
        if (view != null) {
            // Only selected options count, and their types are comma-joined in HashMap iteration
            // order; for example, selected types 2 and 5 give "2,5".
            for (Map.Entry<Integer, AnswerFeedbackActivity.WrongOption> e : view.getSelections().entrySet()) {
                if (e.getValue().selected) {
                    if (types.length() > 0) {
                        types.append(',');
                    }
                    types.append(e.getValue().type);
                }
            }
        }
        // A missing view or null text becomes an empty suggestion.
        String text = view == null || view.getSuggestionText() == null ? "" : view.getSuggestionText().toString();
        submit(new ImageSearchFeedback(imageSearchId, answerId, ImageSearchFeedback.ERROR, types.toString(), text));
    }

    public void submit(final ImageSearchFeedback feedback) {
        LogUtil.debug(TAG, feedback.toString());
        // The entry is built by string concatenation with keys image_search_id, answer_id (taken
        // from getQuestionId) and feedback_state, and is used both for storage and for the
        // listener.
        final String info = "{\"image_search_id\":\"" + feedback.getImageSearchId() + "\",\"answer_id\":\""
                + feedback.getQuestionId() + "\",\"feedback_state\":\"" + feedback.getFeedbackType() + "\"}";
        GsonRequest<ResponseBase, ImageSearchFeedback> request = new GsonRequest<ResponseBase, ImageSearchFeedback>(feedback, feedback.getUrl(),
                new GsonRequest.JsonListener<ResponseBase>() {
                    @Override
                    public int handleParsed(ResponseBase response) {
                        // The entry is stored only on status 0; the returned status is the value
                        // GsonRequest gets back from this callback.
                        if (response.getStatus() == 0) {
                            remember(feedback, info);
                        }
                        return response.getStatus();
                    }

                    @Override
                    public void onResponse(ResponseBase response) {
                        if (response.getStatus() == 0) {
                            listener.onSubmitSuccess(info);
                        } else {
                            // An empty server message falls back to the generic feedback-failed
                            // text.
                            ToastUtil.show(TextUtils.isEmpty(response.getMessage()) ? "反馈失败" : response.getMessage());
                            listener.onSubmitFailed(info);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.show(GsonRequest.getErrorMessage(error));
                        listener.onSubmitFailed(info);
                    }
                }, ResponseBase.class);
        NetworkManager.getInstance().addToRequestQueue(request);
    }

    /** Adds the entry to the stored question's feedback. */
    private void remember(ImageSearchFeedback feedback, String info) {
        DatabaseFactory db = DatabaseFactory.getInstance();
        // Without a database or a stored question, nothing is saved, and the listener is still
        // told the submit succeeded.
        if (db == null) {
            return;
        }
        Question question = db.getQuestion(feedback.getImageSearchId());
        if (question == null) {
            return;
        }
        String old = question.getFeedbackInfo();
        // Entries accumulate with '#' between them; for example, old "A" plus new "B" gives "A#B",
        // and an empty old value gives just "B".
        question.setFeedbackInfo(TextUtils.isEmpty(old) ? info : old + "#" + info);
        question.setFeedbackType(feedback.getFeedbackType());
        db.saveQuestion(question, 9);
    }
}
