/*
 * Shows one search filter's options as a scrollable vertical list in a full-width popup.
 * setOptions builds one TextView for each option from the parallel name and value lists of
 * GradeOptions; a tap closes the popup and then calls the select listener and the condition
 * listener, in that order, with the option's name, its value and the current condition type. The
 * condition type is read when the option is tapped, so it may be set before or after setOptions.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.utils.LejentUtils;

/**
 * The drop-down list of one search filter's options. A tap on an option closes it and reports the
 * option's name, its value and the condition type the popup was opened for.
 */
public class GradeFilterPopup extends PopupWindow {

    public interface OnSelectListener {
        void onSelect(String name, String filter, int tag);
    }

    public interface OnConditionSelectedListener {
        void onConditionSelected(String name, String value, int conditionType);
    }

    private final Context context;
    private final LinearLayout optionLayout;
    private int conditionType;
    private OnSelectListener selectListener;
    private OnConditionSelectedListener conditionSelectedListener;

    public GradeFilterPopup(Context context) {
        super(context);
        this.context = context;
        optionLayout = new LinearLayout(context);
        optionLayout.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(optionLayout);
        setContentView(scrollView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.composition_popup_bg)));
        // Outside touches and focus let a tap outside or the back key close the popup; the
        // background drawable is set so older Android versions deliver those outside touches.
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /** Lists the options; the one whose value is selectedValue is marked. */
    public void setOptions(GradeOptions options, String selectedValue) {
        // Each call replaces the previous options.
        optionLayout.removeAllViews();
        int padding = LejentUtils.dpToPx(12);
        for (int i = 0; i < options.names.size(); i++) {
            final String name = options.names.get(i);
            final String value = options.values.get(i);
            TextView optionView = new TextView(context);
            optionView.setText(name);
            optionView.setGravity(Gravity.CENTER_VERTICAL);
            optionView.setPadding(padding, padding, padding, padding);
            // TextUtils.equals also treats two nulls as equal, so a null selectedValue marks an
            // option whose value is null.
            optionView.setSelected(TextUtils.equals(value, selectedValue));
            optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first means the listeners find the popup already closed.
                    dismiss();
                    if (selectListener != null) {
                        selectListener.onSelect(name, value, conditionType);
                    }
                    if (conditionSelectedListener != null) {
                        conditionSelectedListener.onConditionSelected(name, value, conditionType);
                    }
                }
            });
            optionLayout.addView(optionView);
        }
    }

    public int getConditionType() {
        return conditionType;
    }

    public void setConditionType(int conditionType) {
        this.conditionType = conditionType;
    }

    public void setSelectListener(OnSelectListener listener) {
        this.selectListener = listener;
    }

    public void setOnConditionSelectedListener(OnConditionSelectedListener listener) {
        this.conditionSelectedListener = listener;
    }

    /**
     * Goes to PopupWindow.setOnDismissListener, which runs for every dismiss, including outside
     * taps and option taps.
     */
    public void setDismissListener(OnDismissListener listener) {
        setOnDismissListener(listener);
    }

    public boolean isPopupShowing() {
        return isShowing();
    }

    public void dismissPopup() {
        // Guarded so a popup not on screen is left alone.
        if (isShowing()) {
            dismiss();
        }
    }

    public void showPopup(View anchor, int xOffset, int yOffset) {
        showAsDropDown(anchor, xOffset, yOffset);
    }

    /**
     * Same drop-down placement as showPopup: below the anchor, moved by the offsets.
     */
    public void showBelow(View anchor, int xOffset, int yOffset) {
        showPopup(anchor, xOffset, yOffset);
    }
}
