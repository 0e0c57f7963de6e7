/*
 * Wraps a WeChat SDK response so EventBus subscribers can receive it by type.
 */
package unnamed;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WxResponseEvent {
    private BaseResp resp;

    public WxResponseEvent(BaseResp resp) {
        this.resp = resp;
    }

    public BaseResp getResp() {
        return resp;
    }
}
