/*
 * Collects a feedback text, an optional contact and an optional screenshot, and posts them as one
 * multipart request. Picking a picture copies it into the app's files under a fixed name and shows
 * a reduced thumbnail; submit only reads the resulting file field. The submit button stays
 * disabled while a request is in flight, and a success reply closes the screen.
 */
package com.lorvifen.homework.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.MultipartRequest;
import unnamed.NetworkManager;
import unnamed.ResponseCallback;
import unnamed.ResultCodeParser;
import unnamed.ToastUtil;

/**
 * 我要反馈 (from the help page): a text, a contact, and a screenshot picked from the pictures, sent to
 * /image_search/submit_user_feedback/ (the screenshot as the file part "screenshot").
 */
public class ScreenCaptureFeedback extends BackActionBarActivity {

    private static final int REQUEST_PICK_SCREENSHOT = 1;

    private EditText feedbackView;
    private EditText contactView;
    private ImageView screenshotView;
    private View submitButton;
    /**
     * Set only after a picked picture has been fully copied. When it is non-null, submit attaches
     * it as the "screenshot" part.
     */
    private File screenshot;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_screen_capture_feedback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.feedback_title));

        feedbackView = (EditText) findViewById(R.id.et_feedback);
        contactView = (EditText) findViewById(R.id.et_feedback_contact);
        screenshotView = (ImageView) findViewById(R.id.iv_feedback_screenshot);
        screenshotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, REQUEST_PICK_SCREENSHOT);
            }
        });
        submitButton = findViewById(R.id.btn_feedback_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a reply with no URI leaves the current screenshot unchanged.
        if (requestCode == REQUEST_PICK_SCREENSHOT && resultCode == RESULT_OK && data != null && data.getData() != null) {
            keepScreenshot(data.getData());
        }
    }

    /** Copies the picked picture into the app's files, so it can be sent as a file part. */
    private void keepScreenshot(Uri uri) {
        String type = getContentResolver().getType(uri);
        // PNG is chosen when the MIME type ends in "png" or the URI ends in ".png"; for example,
        // image/png gives feedback_screenshot.png, and anything else gives the .jpg name. Because
        // the names are fixed, a new pick overwrites the previous copy.
        String name = (type != null && type.endsWith("png")) || uri.toString().toLowerCase().endsWith(".png")
                ? "feedback_screenshot.png" : "feedback_screenshot.jpg";
        File file = new File(getFilesDir(), name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            ToastUtil.showToast("图片读取失败");
            return;
        } finally {
            close(in);
            close(out);
        }
        screenshot = file;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 4 decodes a quarter of each side. A 1080x1920 picture becomes 270x480, one
        // sixteenth of the pixels, which is enough for the thumbnail.
        options.inSampleSize = 4;
        Bitmap thumb = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // If decoding fails, the old image stays in view, but the copied file is still the one
        // that will be sent.
        if (thumb != null) {
            screenshotView.setImageBitmap(thumb);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void submit() {
        String feedback = feedbackView.getText().toString().trim();
        // Either the text or the screenshot is required; the contact is optional.
        if (TextUtils.isEmpty(feedback) && screenshot == null) {
            ToastUtil.showToast(getString(R.string.feedback_empty));
            return;
        }
        // Disabled to block a second submission. Both failure paths enable it again, and success
        // finishes the screen.
        submitButton.setEnabled(false);
        MultipartRequest.Builder builder = new MultipartRequest.Builder()
                .setUrl(LejentUtils.SERVER_URL + "/image_search/submit_user_feedback/")
                .addDefaultParams()
                .addFormField("feedback", feedback)
                .addFormField("contact_info", contactView.getText().toString().trim());
        // user_id is sent only when userID isn't -1.
        if (UserInfo.getInstance().userID != -1) {
            builder.addFormField("user_id", String.valueOf(UserInfo.getInstance().userID));
        }
        if (screenshot != null) {
            builder.addFilePart("screenshot", screenshot.getAbsolutePath());
        }
        builder.setListeners(new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                // Status 0 means success. Otherwise the server's message is shown, or the generic
                // network error text when the message is empty.
                if (ResultCodeParser.getStatus(response) == 0) {
                    ToastUtil.showToast(getString(R.string.feedback_sent));
                    finish();
                } else {
                    submitButton.setEnabled(true);
                    String msg = ResultCodeParser.getMessage(response);
                    ToastUtil.showToast(TextUtils.isEmpty(msg) ? getString(R.string.settings_network_error) : msg);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                submitButton.setEnabled(true);
                ToastUtil.showToast(getString(R.string.settings_network_error));
            }
        });
        NetworkManager.getInstance().addToRequestQueue(builder.build());
    }
}
