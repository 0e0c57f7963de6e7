/*
 * Maps the server's numeric pay-channel codes to enum constants, each carrying its string code.
 */
package com.lorvifen.homework.payment;

/** The ways an order can be paid; the int and string values are what the server exchanges. */
public enum PayChannel {
    ALIPAY(1, "alipay"), WPAY(2, "wpay"), WECHAT(3, "wechat"), CMB(4, "cmb"), QQPAY(5, "qqpay");

    private final int intValue;
    private final String stringValue;

    PayChannel(int intValue, String stringValue) {
        this.intValue = intValue;
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    /** The channel with this int value, or null for an unknown one. */
    public static PayChannel mapIntValue2PayChannel(int value) {
        // Scans the constants in order. For example, 3 gives WECHAT, while 0 or 6 matches nothing
        // and returns null, so callers must check the result before using it.
        for (PayChannel channel : values()) {
            if (channel.intValue == value) {
                return channel;
            }
        }
        return null;
    }
}
