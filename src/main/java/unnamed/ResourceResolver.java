/*
 * Maps plain resource names to colors, drawables, color state lists and dimensions inside the
 * skin's Resources and package, both taken from a shared SkinContext. Every lookup first rewrites
 * skin-prefixed names through applySkinPrefix, so one name used in layout code resolves to the
 * variant of the active skin. It then asks Resources for an identifier of the fitting type. Failed
 * lookups are logged and answered with null or -1, except dimensions, which throw.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;

public class ResourceResolver {
    private static final String TAG = "ResourceManager";
    /**
     * Supplies the Resources, package name and current skin name on every call, so switching the
     * skin in the context changes later lookups without rebuilding this object.
     */
    private SkinContext skinContext;

    private static final String TYPE_COLOR = "color";
    private static final String TYPE_DRAWABLE = "drawable";
    private static final String TYPE_DIMEN = "dimen";

    public ResourceResolver(SkinContext skinContext) {
        this.skinContext = skinContext;
    }

    public SkinContext getSkinManager() {
        return skinContext;
    }

    /**
     * Example with skin name blue: skin_red_bg gives suffix red_bg, the underscore at index 3
     * leaves _bg, and the result is skin_blue_bg. Some names pass through unchanged: names without
     * the prefix, names like skin_bg with no underscore after it, and any name while the skin name
     * is empty.
     */
    private String applySkinPrefix(String resourceName) {
        if (!TextUtils.isEmpty(skinContext.getSkinName())) {
            if (resourceName.startsWith(SkinConstants.SKIN_PREFIX)) {
                String suffix = resourceName.substring(SkinConstants.SKIN_PREFIX.length());
                // replaces the segment right after the prefix with the current skin name
                int idx = suffix.indexOf("_");
                if (idx >= 0) {
                    suffix = suffix.substring(idx);
                    resourceName = SkinConstants.SKIN_PREFIX + skinContext.getSkinName() + suffix;
                }
            }
        }
        return resourceName;
    }

    public Drawable getDrawableByName(String resourceName) {
        Drawable drawable = null;
        // A null Resources means no skin package is loaded, and every getter then skips the
        // lookup.
        Resources resources = skinContext.getResources();
        if (resources != null) {
            try {
                resourceName = applySkinPrefix(resourceName);
                // getIdentifier yields 0 for an unknown name, and getDrawable(0) throws
                // NotFoundException. That exception is what routes a missing drawable into the
                // color fallback below.
                drawable = resources.getDrawable(resources.getIdentifier(resourceName, TYPE_DRAWABLE, skinContext.getPackageName()));
            } catch (Resources.NotFoundException e) {
                LogUtils.w(TAG, "getDrawableByName drawable not found in drawable, trying color, res name: " + resourceName);
                try {
                    // A color entry can also be loaded as a drawable, so a skin may define this
                    // name as a color instead of a drawable.
                    drawable = resources.getDrawable(resources.getIdentifier(resourceName, TYPE_COLOR, skinContext.getPackageName()));
                } catch (Resources.NotFoundException nfe) {
                    LogUtils.w(TAG, "getDrawableByName res not found: " + resourceName);
                }
            }
        }
        return drawable;
    }

    public int getColorByName(String resourceName) {
        // -1 is what callers get when no skin Resources exist or the name does not resolve.
        int color = -1;
        Resources resources = skinContext.getResources();
        if (resources != null) {
            try {
                resourceName = applySkinPrefix(resourceName);
                color = resources.getColor(resources.getIdentifier(resourceName, TYPE_COLOR, skinContext.getPackageName()));
            } catch (Resources.NotFoundException e) {
                LogUtils.w(TAG, "getColor res not found: " + resourceName);
            }
        }
        return color;
    }

    public ColorStateList getColorStateListByName(String resourceName) {
        ColorStateList colorStateList = null;
        Resources resources = skinContext.getResources();
        if (resources != null) {
            try {
                resourceName = applySkinPrefix(resourceName);
                // Tried under the drawable type first and then under color, so a state list
                // defined under either type is found.
                colorStateList = resources.getColorStateList(resources.getIdentifier(resourceName, TYPE_DRAWABLE, skinContext.getPackageName()));
            } catch (Resources.NotFoundException e) {
                LogUtils.w(TAG, "getColorStateList color list not found in drawable, trying color, res name: " + resourceName);
                try {
                    colorStateList = resources.getColorStateList(resources.getIdentifier(resourceName, TYPE_COLOR, skinContext.getPackageName()));
                } catch (Resources.NotFoundException nfe) {
                    LogUtils.w(TAG, "getColorStateList res not found: " + resourceName);
                }
            }
        }
        return colorStateList;
    }

    public float getDimensionByName(String resourceName) throws Resources.NotFoundException {
        Resources resources = skinContext.getResources();
        if (resources == null) {
            // Unlike the other getters, failure here is thrown to the caller. This covers missing
            // Resources and, through getDimension, an unknown name.
            throw new Resources.NotFoundException();
        }
        resourceName = applySkinPrefix(resourceName);
        return resources.getDimension(resources.getIdentifier(resourceName, TYPE_DIMEN, skinContext.getPackageName()));
    }

    /**
     * 创建 TypedValue
     */
    public void createTypedValue(String resourceName) {
        TypedValue value = new TypedValue();
    }
}
