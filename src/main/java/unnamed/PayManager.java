/*
 * Singleton holding one pending WeChat order and the callback to report it to. setPayInfo and
 * setCallback must both be called before WeChat answers. handleResponse then delivers that answer
 * once.
 */
package unnamed;

import com.tencent.mm.opensdk.modelpay.PayResp;

/** Holds the WeChat order in flight and hands WeChat's answer to the screen that started it. */
public class PayManager {
    private static PayManager instance;
    private WechatPayInfo payInfo;
    private Callback callback;

    public interface Callback {
        void onWechatPayResult(WechatPayInfo payInfo);

        void onLejentPay(LejentPayInfoBase infoBase);
    }

    public static synchronized PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }
        return instance;
    }

    public void setPayInfo(WechatPayInfo payInfo) {
        this.payInfo = payInfo;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** WeChat's answer to the order in flight; the order and callback are used once. */
    public void handleResponse(PayResp resp) {
        WechatPayInfo info = payInfo;
        Callback cb = callback;
        // Both are cleared before the callback runs, so a second answer, or an answer with no
        // pending order, is dropped. Anything the callback sets for a new order is not wiped
        // afterwards.
        payInfo = null;
        callback = null;
        if (info != null && cb != null) {
            info.setErrCode(resp.errCode);
            cb.onWechatPayResult(info);
        }
    }
}
