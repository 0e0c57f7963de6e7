/*
 * Maps XML attribute names to the three attribute kinds a skin can change.
 */
package com.lorvifen.homework.skin.entity;

/** The view attributes a skin can change, by their XML attribute name. */
public enum SkinAttrType {
    SRC("src"), TEXT_COLOR("textColor"), BACKGROUND("background");

    private final String attrName;

    SkinAttrType(String attrName) {
        this.attrName = attrName;
    }

    /** The type for an XML attribute name, or null when a skin does not change that attribute. */
    public static SkinAttrType fromAttrName(String attrName) {
        // The match is exact and case-sensitive: "textColor" gives TEXT_COLOR, while "textcolor"
        // or a null name gives null.
        for (SkinAttrType type : values()) {
            if (type.attrName.equals(attrName)) {
                return type;
            }
        }
        return null;
    }
}
