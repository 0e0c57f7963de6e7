/*
 * Read-only record of a paid order. The fields are protected, and no setter or constructor here
 * sets them, so subclasses fill them in. Until they do, the getters return null or 0.
 */
package unnamed;

import com.lorvifen.homework.payment.PayChannel;

/** A paid order as the app reports it back: trade number, amounts and what the payment bought. */
public class LejentPayInfoBase {
    /**
     * Protected so that subclasses can assign these fields directly; this class only reads them.
     */
    protected String tradeNo;
    protected String indentId;
    protected int totalFee;
    protected int amount;
    protected PayChannel payChannel;
    protected int payType;
    protected String transactionId;
    protected int bankPay;
    protected int userCoins;
    protected int courseCount;
    protected String consumeId;
    protected int studentId;
    protected int supplierId;

    public String getTradeNo() {
        return tradeNo;
    }

    public String getIndentId() {
        return indentId;
    }

    public int getTotalFee() {
        return totalFee;
    }

    public int getAmount() {
        return amount;
    }

    public PayChannel getPayChannel() {
        return payChannel;
    }

    public int getPayType() {
        return payType;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public int getBankPay() {
        return bankPay;
    }

    public int getUserCoins() {
        return userCoins;
    }

    public int getCourseCount() {
        return courseCount;
    }

    public String getConsumeId() {
        return consumeId;
    }

    public int getStudentId() {
        return studentId;
    }

    public int getSupplierId() {
        return supplierId;
    }
}
