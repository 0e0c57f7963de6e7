/*
 * Collects feedback on an answer: four option buttons that act as a single choice, and a free-text
 * box with a character counter. The submit button is enabled while there is text or an option is
 * selected. Both flags are kept in fields and rechecked after every text change and option tap.
 * Submitting disables the button and passes the ids from the launching Intent to
 * AnswerFeedbackPresenter. The presenter reads the selections and text back through this
 * activity's view methods. On failure the button is restored. On success the inputs are locked,
 * the returned info goes back to the caller, and the screen closes.
 */
package com.lorvifen.homework.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvifen.chaochao.R;

import java.util.HashMap;
import java.util.Map;

import unnamed.AnswerFeedbackPresenter;
import unnamed.TouchUtils;

public class AnswerFeedbackActivity extends BackActionBarActivity implements AnswerFeedbackPresenter.FeedbackView, AnswerFeedbackPresenter.Callback {
    public static final int REQUEST_CODE = 0x1;

    private EditText suggestionInput;

    private Button submitButton;

    private TextView suggestionMaxSizeView;

    private AnswerFeedbackPresenter presenter;

    /**
     * Filled once in initViews; the touch check assumes the input box never moves afterwards.
     */
    private int[] location = new int[2];// 输入框在屏幕上的位置

    /**
     * Maps each option button id to its state; the type numbers are what the presenter gets
     * through getSelections.
     */
    private HashMap<Integer, WrongOption> selections = new HashMap<Integer, WrongOption>(4);

    private Button questionWrongButton;
    private Button answerWrongButton;
    private Button detailWrongButton;
    private Button layoutWrongButton;

    private boolean textEmpty = true;
    private boolean noneSelected = true;

    public void onBack(View v) {
        finish();
    }

    private void initViews() {
        hideActionBar();
        ((TextView) findViewById(R.id.title)).setText("答案反馈");

        suggestionMaxSizeView = (TextView) findViewById(R.id.suggtions_max_size);
        suggestionInput = (EditText) findViewById(R.id.suggtions);
        suggestionInput.addTextChangedListener(new TextWatcher() {
            // Read once when the watcher is created, not on every edit.
            int maxSize = getResources().getInteger(R.integer.edit_max_size);

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only lengths within maxSize update the counter and flags. For example, with a
                // maxSize of 200, a 201st character leaves the counter and textEmpty as they were.
                if (s.length() <= maxSize) {
                    suggestionMaxSizeView.setText(String.format("%d/" + maxSize, s.length()));

                    textEmpty = s.length() == 0;

                    updateSubmitEnabled();
                }
            }
        });

        submitButton = (Button) findViewById(R.id.submit);

        questionWrongButton = (Button) findViewById(R.id.question_wrong);

        answerWrongButton = (Button) findViewById(R.id.answer_wrong);

        detailWrongButton = (Button) findViewById(R.id.detail_wrong);

        layoutWrongButton = (Button) findViewById(R.id.layout_wrong);

        setStatusBarHoldView(findViewById(R.id.statusbar_standard_header));

        suggestionInput.getLocationOnScreen(location);

        // Every option starts unselected, each with its own fixed type number.
        selections.put(R.id.question_wrong, new WrongOption(false, 5));
        selections.put(R.id.answer_wrong, new WrongOption(false, 2));
        selections.put(R.id.detail_wrong, new WrongOption(false, 6));
        selections.put(R.id.layout_wrong, new WrongOption(false, 7));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until the presenter reports failure or success, which
                // keeps a second tap from submitting twice.
                submitButton.setEnabled(false);
                submitButton.setText("反馈提交中...");

                // Long.valueOf throws NumberFormatException if the "image_search_id" extra is
                // missing or not numeric.
                final long id = Long.valueOf(getIntent().getStringExtra("image_search_id"));
                final String answerId = getIntent().getStringExtra("answer_id");
                presenter.submit(id, answerId);
            }
        });
    }

    /**
     * Clears any other selected option first, restoring its gray look, and then toggles the tapped
     * one. So tapping the option that is already selected leaves none selected.
     */
    public void onSelectItem(View v) {
        // one selection at one time.
        for (Map.Entry<Integer, WrongOption> selection : selections.entrySet()) {
            WrongOption wrongOption = selection.getValue();
            if (wrongOption.selected && selection.getKey() != v.getId()) {
                findViewById(selection.getKey()).setBackgroundResource(R.drawable.shape_follow_bg_gray);

                Button button = (Button) findViewById(selection.getKey());
                button.setTextColor(getResources().getColor(R.color.answer_feedback_selection_btn));

                wrongOption.selected = !wrongOption.selected;
            }
        }

        WrongOption wrongOption = selections.get(v.getId());
        wrongOption.selected = !wrongOption.selected;
        if (wrongOption.selected) {
            ((Button) v).setTextColor(getResources().getColor(R.color.teachers_item_math));
            v.setBackgroundResource(R.drawable.shape_follow_bg_yellow);
        } else {
            ((Button) v).setTextColor(getResources().getColor(R.color.answer_feedback_selection_btn));
            v.setBackgroundResource(R.drawable.shape_follow_bg_gray);
        }

        selections.put(v.getId(), wrongOption);

        // Ends false as soon as any option is selected, and stays true only when all four are
        // unselected.
        boolean noneSelected = true;
        for (Map.Entry<Integer, WrongOption> entry : selections.entrySet()) {
            if (!entry.getValue().selected) {
                noneSelected = true;
            } else {
                noneSelected = false;
                break;
            }
        }

        this.noneSelected = noneSelected;

        // bottom button status change
        updateSubmitEnabled();
    }

    private void updateSubmitEnabled() {
        // Disabled only when the text is empty and no option is selected. For example, empty text
        // with one option selected enables it.
        submitButton.setEnabled(!(textEmpty & noneSelected));
    }

    @Override
    public HashMap<Integer, WrongOption> getSelections() {
        return selections;
    }


    @Override
    public CharSequence getSuggestionText() {
        return suggestionInput.getText();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_answer_feedback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStatusBarStyle();

        presenter = new AnswerFeedbackPresenter(this, this, this);

        initViews();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // click outside edittext
        // hide keyboard
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Compares the touch with the stored screen position and the box's current size.
            boolean isInside = TouchUtils.isInside(location, suggestionInput.getWidth(), suggestionInput.getHeight(), event);
            if (!isInside) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(suggestionInput.getWindowToken(), 0);
                // Returns true to consume a touch that only hides the keyboard.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }



    @Override
    public void onSubmitFailed(String info) {
        // failed condition
        submitButton.setText("提交反馈");
        submitButton.setEnabled(true);
    }

    @Override
    public void onSubmitSuccess(String info) {
        submitButton.setText("已反馈");
        questionWrongButton.setEnabled(false);
        answerWrongButton.setEnabled(false);
        detailWrongButton.setEnabled(false);
        layoutWrongButton.setEnabled(false);
        suggestionInput.setEnabled(false);

        // The caller receives the presenter's info string under "FEEDBACK_INFO" along with
        // RESULT_OK.
        setResult(RESULT_OK, new Intent().putExtra("FEEDBACK_INFO", info));

        finish();
    }

    /**
     * Mutable state for one option: onSelectItem flips selected in place, while type stays as set
     * in initViews.
     */
    public static class WrongOption {
        public boolean selected = false;
        public int type;

        public WrongOption(boolean selected, int type) {
            this.selected = selected;
            this.type = type;
        }
    }
}
