/*
 * Watches each touch gesture to decide whether its parent may take it. When given a Scroller, it
 * drives its scroll position from it on every frame. The parent and scroller come through optional
 * setters, and without them the view behaves as a plain WebView. Every event still reaches the
 * WebView itself.
 */
package com.lorvifen.homework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Scroller;

/**
 * The answer WebView inside the question list: while a finger drags sideways it keeps the list
 * (its parent) from taking the touch, so wide formulas can be scrolled; a fling scrolls on with the
 * scroller.
 */
public class HorizontalScrollWebView extends WebView {
    private ViewGroup parent;
    private Scroller scroller;
    private float downX;
    private float downY;

    public HorizontalScrollWebView(Context context) {
        super(context);
    }

    public HorizontalScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParent(ViewGroup parent) {
        this.parent = parent;
    }

    public void setScroller(Scroller scroller) {
        this.scroller = scroller;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // A new touch stops a running scroll, so the finger takes over at once.
                if (scroller != null && !scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (parent != null) {
                    // Compares total drift since the down event. For example, dx 30 and dy 10
                    // counts as sideways and blocks the parent, while a later dy of 40 hands the
                    // gesture back.
                    boolean sideways = Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY);
                    parent.requestDisallowInterceptTouchEvent(sideways);
                }
                break;
            default:
                // Up, cancel and any other action release the parent, so the next gesture starts
                // normally.
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        // While the scroller runs, the view jumps to its position and asks for another frame. Once
        // it finishes, the WebView's own scrolling takes over.
        if (scroller != null && scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else {
            super.computeScroll();
        }
    }
}
