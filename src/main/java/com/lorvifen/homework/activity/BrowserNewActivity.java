/*
 * Adds payment to the browser page and gives it a separate page stack. A payment request from the
 * page maps the channel through PayChannel, builds a PayRequest and stores the page callback name
 * in payCallbackName before calling startPayment, so the base onLejentPay can report back. Every
 * stack method is overridden to use browserStack, so the finish helpers only see pages of this
 * class. Two script bridges, "homework" and "mall", are registered on the controller.
 */
package com.lorvifen.homework.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;

import com.lorvifen.homework.payment.PayChannel;

import java.util.Stack;

import unnamed.JsBridge;
import unnamed.MallJsBridge;
import unnamed.PayCallback;
import unnamed.PayRequest;

@SuppressLint("ShowToast")
public class BrowserNewActivity extends BaseBrowserActivity {
    /**
     * Instances of this class only touch this stack, never the base activityStack.
     */
    public static Stack<BrowserNewActivity> browserStack;

    /**
     * The base constructor runs first, so both stacks exist after construction.
     */
    public BrowserNewActivity() {
        if (browserStack == null)
            browserStack = new Stack<>();
    }

    /**
     * @param channel     支付渠道
     * @param productType 商品类型
     * @param payMode     支付方式
     * @param amount      金额
     * @param title       备注
     * @param payType     订单类型
     */
    private PayRequest buildPayOrderFull(PayChannel channel, int productType, int payMode, int amount, String title, int payType) {
        PayRequest payRequest = new PayRequest();
        payRequest.setChannel(channel);
        payRequest.setPayMode(payMode);
        payRequest.setProductType(productType);
        payRequest.setAmount(amount);
        payRequest.setRemark(title);
        payRequest.setPayType(payType);
        return payRequest;
    }

    /**
     * @param channel     支付渠道
     * @param productType 商品类型
     * @param payMode     支付方式
     * @param orderId     订单编号
     * @param title       备注
     */
    private PayRequest buildPayOrderSimple(PayChannel channel, int productType, int payMode, String orderId, String title) {
        // Unlike buildPayOrderFull, this sets the order id as the product id and sets no pay type.
        PayRequest payRequest = new PayRequest();
        payRequest.setChannel(channel);
        payRequest.setPayMode(payMode);
        payRequest.setProductType(productType);
        payRequest.setProductId(orderId);
        payRequest.setRemark(title);
        return payRequest;
    }

    /**
     * The product type is fixed at 2, and the consume id becomes the product id.
     */
    private PayRequest buildPayOrderBasic(PayChannel channel, int payMode, String consumeId) {
        PayRequest payRequest = new PayRequest();
        payRequest.setChannel(channel);
        payRequest.setPayMode(payMode);
        payRequest.setProductType(2);
        payRequest.setProductId(consumeId);
        return payRequest;
    }

    @Override
    public void requestPaymentFull(int productType, int payChannel, int payMode,
                                   String orderId, String remark, String callback) {
        // The order id is used as the product id. payCallbackName is set before startPayment so
        // that the result can reach the page function.
        PayRequest payOrder = buildPayOrderSimple(PayChannel.mapIntValue2PayChannel(payChannel)
                , productType, payMode, orderId, remark);
        payOrder.setCallbackCode(-1);
        payCallbackName = callback;
        startPayment(payOrder);
    }

    @Override
    public void requestPaymentSimple(int channel, int payMode, String orderId,
                                     String callback) {
        // The second argument is used as the pay mode and the third as the consume id.
        PayRequest payOrder = buildPayOrderBasic(PayChannel.mapIntValue2PayChannel(channel), payMode, orderId);
        payOrder.setCallbackCode(-1);
        payCallbackName = callback;
        startPayment(payOrder);
    }

    @Override
    public BaseBrowserActivity getActivityAt(int index) {
        return (index < getStackSize()) ? browserStack.get(index)
                : null;
    }

    @Override
    public void pushToStack() {
        browserStack.push(this);
    }

    @Override
    public void onPayResult(int channel, int payMode, int requestCode,
                            int resultCode, String message, int payCode, String callback) {

    }

    @Override
    public void onPayResultDetailed(int channel, int payMode, int requestCode,
                                    int resultCode, String message, int payCode, String callback,
                                    String outTradeNo) {
    }

    @Override
    public void removeFromStack(Activity a) {
        browserStack.remove(a);
    }

    @Override
    public Activity popFromStack() {
        return browserStack.pop();
    }

    @Override
    public void onShareEvent(String shareTitle, String shareUrl) {
    }

    @Override
    public void cancelConsumeRecord(String orderId) {
    }

    @Override
    public int getStackSize() {
        return browserStack.size();
    }

    @Override
    public BaseBrowserActivity getStackRoot() {
        return browserStack.get(0);
    }

    /**
     * Called by the base onCreate before the page loads, so both bridge objects are available to
     * the first page.
     */
    @Override
    public void addJsInterfaces() {
        webViewController.addJsInterface(new JsBridge(this, webView), "homework");

        /**
         * 商城html支付接口
         */
        webViewController.addJsInterface(new MallJsBridge(this, webView), "mall");

    }

    /**
     * Calls payResultCallbackName with 0 for success and 1 for failure. For example, a callback
     * named onPaid receives javascript:onPaid(0). Nothing is sent when no name is set or the
     * WebView is null.
     */
    class PayCallback2 implements PayCallback {
        @Override
        public void onSuccess() {
            if (TextUtils.isEmpty(payResultCallbackName) || webView == null) return;
            webView.loadUrl("javascript:" + payResultCallbackName + "(" + 0 + ")");
        }

        @Override
        public void onFailure() {
            if (TextUtils.isEmpty(payResultCallbackName) || webView == null) return;
            webView.loadUrl("javascript:" + payResultCallbackName + "(" + 1 + ")");
        }

    }
}
