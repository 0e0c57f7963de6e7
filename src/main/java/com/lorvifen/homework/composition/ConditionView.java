/*
 * Builds a centered horizontal row of a label and an arrow image in code, so no layout file is
 * inflated. expand and collapse change the selected state together with the arrow's rotation, and
 * the caller has to pair them with showing and hiding its own popup.
 */
package com.lorvifen.homework.composition;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvifen.chaochao.R;

/**
 * One filter chip of the composition search (grade, kind, word count): its current name and an
 * arrow that points up while the chip's option popup is open.
 */
public class ConditionView extends LinearLayout {
    private TextView nameView;
    private ImageView arrowView;

    public ConditionView(Context context) {
        this(context, null);
    }

    public ConditionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        nameView = new TextView(context);
        addView(nameView);
        arrowView = new ImageView(context);
        arrowView.setImageResource(R.drawable.ic_condition_arrow);
        addView(arrowView);
    }

    public void setConditionName(String name) {
        nameView.setText(name);
    }

    public void expand() {
        // setSelected also reaches the child views, so a selector background or text color on the
        // label can follow the open state.
        setSelected(true);
        arrowView.setRotation(180);
    }

    public void collapse() {
        setSelected(false);
        arrowView.setRotation(0);
    }
}
