// Stand-in for the QQ Connect SDK's Tencent (the SDK is not served): a plain sign-in and share stand-in with
// only the members the app calls. There is no QQ here to sign in or share with, so login() and shareToQQ() cancel at once.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Tencent {
    private String accessToken;
    private String openId;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** No QQ app and no QQ sign-in service: the listener gets onCancel, as when the user backs out. */
    public int login(Activity activity, String scope, IUiListener listener) {
        if (listener != null) {
            listener.onCancel();
        }
        return -1;
    }

    /** No QQ app and no QQ share service: the listener gets onCancel, as when the user backs out. */
    public void shareToQQ(Activity activity, android.os.Bundle params, IUiListener listener) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    /** Nothing was started by shareToQQ, so no result belongs to the listener. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    /** Nothing was started, so no result belongs to this instance. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * expiresIn is dropped here, where the QQ Connect SDK keeps it to tell whether the session is
     * still valid.
     */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getOpenId() {
        return openId;
    }
}
