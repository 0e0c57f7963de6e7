/*
 * Inflates a row layout and fills its left icon and text, right text or icon, and red point from
 * values a caller supplies. Icons go through showIcon, which reads a "res_" prefix plus a number
 * as a drawable id and anything else as an image address for ImageLoader. showIcon reports whether
 * anything was set, so callers can fall back or hide the icon. key and showType are only stored
 * for callers; the view never reads them.
 */
package com.lorvifen.homework.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A row of the 我的 page: icon and text on the left, text or icon on the right, and a red point.
 * Icons configured by the server are either "res_<drawable id>" or an image URL.
 */
public class PersonalityItemView extends RelativeLayout {
    private final ImageView leftIcon;
    private final TextView leftText;
    private final TextView rightText;
    private final ImageView rightIcon;
    private final ImageView redPoint;
    private String key;
    private int showType;

    public PersonalityItemView(Context context) {
        this(context, null);
    }

    public PersonalityItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_personality_item, this, true);
        leftIcon = (ImageView) findViewById(R.id.personality_item_left_icon);
        leftText = (TextView) findViewById(R.id.personality_item_left_text);
        rightText = (TextView) findViewById(R.id.personality_item_right_text);
        rightIcon = (ImageView) findViewById(R.id.personality_item_right_icon);
        redPoint = (ImageView) findViewById(R.id.personality_item_redpoint);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public void setLeftIconRes(int resId) {
        leftIcon.setImageResource(resId);
    }

    public void setLeftText(String text) {
        leftText.setText(text);
    }

    /** The configured icon, or the default one when the configured one is empty or unusable. */
    public void setLeftIcon(String icon, String defaultIcon) {
        // The default is tried only when the configured icon sets nothing; if both fail, the
        // previous image stays.
        if (!showIcon(leftIcon, icon)) {
            showIcon(leftIcon, defaultIcon);
        }
    }

    public void setRightText(String text) {
        rightText.setText(text);
        // Empty text hides the view rather than showing a blank.
        rightText.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /** A colour like "#ff6600"; an empty or unreadable one keeps the current colour. */
    public void setRightTextColor(String color) {
        if (!TextUtils.isEmpty(color)) {
            try {
                // parseColor throws IllegalArgumentException for unknown text, which is caught
                // here.
                rightText.setTextColor(Color.parseColor(color));
            } catch (IllegalArgumentException ignored) {
                // not a colour
            }
        }
    }

    public void setRightIcon(String icon) {
        // Hidden when nothing could be set, so no stale or empty icon shows.
        rightIcon.setVisibility(showIcon(rightIcon, icon) ? VISIBLE : GONE);
    }

    /** Shows the user's balance in 学币 on the right. */
    public void setBalance(int balance) {
        // For example, 120 shows "120学币".
        setRightText(balance + "学币");
    }

    public void setRedPointVisible(boolean visible) {
        redPoint.setVisibility(visible ? VISIBLE : GONE);
    }

    private static boolean showIcon(ImageView view, String icon) {
        if (TextUtils.isEmpty(icon)) {
            return false;
        }
        if (icon.startsWith("res_")) {
            try {
                // For example, "res_123" gives id 123; a non-number after the prefix throws and
                // returns false.
                view.setImageResource(Integer.parseInt(icon.substring(4)));
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
        // Without an initialised ImageLoader a URL icon cannot load, so false lets the caller fall
        // back. A true result only means the load was requested.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage(icon, view);
            return true;
        }
        return false;
    }
}
