/*
 * Stacks a full-size, center-cropped avatar ImageView under a 14dp badge pinned to the
 * bottom-right corner. The badge stays hidden until setCertify gets V.RENZHENG.
 */
package com.lorvifen.homework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorvifen.chaochao.R;

/** A user's avatar with the "V" badge of a verified (认证) user in its corner. */
public class VView extends FrameLayout {

    /** The user_certify values. */
    public static class V {
        public static final int NORMAL = 0;
        public static final int RENZHENG = 1;
    }

    private final ImageView ibIcon;
    private final ImageView badge;

    public VView(Context context) {
        this(context, null);
    }

    public VView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ibIcon = new ImageView(context);
        ibIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(ibIcon, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        badge = new ImageView(context);
        badge.setImageResource(R.drawable.icon_v_badge);
        badge.setVisibility(GONE);
        // Converts 14dp to pixels; at density 3.0 that is 42px.
        int size = (int) (14 * context.getResources().getDisplayMetrics().density);
        addView(badge, new LayoutParams(size, size, Gravity.BOTTOM | Gravity.RIGHT));
    }

    public ImageView getIbIcon() {
        return ibIcon;
    }

    public void setImageResource(int resId) {
        ibIcon.setImageResource(resId);
        // Setting an avatar hides the badge, so setCertify has to come after setImageResource.
        badge.setVisibility(GONE);
    }

    public void setCertify(int certify) {
        // Any value other than RENZHENG, including NORMAL, hides the badge.
        badge.setVisibility(certify == V.RENZHENG ? VISIBLE : GONE);
    }
}
