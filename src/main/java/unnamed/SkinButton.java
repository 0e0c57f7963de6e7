/*
 * A Button whose background and text color are registered with a SkinBinder when set from
 * resources named with the skin prefix, so the active skin is applied now and on later skin
 * changes. The binder is obtained lazily from SkinManager the first time a resource is set, and
 * only when the hosting Context is Skinnable. Otherwise the button behaves like a plain Button.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.annotation.ColorRes;

import com.lorvifen.homework.skin.entity.SkinAttrType;

public class SkinButton extends Button {
    /**
     * Null until the first successful resource set on a Skinnable context, then reused so the view
     * is bound only once.
     */
    private SkinBinder skinBinder;
    private Context context;

    public SkinButton(Context context) {
        super(context);
        this.context = context;
    }

    public SkinButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SkinButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    public void setBackgroundResource(int resId) {
        String resourceEntryName;
        // Id 0 clears the background and skips the name lookup, which would throw for 0.
        if (resId == 0) {
            super.setBackgroundResource(0);
            return;
        }
        try {
            resourceEntryName = context.getResources().getResourceEntryName(resId);
            if (context instanceof Skinnable) {
                if (skinBinder == null)
                    skinBinder = SkinManager.getInstance().bind((Skinnable) context, this);
            }
        } catch (Exception e) {
            // An id that cannot be resolved leaves the background unchanged.
            LogUtils.e("SkinButton", "Not found resource!");
            return;
        }
        if (resId > 0 && !TextUtils.isEmpty(resourceEntryName)) {
            super.setBackgroundResource(resId);
            if (skinBinder != null) {
                // Only skin_-prefixed names are tracked. For example, skin_btn_bg is registered as
                // a BACKGROUND attr and applyAttrs applies the skin's version right after the
                // default was set, while btn_bg simply stays as set.
                if (resourceEntryName.startsWith(SkinConstants.SKIN_PREFIX)) {
                    skinBinder.addAttr(new SkinAttr(SkinAttrType.BACKGROUND, resourceEntryName));
                    skinBinder.applyAttrs();
                }
            }
        }
    }

    public void setTextColorRes(@ColorRes int colorRes) {
        String resourceEntryName;
        ColorStateList colorStateList;
        try {
            resourceEntryName = context.getResources().getResourceEntryName(colorRes);
            // Loaded as a state list so plain colors and selectors both work; if either lookup
            // fails, the method returns before changing anything.
            colorStateList = context.getResources().getColorStateList(colorRes);
            if (context instanceof Skinnable) {
                if (skinBinder == null)
                    skinBinder = SkinManager.getInstance().bind((Skinnable) context, this);
            }
        } catch (Exception e) {
            LogUtils.e("SkinButton", "Not found resource!");
            return;
        }
        if (colorStateList != null && !TextUtils.isEmpty(resourceEntryName)) {
            super.setTextColor(colorStateList);
            if (skinBinder != null) {
                if (resourceEntryName.startsWith(SkinConstants.SKIN_PREFIX)) {
                    skinBinder.addAttr(new SkinAttr(SkinAttrType.TEXT_COLOR, resourceEntryName));
                    skinBinder.applyAttrs();
                }
            }
        }
    }

}
