/*
 * Pairs one view with its skinned attributes, one per attribute type, so that applyAttrs can set
 * them again from the current skin; SkinManager builds binders per screen and calls applyAttrs on
 * each one when a skin is applied.
 */
package unnamed;

import android.view.View;

import com.lorvifen.homework.skin.entity.SkinAttrType;

import java.util.Map;

/** A view and its skinned attributes. */
public class SkinBinder {
    private final View view;
    private final Map<SkinAttrType, SkinAttr> attrs;

    public SkinBinder(View view, Map<SkinAttrType, SkinAttr> attrs) {
        this.view = view;
        this.attrs = attrs;
    }

    public View getView() {
        return view;
    }

    public void addAttr(SkinAttr attr) {
        // An attribute whose type is already present replaces the earlier one.
        attrs.put(attr.getType(), attr);
    }

    /** Sets every attribute from the current skin. */
    public void applyAttrs() {
        ResourceResolver resolver = SkinManager.getInstance().getResolver();
        // Without a resolver no attribute is touched.
        if (resolver == null) {
            return;
        }
        for (SkinAttr attr : attrs.values()) {
            attr.apply(view, resolver);
        }
    }
}
