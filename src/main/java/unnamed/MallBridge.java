/*
 * JavaScript bridge for mall pages. The page calls the @JavascriptInterface methods on a WebView
 * background thread, so each method reposts its work to the activity's UI thread with
 * runOnUiThread before it opens dialogs or starts payment. exchange parses the chosen item and
 * opens its detail dialog; pay hands its arguments unchanged to the activity's
 * requestPaymentSimple.
 */
package unnamed;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lorvifen.homework.activity.BaseBrowserActivity;
import com.lorvifen.homework.basicclass.MallItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * window.mall of the coin mall pages: a chosen item opens its detail dialog, from which it is
 * exchanged; a page may also ask for a payment.
 */
public class MallBridge {
    /**
     * Protected so subclasses can post their own calls to the same screen.
     */
    protected final BaseBrowserActivity activity;
    protected final WebView webView;

    public MallBridge(BaseBrowserActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /** goodsJson: {"goods_id","name","price","type","image_url","description","details"}. */
    @JavascriptInterface
    public void exchange(final String goodsJson) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A goodsJson that is not a JSON object throws JSONException, which is only
                    // logged; the page gets no reply.
                    MallItem item = new MallItem(new JSONObject(goodsJson));
                    new AppDialogs.MallItemDialog(item, 1, activity).show();
                } catch (JSONException e) {
                    LogUtil.e("MallBridge", "exchange, bad goods " + goodsJson);
                }
            }
        });
    }

    /**
     * Pays through channel (PayChannel int value); callback is the page's function. value and text are
     * what the screen's requestPaymentSimple reads: the mall's amount (fen) and description, the
     * browser's pay mode and order id.
     */
    @JavascriptInterface
    public void pay(final int channel, final int value, final String text, final String callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page's callback name goes along with the payment so the activity can report
                // the result back to it.
                activity.requestPaymentSimple(channel, value, text, callback);
            }
        });
    }
}
