/*
 * Receives WeChat pay results. onCreate and onNewIntent pass their intent to the application's
 * shared IWXAPI, which calls back onResp. A pay response is always forwarded to PayManager first;
 * if its errCode is not ERR_OK, or if the response is of any other type, reportPayFailure runs.
 * The failure report uses the static orderId, which must hold the current order when the result
 * arrives.
 */
package com.lorvifen.homework.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.utils.LejentUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import de.greenrobot.event.EventBus;

import unnamed.FormRequest;
import unnamed.Logger;
import unnamed.NetworkManager;
import unnamed.PayFailedEvent;
import unnamed.PayManager;
import unnamed.ToastUtil;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";
    private IWXAPI api;

    /**
     * Read only when a response arrives; if it is null or empty, the failure report skips both the
     * server request and the event.
     */
    public static String orderId;

    /**
     * The toast always shows, but the request and PayFailedEvent are sent only for a non-empty
     * orderId. For example, orderId "42" gives BASE_URL + "/pay_interface/consume_records/42/".
     */
    private void reportPayFailure(String orderId){
        ToastUtil.show("支付失败");
        if (!TextUtils.isEmpty(orderId)) {
            String url = LejentUtils.BASE_URL + "/pay_interface/consume_records/" + orderId + "/";
            FormRequest request = new FormRequest.Builder()
                    .setUrl(url)
                    .setRetryCount(3)
                    .addCommonParams()
                    .build();
            NetworkManager.getInstance().addToRequestQueue(request);
            EventBus.getDefault().post(new PayFailedEvent());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = LorvifenApplication.wxApi;

        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Calling setIntent makes later getIntent() calls return this newest intent when the
        // running activity is reused instead of recreated.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Logger.debug(TAG, "onPayFinish, errCode = " + resp.errCode + ", errStr = " + resp.errStr);

        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // PayManager receives every pay response, successful or not, before any failure is
            // reported here.
            PayManager.getInstance().handleResponse((PayResp)resp);
            if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
                reportPayFailure(orderId);
            }

        } else {
            reportPayFailure(orderId);
        }

        // Closes the activity after every response, whatever its type or result.
        finish();
    }
}
