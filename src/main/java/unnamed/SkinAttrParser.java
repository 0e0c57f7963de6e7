/*
 * Walks one view's raw attributes and keeps, per attribute kind, those whose value references a
 * resource whose entry name has the skin prefix. A later attribute of the same kind replaces an
 * earlier one in the map.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;

import com.lorvifen.homework.skin.entity.SkinAttrType;

import java.util.HashMap;
import java.util.Map;

/** Finds the attributes of an inflated view that point at skin resources (names starting "skin_"). */
public class SkinAttrParser {

    public static Map<SkinAttrType, SkinAttr> parseSkinAttrs(AttributeSet attrs, Context context) {
        Map<SkinAttrType, SkinAttr> result = new HashMap<>();
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            SkinAttrType type = SkinAttrType.fromAttrName(attrs.getAttributeName(i));
            String value = attrs.getAttributeValue(i);
            // Only references ("@123456") name a resource; literal colours cannot be skinned.
            if (type == null || value == null || !value.startsWith("@")) {
                continue;
            }
            try {
                // e.g. "@2131230720" parses to that id. Text after "@" that is not a number makes
                // parseInt throw, and getResourceEntryName throws for an unknown id; both are
                // caught below, so the attribute is skipped.
                int id = Integer.parseInt(value.substring(1));
                String entryName = context.getResources().getResourceEntryName(id);
                if (entryName.startsWith(SkinConstants.SKIN_PREFIX)) {
                    result.put(type, new SkinAttr(type, entryName));
                }
            } catch (Exception e) {
                LogUtils.w("SkinAttrParser", "not a resource: " + value);
            }
        }
        return result;
    }
}
