/*
 * Maps the gender text to the male or female drawable and shows it, or hides the view for any
 * other value.
 */
package com.lorvifen.homework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorvifen.chaochao.R;

/** The gender mark next to a user's name: male or female, hidden when the gender is unknown. */
public class SexualImageView extends ImageView {

    public SexualImageView(Context context) {
        super(context);
    }

    public SexualImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** sexual is the server's gender text, "男" or "女". */
    public void setSexual(String sexual) {
        // The literal comes first in equals, so a null gender simply falls through to the hidden
        // case.
        if ("男".equals(sexual)) {
            setImageResource(R.drawable.icon_sexual_male);
        } else if ("女".equals(sexual)) {
            setImageResource(R.drawable.icon_sexual_female);
        } else {
            setVisibility(GONE);
            return;
        }
        // The content description is set only in the two shown cases.
        setContentDescription(sexual);
        setVisibility(VISIBLE);
    }
}
