// Stand-in for the BXPay (WPay) SDK's result callback (the SDK is not served).
package com.bx.pay.backinf;

import java.util.Map;

public interface PayCallback {
    void pay(Map result);
}
