/*
 * Lets the user report a problem with a book through three toggle options and a free-text box,
 * sent as a form request. Each toggle flips its flag, restyles the option and rechecks whether
 * submitting is allowed. Typing updates a length counter and rechecks too. Submit posts the chosen
 * option codes, the trimmed text and bookId. FeedbackResponseListener closes the screen only when
 * the server status is 0.
 */
package com.lorvifen.homework.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.utils.LejentUtils;

import unnamed.BaseResponseListener;
import unnamed.FormRequest;
import unnamed.NetworkManager;
import unnamed.StatusDecoder;
import unnamed.StatusResult;
import unnamed.ToastUtil;

public class HomeworkFeedbackActivity extends BackActionBarActivity {

    private int[] tempLocation = new int[2];

    // feedback
    private boolean wrongChecked = false;

    private boolean fragmentChecked = false;

    private boolean blurredChecked = false;

    private CheckedTextView blurredButton;

    private CheckedTextView fragmentButton;

    private CheckedTextView wrongButton;

    private EditText suggestionsEdit;

    private TextView sizeCounter;

    private Button submitButton;

    private long bookId;

    private void initContentView() {
        blurredButton = (CheckedTextView) findViewById(R.id.bt_blurred);
        fragmentButton = (CheckedTextView) findViewById(R.id.bt_fragment);
        wrongButton = (CheckedTextView) findViewById(R.id.bt_wrong);
        suggestionsEdit = (EditText) findViewById(R.id.et_suggestions);
        sizeCounter = (TextView) findViewById(R.id.tv_suggestions_max_size);
        submitButton = (Button) findViewById(R.id.bt_submit);
    }

    /**
     * Keeps the checked state, the background and the submit button in step; callers change their
     * flag first, then call this.
     */
    private void setOptionChecked(CheckedTextView checkedTextView, boolean checked) {
        checkedTextView.setChecked(checked);
        if (checked) {
            checkedTextView.setBackgroundResource(R.drawable.shape_homework_feedback_text_checked_bg);
        } else {
            checkedTextView.setBackgroundResource(R.drawable.shape_follow_bg_gray);
        }
        updateSubmitEnabled();
    }

    private void setupListeners() {
        blurredButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blurredChecked = !blurredChecked;
                setOptionChecked(blurredButton, blurredChecked);
            }
        });
        fragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentChecked = !fragmentChecked;
                setOptionChecked(fragmentButton, fragmentChecked);
            }
        });
        wrongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wrongChecked = !wrongChecked;
                setOptionChecked(wrongButton, wrongChecked);
            }
        });
        suggestionsEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    onInputFocused();
                }
            }
        });
        suggestionsEdit.addTextChangedListener(new TextWatcher() {
            // Read once, when the watcher is created, from an integer resource.
            int maxLength = getResources().getInteger(R.integer.edit_max_size);

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter updates only while the text is within the limit. With a limit of
                // 200, 12 characters show "12/200"; a length above the limit leaves the counter
                // and submit state unchanged.
                if (s.length() <= maxLength) {
                    sizeCounter.setText(String.format("%d/" + maxLength, s.length()));
                    updateSubmitEnabled();
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes are appended in a fixed order, each followed by a comma. With blurred and
                // wrong checked, the result is "1,3,"; with nothing checked, it is an empty
                // string.
                StringBuilder builder = new StringBuilder();
                if (blurredChecked) {
                    builder.append(1);
                    builder.append(",");
                }
                if (fragmentChecked) {
                    builder.append(2);
                    builder.append(",");
                }
                if (wrongChecked) {
                    builder.append(3);
                    builder.append(",");
                }
                FormRequest request = new FormRequest.Builder().setUrl(LejentUtils.BASE_URL + "/homework/feedback/")
                        .addParam("feedback", builder.toString())
                        .addParam("others", suggestionsEdit.getEditableText().toString().trim())
                        .addParam("book_id", bookId).setListener(new FeedbackResponseListener()).build();
                NetworkManager.getInstance().addToRequestQueue((Request) request);
            }
        });
    }

    /** Scrolls the form so the whole suggestion box shows while it is typed in. */
    private void onInputFocused() {
        suggestionsEdit.requestRectangleOnScreen(new Rect(0, 0, suggestionsEdit.getWidth(), suggestionsEdit.getHeight()));
    }

    private void updateSubmitEnabled() {
        // Submitting is allowed when any option is checked or the box has text; with all three off
        // and the box empty, the button is disabled.
        if (blurredChecked || fragmentChecked || wrongChecked
                || !TextUtils.isEmpty(suggestionsEdit.getEditableText().toString())) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_homework_feedback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("问题、反馈");
        // bookId is 0 when the caller passed no "book_id" extra.
        bookId = getIntent().getLongExtra("book_id", 0);
        initContentView();
        setupListeners();
    }

    /**
     * 反馈的回调方法
     * 
     * @see BaseResponseListener
     * @see VolleyError
     * @see StatusResult
     * @see StatusDecoder
     * @see StatusDecoder#parseMetaResult(String)
     */
    class FeedbackResponseListener extends BaseResponseListener<String> {

        @Override
        public void onErrorResponse(VolleyError error) {
            ToastUtil.show("反馈失败");
        }

        @Override
        public void onResponse(String response) {
            // A null parse result or any status other than 0 counts as failure and leaves the form
            // open; only status 0 thanks the user and finishes.
            StatusResult status = StatusDecoder.parseMetaResult(response);
            if (status != null && status.getStatus() == 0) {
                ToastUtil.show("谢谢反馈");
                finish();
            } else {
                ToastUtil.show("反馈失败");
            }
        }
    }

}
