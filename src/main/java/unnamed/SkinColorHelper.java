/*
 * Formats a colour int as a six-digit hex string for use in web pages.
 */
package unnamed;

import java.util.Locale;

/** Colours as web pages take them. */
public class SkinColorHelper {

    /** An ARGB colour as "#RRGGBB" (the alpha is left out). */
    public static String toColorString(int color) {
        // 0x80FF0000 & 0xFFFFFF is 0xFF0000, which gives "#FF0000"; Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }
}
