/*
 * A horizontal reply bar that gathers typed text and at most one attachment path, then posts both
 * with NetworkManager2.uploadImage. bindPost, bindDirectPost or setup store the default target,
 * and setReplyTarget switches to another answerer until reset copies the bound values back. The
 * picture picker and the audio screen both return under REPLY_PICTURE_REQUEST_CODE, so the host
 * activity must forward its results to onActivityResult. A send always ends by re-enabling the
 * button and calling onSendEnd, but only a zero status clears the box.
 */
package com.lorvifen.homework.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.AudioEditActivity;
import com.lorvifen.homework.audio.AudioManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import unnamed.NetworkManager2;
import unnamed.ResponseCallback;
import unnamed.StatusDecoder;
import unnamed.ToastUtil;

/**
 * The reply box under a post's thread: text and an optional picture or, where the one replied to
 * takes audio, a voice note recorded on AudioEditActivity in the picture's place, sent to the post
 * (upload_image, with post_id, reply_user_id and content; the server tells a voice note by its
 * extension). The target is the post (bindPost/setup) or one answerer in it (setReplyTarget).
 */
public class ReplyView extends LinearLayout {

    /**
     * Callbacks around one send. onSendStart comes before the request. onSendSuccess comes only on
     * a zero status, with the comment id, which is 0 when the response lacks comment_id because
     * optLong is used. onSendEnd follows every response or network error.
     */
    public interface OnSendListener {
        void onSendStart();

        void onSendSuccess(long commentId);

        void onSendEnd();
    }

    /** The listener under the name QuestionDiscusBoardActivity uses, which ends with onSendFinish. */
    public interface SendListener extends OnSendListener {
        void onSendFinish();

        @Override
        default void onSendEnd() {
            onSendFinish();
        }
    }

    /**
     * The picker and the audio screen both use this code, so a host activity that does not pass
     * results with it to onActivityResult or handlePictureResult never gets an attachment here.
     */
    public static final int REPLY_PICTURE_REQUEST_CODE = 0xc4;

    private EditText input;
    private ImageButton pictureButton;
    private Button audioButton;
    private Button sendButton;
    private OnSendListener listener;
    /**
     * postId, replyUserId and audioSupported describe the current target, which send uses;
     * setReplyTarget may point them at another user.
     */
    private long postId;
    private long replyUserId;
    private boolean audioSupported;
    /**
     * bindDirectPost sets this to true and bindPost sets it to false; send does not read it.
     */
    private boolean directPost;
    /**
     * These are the values from the last bindPost, which reset copies back into the current
     * target.
     */
    private long boundPostId;
    private long boundReplyUserId;
    private boolean boundAudioSupported;
    /** The picture, or the voice note in its place, sent with the reply. */
    private String picturePath;
    /**
     * Filled by saveDraft; reset writes it into the box once and then drops it.
     */
    private String draft;

    public ReplyView(Context context) {
        this(context, null);
    }

    public ReplyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.view_reply, this);
        input = (EditText) findViewById(R.id.etReplyInput);
        pictureButton = (ImageButton) findViewById(R.id.ibReplyPicture);
        sendButton = (Button) findViewById(R.id.btnReplySend);
        audioButton = (Button) findViewById(R.id.btnReplyAudio);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        pictureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivityForResult exists only on an Activity, so in any other context the
                // tap does nothing.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                            .setType("image/*"), REPLY_PICTURE_REQUEST_CODE);
                }
            }
        });
        // the recording comes back under the picture's request code, which the activities hand on
        audioButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).startActivityForResult(new Intent(getContext(), AudioEditActivity.class)
                            .putExtra("COMPRESSED_PATH", picturePath)
                            .putExtra("IS_AUDIO_SUPPORTED", audioSupported), REPLY_PICTURE_REQUEST_CODE);
                }
            }
        });
    }

    public void setOnSendListener(OnSendListener listener) {
        this.listener = listener;
    }

    /** Replies go to the post (to its author). */
    public void bindPost(long postId, long replyUserId, boolean audioSupported) {
        this.postId = postId;
        this.replyUserId = replyUserId;
        this.audioSupported = audioSupported;
        // The audio button is shown only when the target accepts audio; setReplyTarget and reset
        // apply the same rule.
        audioButton.setVisibility(audioSupported ? VISIBLE : GONE);
        this.directPost = false;
        this.boundPostId = postId;
        this.boundReplyUserId = replyUserId;
        this.boundAudioSupported = audioSupported;
    }

    /** Like bindPost, for a post asked of a teacher. */
    public void bindDirectPost(long postId, long replyUserId, boolean audioSupported) {
        // bindPost sets directPost to false, so the flag has to be set after it.
        bindPost(postId, replyUserId, audioSupported);
        this.directPost = true;
    }

    public void setup(long postId, long replyUserId, boolean audioSupported) {
        bindPost(postId, replyUserId, audioSupported);
    }

    /** The next reply answers this user in the post. */
    public void setReplyTarget(long postId, long replyUserId, boolean audioSupported) {
        this.postId = postId;
        this.replyUserId = replyUserId;
        this.audioSupported = audioSupported;
        audioButton.setVisibility(audioSupported ? VISIBLE : GONE);
        // The bar is made visible and focused before the keyboard is asked for, because
        // showSoftInput acts on a focused view.
        show();
        showKeyboard();
    }

    public void setEditTextHint(String hint) {
        input.setHint(hint);
    }

    public boolean isEmpty() {
        // The text is not trimmed here, so a box holding only spaces counts as not empty, while
        // send trims it and treats it as empty.
        return TextUtils.isEmpty(input.getText()) && picturePath == null;
    }

    public boolean isInputShown() {
        return getVisibility() == VISIBLE && input.hasFocus();
    }

    public void show() {
        setVisibility(VISIBLE);
        input.requestFocus();
    }

    public void hide() {
        hideInput();
        setVisibility(GONE);
    }

    public void showKeyboard() {
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The requestFocus above is needed first, since the input method shows only for the
        // focused field.
        imm.showSoftInput(input, 0);
    }

    public void hideInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        input.clearFocus();
    }

    /** Back closes the keyboard first; true when it did. */
    public boolean handleBack() {
        // Back is consumed only while the bar is visible and the field has focus; otherwise the
        // caller handles it.
        if (isInputShown()) {
            hideInput();
            return true;
        }
        return false;
    }

    /** Keeps the text typed so far until the next reset. */
    public void saveDraft() {
        draft = input.getText().toString();
    }

    /** Clears the box back to a reply to the post. */
    public void reset() {
        // If saveDraft ran earlier, the saved text comes back once (saved "abc" → box shows "abc",
        // draft becomes null); otherwise the box is emptied.
        input.setText(draft == null ? "" : draft);
        draft = null;
        input.setHint("回复");
        postId = boundPostId;
        replyUserId = boundReplyUserId;
        audioSupported = boundAudioSupported;
        audioButton.setVisibility(audioSupported ? VISIBLE : GONE);
        picturePath = null;
        // This re-enables sending even if a request is still out.
        sendButton.setEnabled(true);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        handlePictureResult(requestCode, resultCode, data);
    }

    /** Takes the picture picked for the reply, or the voice note recorded for it. */
    public void handlePictureResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, a cancelled result and a null Intent all leave the attachment
        // unchanged.
        if (requestCode != REPLY_PICTURE_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // The checks run in order: a recorded voice note first, then a path the audio screen
        // returned, then a picked content Uri copied into the cache; if none matches, picturePath
        // keeps its earlier value.
        AudioManager audio = data.getParcelableExtra("AUDIO");
        if (audio != null) {
            picturePath = audio.getPath();
        } else if (data.getStringExtra("COMPRESSED_PATH") != null) {
            picturePath = data.getStringExtra("COMPRESSED_PATH");
        } else if (data.getData() != null) {
            picturePath = copy(data.getData());
        }
        if (picturePath != null) {
            ToastUtil.show(audio != null ? "已添加语音" : "已添加图片");
        }
    }

    /**
     * Copies the picked content into a cache file named reply_ plus the current milliseconds with
     * a .jpg ending, and returns its absolute path. Any exception returns null, so the reply then
     * goes without that attachment.
     */
    private String copy(Uri uri) {
        try {
            File file = new File(getContext().getCacheDir(), "reply_" + System.currentTimeMillis() + ".jpg");
            InputStream in = getContext().getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, so the loop stops there.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    private void send() {
        // The content is trimmed, so "  " alone with no attachment is rejected with the
        // empty-reply toast.
        final String content = input.getText().toString().trim();
        if (content.isEmpty() && picturePath == null) {
            ToastUtil.show("回复内容不能为空");
            return;
        }
        // The button stays disabled until a response or error comes back, so repeated taps send
        // nothing more.
        sendButton.setEnabled(false);
        if (listener != null) {
            listener.onSendStart();
        }
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("post_id", String.valueOf(postId));
        fields.put("reply_user_id", String.valueOf(replyUserId));
        fields.put("content", content);
        // The attachment's file name is sent so the server can tell a voice note by its extension
        // ("/cache/reply_1700.jpg" → "reply_1700.jpg"). With no attachment, the current
        // milliseconds serve as the name.
        String name = picturePath == null ? String.valueOf(System.currentTimeMillis()) : new File(picturePath).getName();
        NetworkManager2.getInstance().uploadImage(name, picturePath, fields, new ResponseCallback<String>() {
            @Override
            public void handleResponse(String response) {
                sendButton.setEnabled(true);
                try {
                    // The response is a JSON array: element 0 is the status string read by
                    // StatusDecoder, and element 1 is JSON object text holding comment_id.
                    JSONArray array = new JSONArray(response);
                    if (StatusDecoder.getStatus(array.getString(0)) == 0) {
                        long commentId = new JSONObject(array.getString(1)).optLong("comment_id");
                        // Text and attachment are cleared only on success, so after a failure both
                        // stay in place for another try.
                        input.setText("");
                        picturePath = null;
                        hideInput();
                        if (listener != null) {
                            listener.onSendSuccess(commentId);
                        }
                    } else {
                        ToastUtil.show(StatusDecoder.getMessage(response));
                    }
                } catch (Exception e) {
                    // A malformed response, for example one that is not an array, lands here and
                    // is shown as a generic failure.
                    ToastUtil.show("回复失败");
                }
                // onSendEnd runs after success, server error and parse failure alike.
                if (listener != null) {
                    listener.onSendEnd();
                }
            }

            @Override
            public void handleError(VolleyError error) {
                // A network error also re-enables the button and ends the send, but skips
                // onSendSuccess.
                sendButton.setEnabled(true);
                ToastUtil.show("回复失败,请检查网络");
                if (listener != null) {
                    listener.onSendEnd();
                }
            }
        });
    }
}
