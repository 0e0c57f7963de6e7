// Stand-in for the QQ Connect SDK's IUiListener (the SDK is not served): the three callbacks the app implements.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
