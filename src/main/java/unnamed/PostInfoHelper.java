/*
 * Drives the panel's buttons and a small save sequence. save() validates the input, locks the
 * button through the saving flag, then submits a new post, appends text to an existing one, or
 * goes straight to the voice note. A text reply is parsed by readPost, stored in the local
 * database and reported through onPostUpdated. A pending voice note is uploaded next, and
 * onPostSaved comes only after everything succeeds. Every failure path ends in done(), which
 * unlocks the button, and the owning activity must forward its results to handleActivityResult for
 * recordings to arrive.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.AudioEditActivity;
import com.lorvifen.homework.audio.AudioManager;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.basicclass.Question;
import com.lorvifen.homework.utils.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The "more information" panel of a help post (view_post_info inside the parent): a description, a
 * voice note recorded on AudioEditActivity, and the save button. For an existing post, saving adds the
 * description after the old one (behind the separator that marks a post as supplemented,
 * /image_search/modify_post/); for a new post (no post given, setImagePath and setPostTarget first) it
 * sends the picture with the description (/image_search/direct_submit_post/). A voice note then goes to
 * the post as the asker's first reply (/upload/upload_image/).
 */
public class PostInfoHelper {
    private static final String TAG = "PostInfoHelper";

    /** Marks information added to a post (QuestionDetailListAdapter hides "add information" then). */
    public static final String SEPARATOR = new String(new byte[]{30, 30});
    /**
     * Request code for AudioEditActivity. Its results are taken only through handleActivityResult.
     */
    private static final int REQUEST_AUDIO = 20;

    public interface Callback {
        /** The post and everything given with it is on the server. */
        void onPostSaved(Post post);

        void onPostDeleted(Post post);

        /** The server answered with the changed (or new) post. */
        void onPostUpdated(Post post);

        /** The voice note was recorded or taken away. */
        void onPostChanged(Post post);
    }

    private final Activity activity;
    private Post post;
    private final TextView oldInfoText;
    private final EditText infoEdit;
    private final Button audioButton;
    private final Button saveButton;
    private Callback callback;
    /**
     * The recorded voice note not yet uploaded, or null for none. It is cleared after a successful
     * upload or when the user taps to delete it.
     */
    private AudioManager audio;
    /**
     * The picture used for a new post and shown while recording. It comes from the local question
     * of a searched post or from setImagePath.
     */
    private String imagePath;
    /**
     * post_target sent with a new post. It stays 1 unless setPostTarget changes it.
     */
    private int postTarget = 1;
    /**
     * True from the start of a save until done(). Taps on save are ignored while it is set.
     */
    private boolean saving = false;

    public PostInfoHelper(View parent, Post post, Activity activity) {
        this.activity = activity;
        this.post = post;
        oldInfoText = (TextView) parent.findViewById(R.id.tvPostInfoOld);
        infoEdit = (EditText) parent.findViewById(R.id.etPostInfo);
        audioButton = (Button) parent.findViewById(R.id.btPostInfoAudio);
        saveButton = (Button) parent.findViewById(R.id.btPostInfoSave);
        if (post != null && !TextUtils.isEmpty(post.getQuestionInformation())) {
            // Each separator becomes a line break, so an old text, a separator and an added text
            // show as two lines.
            oldInfoText.setText(post.getQuestionInformation().replace(SEPARATOR, "\n"));
            oldInfoText.setVisibility(View.VISIBLE);
        } else {
            oldInfoText.setVisibility(View.GONE);
        }
        // A post made from a search result reuses the picture of its local question. If that
        // question is missing locally, imagePath stays null until setImagePath is called.
        if (post != null && post.getSearchResultQuestionId() > 0) {
            Question question = LocalDatabase.open(activity.getApplicationContext(), "video_storage",
                    UserInfo.getInstance().userID).getQuestion(post.getSearchResultQuestionId());
            if (question != null) {
                imagePath = question.getImagePath();
            }
        }
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a note exists, the button deletes it by dropping the reference and
                // resetting the label. Otherwise it opens the recorder with the picture.
                if (audio != null) {
                    audio = null;
                    showAudio();
                    if (callback != null) {
                        callback.onPostChanged(PostInfoHelper.this.post);
                    }
                } else {
                    PostInfoHelper.this.activity.startActivityForResult(
                            new Intent(PostInfoHelper.this.activity, AudioEditActivity.class)
                                    .putExtra("COMPRESSED_PATH", imagePath)
                                    .putExtra("IS_AUDIO_SUPPORTED", true), REQUEST_AUDIO);
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        showAudio();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** The picture a new post is sent with (also shown while recording). */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /** Who a new post asks: 1 classmates, 2 a teacher, 3 a correction. */
    public void setPostTarget(int postTarget) {
        this.postTarget = postTarget;
    }

    /** Takes the voice note that AudioEditActivity hands back. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, cancels and missing data are ignored, so onPostChanged fires only
        // for a newly recorded note.
        if (requestCode == REQUEST_AUDIO && resultCode == Activity.RESULT_OK && data != null) {
            AudioManager recorded = data.getParcelableExtra("AUDIO");
            if (recorded != null) {
                audio = recorded;
                showAudio();
                if (callback != null) {
                    callback.onPostChanged(post);
                }
            }
        }
    }

    /**
     * Called after every change to audio so that the button label matches it.
     */
    private void showAudio() {
        audioButton.setText(audio == null ? "录一段语音" : "语音 " + audio.getVirtualDuration() + "\"（点击删除）");
    }

    private void save() {
        if (saving) {
            return;
        }
        String text = infoEdit.getText().toString().trim();
        // A new post needs an existing picture file, but its description may be empty. An existing
        // post needs either text or a voice note, or there is nothing to add.
        if (post == null) {
            if (TextUtils.isEmpty(imagePath) || !new File(imagePath).exists()) {
                ToastUtil.show("没有找到图片");
                return;
            }
        } else if (text.length() == 0 && audio == null) {
            ToastUtil.show("请输入要补充的内容");
            return;
        }
        // Set before any request, and every path below ends in done() or finishSave().
        saving = true;
        saveButton.setEnabled(false);
        Map<String, String> fields = new HashMap<String, String>();
        ResponseCallback<String> listener = new ResponseCallback<String>() {
            @Override
            public void handleResponse(String response) {
                // readPost has already shown the error toast, so a null result only needs the
                // button released.
                Post saved = readPost(response);
                if (saved == null) {
                    done();
                    return;
                }
                // Keeping the server's post is what gives a new post the id that sendAudio reads.
                post = saved;
                infoEdit.setText("");
                // The local copy is replaced with the server's version before the owner is told.
                LocalDatabase.open(activity.getApplicationContext(), "video_storage",
                        UserInfo.getInstance().userID).updatePost(saved);
                if (callback != null) {
                    callback.onPostUpdated(saved);
                }
                // The note is sent only after the post exists on the server, and onPostSaved waits
                // until it is uploaded.
                if (audio != null) {
                    sendAudio();
                } else {
                    finishSave();
                }
            }

            @Override
            public void handleError(VolleyError error) {
                ToastUtil.show("提交失败,请检查网络");
                done();
            }
        };
        // With no post, the picture is submitted with the description and target. With an existing
        // post and empty text, a note is known to exist (checked above), so only the note is
        // uploaded. Otherwise the text is appended.
        if (post == null) {
            fields.put("question_information", text);
            fields.put("post_target", String.valueOf(postTarget));
            NetworkManager2.getInstance().directSubmitPost(imagePath, fields, listener);
        } else if (text.length() == 0) {
            // only a voice note is added
            sendAudio();
        } else {
            String old = post.getQuestionInformation() == null ? "" : post.getQuestionInformation();
            fields.put("post_id", String.valueOf(post.getPostId()));
            // Appends after the whole old description. For example, old "A" and text "B" send "A"
            // + SEPARATOR + "B", and a null old description sends SEPARATOR + "B".
            fields.put("question_information", old + SEPARATOR + text);
            NetworkManager2.getInstance().modifyPost(fields, listener);
        }
    }

    /** The post of a [status, post] reply; null (and the server's message shown) otherwise. */
    private static Post readPost(String response) {
        try {
            JSONArray array = new JSONArray(response);
            // Success is status 0, and the post itself sits as a JSON string at index 1 of the
            // reply array.
            if (StatusDecoder.getStatus(response) == 0) {
                return new Post(new JSONObject(array.getString(1)));
            }
            String message = StatusDecoder.getMessage(response);
            ToastUtil.show(TextUtils.isEmpty(message) ? "提交失败" : message);
        } catch (Exception e) {
            LogUtil.error(TAG, "bad post reply: " + e);
            ToastUtil.show("提交失败");
        }
        return null;
    }

    private void sendAudio() {
        // post must already be set: either the existing post or the one just returned for a new
        // submission.
        File file = new File(audio.getPath());
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("post_id", String.valueOf(post.getPostId()));
        // The note goes to the post, identified by post_id, as a reply with empty text.
        fields.put("content", "");
        NetworkManager2.getInstance().uploadImage(file.getName(), file.getAbsolutePath(), fields,
                new ResponseCallback<String>() {
                    @Override
                    public void handleResponse(String response) {
                        if (StatusDecoder.getStatus(response) == 0) {
                            // The note is cleared only once it is uploaded. After a failed upload
                            // the text field was already emptied by handleResponse, so the next
                            // save finds empty text and a note, and sends only the note.
                            audio = null;
                            showAudio();
                            finishSave();
                        } else {
                            ToastUtil.show("语音发送失败：" + StatusDecoder.getMessage(response));
                            done();
                        }
                    }

                    @Override
                    public void handleError(VolleyError error) {
                        ToastUtil.show("语音发送失败,请检查网络");
                        done();
                    }
                });
    }

    /**
     * The last step of every successful save. The button is released and the field emptied before
     * onPostSaved is called.
     */
    private void finishSave() {
        done();
        infoEdit.setText("");
        if (callback != null) {
            callback.onPostSaved(post);
        }
    }

    /**
     * Shared by every failure path and by finishSave. It leaves the note and the typed text
     * untouched so the user can retry.
     */
    private void done() {
        saving = false;
        saveButton.setEnabled(true);
    }
}
