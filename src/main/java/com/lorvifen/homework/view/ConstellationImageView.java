/*
 * Maps a star sign name to a level of the icon_constellation drawable, or hides the view when the
 * name is not one of the twelve listed signs.
 */
package com.lorvifen.homework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorvifen.chaochao.R;

import java.util.Arrays;
import java.util.List;

/** The star sign (星座) mark of a user, one picture per sign; hidden when the sign is unknown. */
public class ConstellationImageView extends ImageView {

    private static final List<String> SIGNS = Arrays.asList("白羊座", "金牛座", "双子座", "巨蟹座", "狮子座",
            "处女座", "天秤座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座");

    public ConstellationImageView(Context context) {
        super(context);
    }

    public ConstellationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the sign's picture (level 1-12 of icon_constellation, in the order of SIGNS). */
    public void setConstellation(String constellation) {
        // Exact string match; null or any other spelling gives -1 and hides the view.
        int index = SIGNS.indexOf(constellation);
        if (index < 0) {
            setVisibility(GONE);
            return;
        }
        setImageResource(R.drawable.icon_constellation);
        // Levels start at 1, so "金牛座", at index 1, becomes level 2.
        setImageLevel(index + 1);
        // The sign name doubles as the accessibility text.
        setContentDescription(constellation);
        setVisibility(VISIBLE);
    }
}
