/*
 * Gives the list a rounded white card background, with corner, border and padding scaled by screen
 * density.
 */
package com.lorvifen.homework.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView drawn as a white card with rounded corners and a light grey border (the about page's
 * contact list).
 */
public class LightCornerListView extends ListView {

    public LightCornerListView(Context context) {
        super(context);
        init();
    }

    public LightCornerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.WHITE);
        card.setCornerRadius(8 * density);
        // The border is at least 1 px: density 1.5 gives 1 px, and density 3 gives 3 px.
        card.setStroke(Math.max(1, (int) density), Color.rgb(0xdd, 0xdd, 0xdd));
        setBackground(card);
        // The padding keeps rows inside the border and the rounded corners.
        int pad = (int) (2 * density);
        setPadding(pad, pad, pad, pad);
        // A transparent cache hint keeps scrolling rows from being filled with a solid colour over
        // the card.
        setCacheColorHint(Color.TRANSPARENT);
    }
}
