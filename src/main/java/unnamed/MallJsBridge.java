/*
 * Adds payOrder to the mall bridge for pages shown in the general browser. Like pay(), it hops to
 * the UI thread. It hands the activity's requestPaymentFull the whole order (product type,
 * channel, pay mode, order id and remark) rather than a single value and text.
 */
package unnamed;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lorvifen.homework.activity.BaseBrowserActivity;

/** window.mall of the pages the general browser shows: the mall calls, and paying for an order. */
public class MallJsBridge extends MallBridge {

    public MallJsBridge(BaseBrowserActivity activity, WebView webView) {
        super(activity, webView);
    }

    /** Pays the order orderId of productType through channel; callback is the page's function. */
    @JavascriptInterface
    public void payOrder(final int productType, final int channel, final int payMode, final String orderId,
                         final String remark, final String callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Arguments pass through unchanged; any checks on them happen in the activity.
                activity.requestPaymentFull(productType, channel, payMode, orderId, remark, callback);
            }
        });
    }
}
