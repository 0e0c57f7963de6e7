/*
 * Holds the pay code handed to the WPay SDK and the result map the SDK returns; the other order
 * fields are read by PayInfoBase.
 */
package unnamed;

import org.json.JSONObject;

import java.util.Map;

/** A WPay (BXPay) order: the pay code to hand to the SDK, and the SDK's result map. */
public class WpayInfo extends PayInfoBase {
    private String payCode;
    /**
     * Null until setResult is called with the SDK's answer.
     */
    private Map result;

    public WpayInfo(JSONObject json, PayRequest request) {
        super(json, request);
        // "" when the reply has no pay_code.
        payCode = json.optString("pay_code");
    }

    public String getPayCode() {
        return payCode;
    }

    public Map getResult() {
        return result;
    }

    public void setResult(Map result) {
        this.result = result;
    }
}
