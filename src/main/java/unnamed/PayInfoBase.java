/*
 * Every channel's order info shares these fields.
 */
package unnamed;

import org.json.JSONObject;

/** An order the server created for a pay request: the common fields of every channel's reply. */
public class PayInfoBase extends LejentPayInfoBase {
    protected String outTradeNo;
    protected String activityUrl;

    /**
     * Fields come from the request first and then from the server's JSON, so JSON values win
     * wherever both set a field; either argument may be null.
     */
    public PayInfoBase(JSONObject json, PayRequest request) {
        if (request != null) {
            payChannel = request.getChannel();
            payType = request.getPayType();
            amount = request.getAmount();
            totalFee = request.getTotalFee();
            consumeId = request.getProductId();
        }
        if (json != null) {
            // A null fallback keeps an absent key as null rather than "".
            indentId = json.optString("indent_id", null);
            // out_trade_no is preferred. trade_no is read only when it is absent, and the field is
            // null when both are missing.
            tradeNo = json.optString("out_trade_no", json.optString("trade_no", null));
            // The server's total_fee replaces the request's. When it is absent, the request's
            // value stays, or 0 when there was no request.
            totalFee = json.optInt("total_fee", totalFee);
            transactionId = json.optString("transaction_id", null);
            bankPay = json.optInt("bank_pay");
            userCoins = json.optInt("user_coins");
            courseCount = json.optInt("course_count");
            studentId = json.optInt("student_id");
            supplierId = json.optInt("supplier_id");
            // The has check keeps the request's product id when the reply has no consume_id.
            if (json.has("consume_id")) {
                consumeId = json.optString("consume_id");
            }
        }
    }
}
