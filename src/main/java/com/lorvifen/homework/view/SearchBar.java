/*
 * A search bar that builds its own single-line EditText in code and hands its untrimmed text to
 * OnSearchListener when the keyboard's search action or an Enter key-down arrives.
 * setEditTextOnClickListener turns the field into a tap target that cannot be focused.
 * requestFocus on the bar is forwarded to the field.
 */
package com.lorvifen.homework.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvifen.chaochao.R;

/**
 * A one-line search box. The keyboard's search key (or Enter) hands the typed text to the
 * OnSearchListener. With an edit-text click listener set, the box only opens another screen.
 */
public class SearchBar extends LinearLayout {

    public interface OnSearchListener {
        void onSearch(String searchString);
    }

    private EditText editText;
    private OnSearchListener onSearchListener;

    public SearchBar(Context context) {
        this(context, null);
    }

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.bg_search_bar);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setBackgroundColor(0);
        editText.setHint(R.string.search_bar_hint);
        // Width 0 with weight 1 lets the field take all the width the bar has left.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter delivers both down and up events; only the down counts, so one
                // press runs one search.
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                // This runs even when no listener is set, so the search key is always consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                    if (onSearchListener != null) {
                        // The raw text goes out untrimmed; getInputText is the trimmed form.
                        onSearchListener.onSearch(getSearchStr());
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public EditText getEditText() {
        return editText;
    }

    public String getSearchStr() {
        return editText.getText().toString();
    }

    public String getInputText() {
        return editText.getText().toString().trim();
    }

    public void setSearchStr(String searchStr) {
        editText.setText(searchStr);
        // The cursor is moved to the end of the new text.
        editText.setSelection(editText.getText().length());
    }

    public void setEditeHint(String hint) {
        editText.setHint(hint);
    }

    public void setOnSearchListener(OnSearchListener listener) {
        this.onSearchListener = listener;
    }

    /** The box no longer takes input; a tap on it runs the listener. */
    public void setEditTextOnClickListener(View.OnClickListener listener) {
        // With no focus in any mode, the keyboard never opens, and a tap only reaches the
        // listener.
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        editText.setCursorVisible(false);
        editText.setOnClickListener(listener);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Focus requests on the bar go straight to the field, so callers can focus the bar itself.
        return editText.requestFocus(direction, previouslyFocusedRect);
    }
}
