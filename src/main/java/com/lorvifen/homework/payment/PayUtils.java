/*
 * Turns an int count of fen into the yuan text the pay screens show.
 */
package com.lorvifen.homework.payment;

import java.util.Locale;

/** Money as the pay screens show it. */
public class PayUtils {

    /** An amount in fen as yuan with two decimals, e.g. 1250 gives "12.50". */
    public static String formatMoney(int fen) {
        // Division truncates toward zero and abs drops the sign from the cents, so -1250 gives -12
        // and 50, which prints as "-12.50".
        return String.format(Locale.US, "%d.%02d", fen / 100, Math.abs(fen % 100));
    }
}
