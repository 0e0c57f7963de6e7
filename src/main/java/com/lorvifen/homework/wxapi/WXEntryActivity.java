/*
 * Receives results that the WeChat SDK returns to this app. onCreate hands the launching intent to
 * the shared IWXAPI held by LorvifenApplication, and that API then calls onReq or onResp on this
 * activity. Login (send-auth) responses go to the statically registered AuthCallback, and every
 * other response type is posted through EventPoster. Both callbacks finish the activity, so each
 * launch handles a single delivery.
 */
package com.lorvifen.homework.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.lorvifen.homework.application.LorvifenApplication;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import unnamed.EventPoster;
import unnamed.Logger;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";

    public static interface AuthCallback {
        public void onAuthCode(String code);
    }

    /**
     * Static, so one callback is shared by the whole process and stays set until setCallback
     * replaces it; while it is null, auth codes are dropped.
     */
    public static AuthCallback callback = null;

    public static void setCallback(AuthCallback cb) {
        callback = cb;
    }

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = LorvifenApplication.wxApi;
        api.handleIntent(getIntent(), WXEntryActivity.this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Logger.debug("share", "wx on response. " + resp.getType());
        // The cast below to SendAuth.Resp is valid only because this check has already matched
        // COMMAND_SENDAUTH.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp r = (SendAuth.Resp) resp;
            String authCode = r.code;
            String state = r.state;
            if (callback != null) {
                // only accept responses carrying the state sent with the auth request
                if (state != null && state.equals("c02ca6137012e86c39effc")) {
                    callback.onAuthCode(authCode);
                }
            }
        } else {
            EventPoster.postWxResponse(resp);
        }
        // Runs for every response type, including auth responses that were dropped for a null
        // callback or a mismatched state.
        finish();
    }

}
