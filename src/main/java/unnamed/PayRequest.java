/*
 * Mutable bean describing one payment request. Fields stay null or 0 until set. PayInfoBase copies
 * channel, pay type, amount, total fee and product id from it.
 */
package unnamed;

import com.lorvifen.homework.payment.PayChannel;

/** What the user asked to pay: channel, amount (in fen) and the product it is for. */
public class PayRequest {
    private PayChannel channel;
    /**
     * Kept separate from amount; PayInfoBase copies each into its own field, and the server's
     * total_fee may later replace this one.
     */
    private int totalFee;
    private int amount;
    private int callbackCode;
    private int payMode;
    private int payType;
    /**
     * A string id, which PayInfoBase stores as consumeId unless the server sends its own.
     */
    private String productId;
    private int productType;
    /**
     * Free text; PayInfoSource.setDescription writes it as well as setRemark.
     */
    private String remark;

    public PayChannel getChannel() {
        return channel;
    }

    public void setChannel(PayChannel channel) {
        this.channel = channel;
    }

    public int getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(int totalFee) {
        this.totalFee = totalFee;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setCallbackCode(int callbackCode) {
        this.callbackCode = callbackCode;
    }

    public int getPayMode() {
        return payMode;
    }

    public void setPayMode(int payMode) {
        this.payMode = payMode;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
