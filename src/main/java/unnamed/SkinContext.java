/*
 * Holds one skin's Resources, package name and skin name as an unchanging value. SkinManager keeps
 * one of these for the app's own resources and one for each loaded skin APK, and ResourceResolver
 * reads colours through it.
 */
package unnamed;

import android.content.res.Resources;

/** Where the current skin's resources come from: their Resources, package and skin name. */
public class SkinContext {
    private final Resources resources;
    private final String packageName;
    private final String skinName;

    public SkinContext(Resources resources, String packageName, String skinName) {
        this.resources = resources;
        this.packageName = packageName;
        this.skinName = skinName;
    }

    public Resources getResources() {
        return resources;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSkinName() {
        return skinName;
    }

    /** A colour of this skin by its normal-skin name (e.g. "skin_normal_message_selected_color"). */
    public int getColor(String resourceName) {
        // A new resolver is built on every call, so the lookup uses this context and not the
        // manager's current skin.
        return new ResourceResolver(this).getColorByName(resourceName);
    }
}
