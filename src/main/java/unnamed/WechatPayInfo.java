/*
 * Holds the WeChat Pay fields read from the order reply and the error code set when WeChat
 * answers; the rest of the order is read by PayInfoBase.
 */
package unnamed;

import org.json.JSONObject;

/** A WeChat Pay order (prepay id, nonce, time stamp, sign) and the error code WeChat answered. */
public class WechatPayInfo extends PayInfoBase {
    private String prepayId;
    private String nonce;
    private String timeStamp;
    private String sign;
    /**
     * Stays -1 until setErrCode is called, which tells "no answer yet" apart from any answered
     * code.
     */
    private int errCode = -1;

    public WechatPayInfo(JSONObject json, PayRequest request) {
        super(json, request);
        // optString gives "" for a missing field, so these fields are never null.
        prepayId = json.optString("prepay_id");
        nonce = json.optString("nonce_str");
        timeStamp = json.optString("timestamp");
        sign = json.optString("sign");
    }

    public String getPrepayId() {
        return prepayId;
    }

    public String getNonce() {
        return nonce;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getSign() {
        return sign;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        // Set from WeChat's answer after payment.
        this.errCode = errCode;
    }
}
