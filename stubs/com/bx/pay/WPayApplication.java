// Stand-in for the BXPay (WPay) SDK's set-up calls (the SDK is not served); there is nothing to set up.
package com.bx.pay;

import android.content.Context;

public class WPayApplication {
    public static void dch() {
    }

    public static void initEnv(Context context) {
    }
}
