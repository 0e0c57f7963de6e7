// Stand-in for the Alipay SDK's PayTask (the SDK is not served): only the members the app calls.
// It pays nothing: every order answers unpaid (resultStatus 6001, cancelled) unless a test has
// called answerPaidForTest(true) itself.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile boolean answerPaid;

    public PayTask(Activity activity) {
    }

    /** For a test's own use only: makes the next orders answer paid (9000) or unpaid again. */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    /**
     * Returns at once, where the Alipay SDK's pay blocks until its payment page closes.
     */
    public String pay(String orderInfo, boolean showLoading) {
        if (answerPaid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "}";
        }
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
