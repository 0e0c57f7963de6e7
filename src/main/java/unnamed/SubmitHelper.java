/*
 * Connects a tap on the row to submit. submit posts the question's search id, target, and optional
 * grade and subject through NetworkManager2.submitPost, and reports progress to the listener. A
 * submitting flag blocks a second post until a reply or an error arrives. onActivityResult submits
 * again after a successful login returned with request code 64. The reply is an array whose
 * element 0 holds the status and element 1 the new post.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.basicclass.Question;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The "ask for help" row under a question: a tap posts the question (submit_post, to classmates
 * on the square or to a teacher) and reports the new post.
 */
public class SubmitHelper {

    public interface SubmitListener {
        void onSubmitStart();

        void onPostUpdated(Post post);

        void onPostSubmitted(Post post);
    }

    /**
     * Only a result with this request code triggers a new submit.
     */
    private static final int REQUEST_LOGIN = 64;

    private final Question question;
    private final LinearLayout layout;
    private final Activity activity;
    private SubmitListener listener;
    /**
     * Starts at 0, so a new helper posts to a teacher until setMode(1) is called.
     */
    private int mode;
    /**
     * True from the start of a request until its reply or error arrives; both of those clear it.
     */
    private boolean submitting;

    public SubmitHelper(Question question, LinearLayout layout, Activity activity) {
        this.question = question;
        this.layout = layout;
        this.activity = activity;
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /** 1 posts to classmates (post_target 1), anything else to a teacher (post_target 2). */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setVisibility(int visibility) {
        layout.setVisibility(visibility);
    }

    public void setListener(SubmitListener listener) {
        this.listener = listener;
    }

    /** After a login asked for by the server, the post is sent again. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && !submitting) {
            submit();
        }
    }

    private void submit() {
        // A question without a positive search id cannot be posted; the tap is ignored and the
        // listener is not told.
        if (submitting || question == null || question.getSearchResultQuestionId() <= 0) {
            return;
        }
        submitting = true;
        if (listener != null) {
            listener.onSubmitStart();
        }
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("image_search_id", String.valueOf(question.getSearchResultQuestionId()));
        // mode 1 gives post_target 1; 0, 2 or any other value gives 2.
        fields.put("post_target", String.valueOf(mode == 1 ? 1 : 2));
        if (question.getGrade() != null) {
            fields.put("grade", question.getGrade());
        }
        if (question.getSubject() != null) {
            fields.put("subject", question.getSubject());
        }
        NetworkManager2.getInstance().submitPost(fields, new ResponseCallback<String>() {
            @Override
            public void handleResponse(String response) {
                // Cleared before parsing, so a reply that fails to parse still lets the user try
                // again.
                submitting = false;
                try {
                    JSONArray array = new JSONArray(response);
                    // Element 0 is passed to getStatus as its own text, so status 0 there means
                    // success and element 1 holds the post object.
                    if (StatusDecoder.getStatus(array.getString(0)) == 0) {
                        Post post = new Post(new JSONObject(array.getString(1)));
                        if (listener != null) {
                            listener.onPostSubmitted(post);
                        }
                    } else {
                        // On a non-zero status the message is read from the whole reply, and
                        // statusObject takes it from element 0.
                        ToastUtil.show(StatusDecoder.getMessage(response));
                    }
                } catch (Exception e) {
                    // Malformed JSON, or a Post that cannot be built from element 1, ends here
                    // with a general toast.
                    ToastUtil.show("提交失败");
                }
            }

            @Override
            public void handleError(VolleyError error) {
                submitting = false;
                ToastUtil.show("提交失败,请检查网络");
            }
        });
    }
}
