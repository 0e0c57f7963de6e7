/*
 * Inflates a fixed layout into itself and keeps references to its five parts, then gives screens
 * setters for the title, the back and right-item clicks, and the right item's content. The right
 * side holds either an icon or a text. Each setter that fills one hides the other, so only one of
 * them shows at a time. The status-bar placeholder is handed out as is and never changed here.
 */
package com.lorvifen.homework.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvifen.chaochao.R;

/**
 * The title bar every screen has: a status-bar placeholder on top, then back, title and a right
 * item (icon or text).
 */
public class CustomActionBarView extends LinearLayout {
    private View holdStatusBarView;
    private ImageView backView;
    private TextView titleView;
    private ImageView rightIconView;
    private TextView rightTextView;

    public CustomActionBarView(Context context) {
        this(context, null);
    }

    public CustomActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Attached to this view, so the lookups below search its own children; every id below must
        // be present in that layout.
        LayoutInflater.from(context).inflate(R.layout.view_custom_action_bar, this, true);
        holdStatusBarView = findViewById(R.id.action_bar_status_holder);
        backView = (ImageView) findViewById(R.id.action_bar_back);
        titleView = (TextView) findViewById(R.id.action_bar_title);
        rightIconView = (ImageView) findViewById(R.id.action_bar_right_icon);
        rightTextView = (TextView) findViewById(R.id.action_bar_right_text);
    }

    /**
     * Returned so callers can resize or recolour it; this class itself leaves it alone.
     */
    public View getHoldStatusBarView() {
        return holdStatusBarView;
    }

    public void setBackOnClickListener(OnClickListener listener) {
        backView.setOnClickListener(listener);
    }

    public void setTitleOnClickListener(OnClickListener listener) {
        titleView.setOnClickListener(listener);
    }

    /** The right item is the icon or the text, whichever is shown. */
    public void setRight1ItemOnClickListener(OnClickListener listener) {
        // Set on both views so the tap works whichever of icon or text is showing.
        rightIconView.setOnClickListener(listener);
        rightTextView.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setRightIcon1(int resId) {
        // Hiding the text first keeps only the icon visible; setRightText does the reverse.
        rightTextView.setVisibility(GONE);
        rightIconView.setImageResource(resId);
        rightIconView.setVisibility(VISIBLE);
    }

    public void setRightIconBitmap(Bitmap bitmap) {
        rightTextView.setVisibility(GONE);
        rightIconView.setImageBitmap(bitmap);
        rightIconView.setVisibility(VISIBLE);
    }

    public void setRightText(String text) {
        rightIconView.setVisibility(GONE);
        rightTextView.setText(text);
        rightTextView.setVisibility(VISIBLE);
    }
}
