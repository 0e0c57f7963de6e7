/*
 * Pairs an attribute kind with a resource entry name so a skin can be applied later: apply asks
 * the resolver for the resource by that name and sets it on the view according to the kind.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvifen.homework.skin.entity.SkinAttrType;

/** One skinned attribute of a view: which attribute, and the entry name of its resource. */
public class SkinAttr {
    private final SkinAttrType type;
    private final String entryName;

    public SkinAttr(SkinAttrType type, String entryName) {
        this.type = type;
        this.entryName = entryName;
    }

    public SkinAttrType getType() {
        return type;
    }

    /** Sets the resource of the current skin on the view; a resource the skin lacks is left alone. */
    public void apply(View view, ResourceResolver resolver) {
        // Every case checks both the resolved value and the view type, so a missing resource or a
        // mismatched view leaves the view unchanged; a kind without a case does nothing.
        switch (type) {
            case BACKGROUND: {
                Drawable drawable = resolver.getDrawableByName(entryName);
                if (drawable != null) {
                    // BACKGROUND applies to any View, unlike SRC and TEXT_COLOR.
                    view.setBackgroundDrawable(drawable);
                }
                break;
            }
            case SRC: {
                Drawable drawable = resolver.getDrawableByName(entryName);
                if (drawable != null && view instanceof ImageView) {
                    ((ImageView) view).setImageDrawable(drawable);
                }
                break;
            }
            case TEXT_COLOR: {
                ColorStateList colors = resolver.getColorStateListByName(entryName);
                if (colors != null && view instanceof TextView) {
                    ((TextView) view).setTextColor(colors);
                }
                break;
            }
        }
    }
}
