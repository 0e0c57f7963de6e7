// Stand-in for the BXPay (WPay) SDK (not served): only the members the app calls. It pays nothing:
// every order answers {"result": "fail"} unless a test has called answerPaidForTest(true) itself.
package com.bx.pay;

import android.content.Context;

import com.bx.pay.backinf.PayCallback;

import java.util.HashMap;
import java.util.Map;

public class BXPay {
    private static volatile boolean answerPaid;
    private Map devPrivate;

    public BXPay(Context context) {
    }

    /** For a test's own use only: makes the next orders answer paid or unpaid again. */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    public void setDevPrivate(Map devPrivate) {
        this.devPrivate = devPrivate;
    }

    public void pay(String payCode, PayCallback callback) {
        Map<String, Object> result = new HashMap<>();
        result.put("result", answerPaid ? "success" : "fail");
        result.put("payCode", payCode);
        if (devPrivate != null) {
            result.putAll(devPrivate);
        }
        callback.pay(result);
    }
}
