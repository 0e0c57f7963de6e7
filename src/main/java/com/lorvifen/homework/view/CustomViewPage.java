/*
 * Tracks each gesture from its down event. When the pager is locked, a leftward move marks the
 * gesture as blocked. Both touch hooks run the same check, and while a gesture is blocked the
 * pager neither intercepts nor handles it, so it cannot scroll on.
 */
package com.lorvifen.homework.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that can be locked against swiping on to the next page (SLIDE_LOCKED); swiping back
 * still works. A blocked swipe is reported to the OnSlideListener once per gesture.
 */
public class CustomViewPage extends ViewPager {

    public static final int SLIDE_LOCKED = 1;

    public interface OnSlideListener {
        void onSlide();
    }

    /**
     * Defaults to 0, so a new pager is unlocked.
     */
    private int slideMode;
    private float downX;
    /**
     * Reset on every down event, so a block lasts for one gesture only.
     */
    private boolean blocked;
    private OnSlideListener onSlideListener;

    public CustomViewPage(Context context) {
        super(context);
    }

    public CustomViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** SLIDE_LOCKED stops swipes to the next page; any other value allows them. */
    public void setDisableSLide(int mode) {
        slideMode = mode;
    }

    public void setOnSlideListener(OnSlideListener listener) {
        onSlideListener = listener;
    }

    /** True while a locked pager sees the finger move towards the next page. */
    private boolean blocksForward(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            blocked = false;
            return false;
        }
        // Any leftward move counts, e.g. a down at x=300 then a move to 299 blocks. The block
        // holds even if the finger comes back to the right.
        if (slideMode == SLIDE_LOCKED && ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getX() < downX) {
            // The listener is told only on the first blocked move of a gesture.
            if (!blocked && onSlideListener != null) {
                onSlideListener.onSlide();
            }
            blocked = true;
        }
        return blocked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A blocked gesture is never taken away from the children here.
        return !blocksForward(ev) && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true without calling super consumes the blocked events, so the pager does not
        // scroll.
        return blocksForward(ev) || super.onTouchEvent(ev);
    }
}
