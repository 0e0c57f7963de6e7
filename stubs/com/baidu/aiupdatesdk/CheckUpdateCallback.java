// Stand-in for the Baidu AI update SDK's CheckUpdateCallback (the SDK is not served): gets the
// update found, or null when there is none.
package com.baidu.aiupdatesdk;

public interface CheckUpdateCallback {
    void onCheckUpdateCallback(UpdateInfo info);
}
