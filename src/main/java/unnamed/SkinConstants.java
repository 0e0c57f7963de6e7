/*
 * Holds the name prefix that marks a resource as skinnable, and an attribute name.
 */
package unnamed;

public class SkinConstants {
    public static final String SKIN_PREFIX = "skin_";
    public static final String BACKGROUND_ATTR = "background";
}
