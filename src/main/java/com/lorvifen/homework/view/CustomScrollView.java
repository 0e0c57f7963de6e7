/*
 * Forwards every scroll-position change to one optional listener, after the ScrollView has handled
 * it.
 */
package com.lorvifen.homework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll position changes to a listener.
 */
public class CustomScrollView extends ScrollView {

    public interface OnScrollListener {
        /**
         * l and t are the new horizontal and vertical scroll offsets, and oldl and oldt the
         * previous ones, all in pixels.
         */
        void onScrollChanged(CustomScrollView scrollView, int l, int t, int oldl, int oldt);
    }

    private OnScrollListener onScrollListener;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        // Only one listener is kept; a new call replaces it and null turns reporting off.
        this.onScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // super runs first, so the listener sees the scroll already applied.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
