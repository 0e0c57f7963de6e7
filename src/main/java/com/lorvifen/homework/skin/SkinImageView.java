/*
 * Declares an ImageView subtype whose two constructors only pass through to ImageView. The
 * AttributeSet one is the constructor that XML layout inflation calls.
 */
package com.lorvifen.homework.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView whose pictures come from the current skin (the app's resources for the default skin). */
public class SkinImageView extends ImageView {

    public SkinImageView(Context context) {
        super(context);
    }

    public SkinImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
