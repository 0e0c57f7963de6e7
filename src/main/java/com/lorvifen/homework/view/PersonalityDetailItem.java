/*
 * Builds a row in code from key, reward, value and arrow views, and tracks whether the field's
 * first-fill reward is still available. setValueAndReward sets the reward and its availability
 * before setValue shows the value. Every value change reruns updateReward, which shows the reward
 * text only when it is available and not -1. Filling the field clears availability for good, and
 * lock blocks clicks.
 */
package com.lorvifen.homework.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvifen.chaochao.R;

/**
 * One row of the profile screen: the field name on the left, its value and an arrow on the right.
 * A row whose value is still unset can show the coins ("+N学币") the first fill earns; a locked row
 * cannot be tapped any more.
 */
public class PersonalityDetailItem extends LinearLayout {

    private final TextView keyView;
    private final TextView valueView;
    private final TextView rewardView;
    private final ImageView arrowView;
    /**
     * -1 is the no-reward marker checked in updateReward.
     */
    private int reward = -1;
    /**
     * True only after setValueAndReward with an unset value; setValue can clear it but never sets
     * it.
     */
    private boolean rewardAvailable;
    private boolean locked;

    public PersonalityDetailItem(Context context) {
        this(context, null);
    }

    public PersonalityDetailItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The padding and minimum height of the row scale with density through dp.
        int pad = dp(16);
        setPadding(pad, 0, pad, 0);
        setMinimumHeight(dp(50));
        setBackgroundResource(R.drawable.selector_main_item);

        keyView = new TextView(context);
        keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        keyView.setTextColor(getResources().getColor(R.color.main_text));
        addView(keyView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        rewardView = new TextView(context);
        rewardView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        rewardView.setTextColor(getResources().getColor(R.color.main_title_bar));
        rewardView.setVisibility(GONE);
        LayoutParams rewardParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rewardParams.leftMargin = dp(8);
        addView(rewardView, rewardParams);

        valueView = new TextView(context);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        valueView.setTextColor(getResources().getColor(R.color.main_text_secondary));
        valueView.setGravity(Gravity.RIGHT);
        valueView.setSingleLine(true);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the value take the remaining space, right-aligned and cut
        // with an ellipsis when too long.
        addView(valueView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        arrowView = new ImageView(context);
        arrowView.setImageResource(R.drawable.icon_arrow_right);
        LayoutParams arrowParams = new LayoutParams(dp(16), dp(16));
        arrowParams.leftMargin = dp(6);
        addView(arrowView, arrowParams);
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: 6 at density 1.75 is 10.5, plus 0.5 gives 11.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setKey(String key) {
        keyView.setText(key);
    }

    /** Shows the value ("未设置" for none); once the field has a value its reward is used up. */
    public void setValue(String value) {
        // Placeholder words count as unset, so "未知" is shown as "未设置".
        valueView.setText(isUnset(value) ? "未设置" : value);
        if (!isUnset(value)) {
            rewardAvailable = false;
        }
        updateReward();
    }

    /** Shows the value, and the reward (-1 = none) that filling the still unset field earns. */
    public void setValueAndReward(String value, int reward) {
        this.reward = reward;
        // Must be set before setValue, which reads both fields through updateReward.
        this.rewardAvailable = isUnset(value);
        setValue(value);
    }

    public boolean isRewardAvailable() {
        return rewardAvailable;
    }

    public int getReward() {
        return reward;
    }

    /** The row can no longer be changed: taps do nothing and the arrow goes. */
    public void lock() {
        locked = true;
        // INVISIBLE keeps the arrow's space, so the value does not shift.
        arrowView.setVisibility(INVISIBLE);
    }

    @Override
    public boolean performClick() {
        // A locked row returns false without calling super, so no click listener runs.
        return !locked && super.performClick();
    }

    private void updateReward() {
        if (rewardAvailable && reward != -1) {
            rewardView.setText("+" + reward + "学币");
            rewardView.setVisibility(VISIBLE);
        } else {
            rewardView.setVisibility(GONE);
        }
    }

    private static boolean isUnset(String value) {
        // Empty, null and the three placeholder words all count as unset.
        return TextUtils.isEmpty(value) || "未设置".equals(value) || "未填写".equals(value) || "未知".equals(value);
    }
}
