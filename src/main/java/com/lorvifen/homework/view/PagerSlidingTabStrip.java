/*
 * Builds one equal-width text tab per adapter page inside a horizontal scroller and draws an
 * underline under the current tab. Linking a pager with setViewPager installs the strip's own page
 * listener. That listener records the current page and scroll offset, restyles the tabs on
 * selection, redraws the underline while swiping, then forwards every event to an optional
 * delegate. onDraw reads the shared position and offset to slide the underline between
 * neighbouring tabs. The pager must be set before notifyDataSetChanged does anything.
 */
package com.lorvifen.homework.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvifen.chaochao.R;

import java.util.Map;

/**
 * Tabs over a ViewPager: one tab a page, the current one underlined; a tap on a tab turns to its
 * page. Titles come from the adapter's page titles, or, when the adapter is a TabInfoProvider,
 * from its tab info ("title", and "num" shown as a count after the title when above 0).
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /** An adapter that gives each tab a map with "title" and "num". */
    public interface TabInfoProvider {
        /**
         * A raw map: "title" may be any object and is shown through toString, while "num" is used
         * only when it is a Number.
         */
        Map getTabInfo(int position);
    }

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private ViewPager pager;
    /**
     * Receives every page event after the strip has handled it.
     */
    private ViewPager.OnPageChangeListener delegateListener;
    private int currentPosition;
    /**
     * During a swipe, the fraction, from 0 up to just below 1, of the way from currentPosition to
     * the next page.
     */
    private float currentOffset;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill-viewport stretches the container to the strip's width, so the equal weights split
        // it evenly.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default; without this line the underline would never be
        // drawn.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorPaint.setColor(getResources().getColor(R.color.main_title_bar));
        indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // Replaces any listener already on the pager; callers get the pager's events through the
        // strip's setOnPageChangeListener instead.
        pager.setOnPageChangeListener(new PageListener());
        currentPosition = pager.getCurrentItem();
        notifyDataSetChanged();
    }

    /** The listener also gets the pager's page events (the strip takes the pager's only listener). */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegateListener = listener;
    }

    /** Rebuilds the tabs from the adapter (after titles or counts changed). */
    public void notifyDataSetChanged() {
        if (pager == null) {
            return;
        }
        // Rebuilds from scratch, so tab positions always match the adapter's count and order.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            addTab(i, tabTitle(adapter, i));
        }
        updateTabStyles();
    }

    private CharSequence tabTitle(PagerAdapter adapter, int position) {
        if (adapter instanceof TabInfoProvider) {
            Map info = ((TabInfoProvider) adapter).getTabInfo(position);
            Object title = info.get("title");
            Object num = info.get("num");
            String text = title == null ? "" : title.toString();
            // For example, title "消息" with num 3 gives "消息(3)". A num of 0, or the string "3",
            // gives just "消息", and a missing title gives "".
            if (num instanceof Number && ((Number) num).intValue() > 0) {
                text += "(" + num + ")";
            }
            return text;
        }
        return adapter.getPageTitle(position);
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(position);
            }
        });
        // Zero width with weight 1 gives each tab the same share.
        tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            // Colour and selected state both mark only the current tab.
            tab.setTextColor(getResources().getColor(i == currentPosition ? R.color.main_title_bar : R.color.main_text));
            tab.setSelected(i == currentPosition);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabsContainer.getChildCount() == 0) {
            return;
        }
        View tab = tabsContainer.getChildAt(currentPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        if (currentOffset > 0f && currentPosition < tabsContainer.getChildCount() - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            // A linear blend toward the next tab: offset 0.25 from a tab at 0-100 to one at
            // 100-200 gives 25-125.
            left = currentOffset * next.getLeft() + (1f - currentOffset) * left;
            right = currentOffset * next.getRight() + (1f - currentOffset) * right;
        }
        int height = getHeight();
        // The underline covers the bottom indicatorHeight pixels.
        canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentOffset = positionOffset;
            // Only the underline moves during a swipe; tab colours change in onPageSelected.
            invalidate();
            if (delegateListener != null) {
                delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
            // The offset is reset so the underline rests fully under the selected tab.
            currentOffset = 0f;
            updateTabStyles();
            invalidate();
            if (delegateListener != null) {
                delegateListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegateListener != null) {
                delegateListener.onPageScrollStateChanged(state);
            }
        }
    }
}
