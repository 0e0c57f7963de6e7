// Stand-in for the Baidu push SDK's PushManager (the SDK and its push service are not served):
// there is no push service to bind to, so starting push binds nothing and no bind result comes.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

    public static void startWork(Context context, int loginType, String apiKey) {
    }
}
