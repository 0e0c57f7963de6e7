// Stand-in for the Baidu AI update SDK's AIUpdateSDK (the SDK is not served): only updateCheck. No
// update is offered here, so the callback gets null, as the SDK reports when there is none.
package com.baidu.aiupdatesdk;

import android.content.Context;

public class AIUpdateSDK {
    public static void updateCheck(Context context, CheckUpdateCallback callback) {
        if (callback != null) {
            callback.onCheckUpdateCallback(null);
        }
    }
}
