/*
 * Shows a level label with a click listener, visible only for a positive level.
 */
package com.lorvifen.homework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The user's four-leaf-clover (四叶草) level; hidden at level 0. */
public class FcloverView extends TextView {

    public FcloverView(Context context) {
        super(context);
    }

    public FcloverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLevel(int level, OnClickListener listener) {
        setText("四叶草 Lv." + level);
        // Any level of 0 or below hides it, though the text and listener are still set.
        setVisibility(level > 0 ? VISIBLE : GONE);
        setOnClickListener(listener);
    }
}
