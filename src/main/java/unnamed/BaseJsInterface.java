/*
 * A web page passes the names of its success and failure functions. handleCallBack calls one of
 * them in the WebView with the result passed as a quoted string literal.
 */
package unnamed;

import android.text.TextUtils;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the JS objects the app adds to its web pages. A page passes its callbacks as a JSON array
 * of function names, ["onSuccess", "onFailure"]; the answer goes to one of them as a string.
 */
public class BaseJsInterface {
    protected WebView webView;

    public BaseJsInterface(WebView webView) {
        this.webView = webView;
    }

    /** Calls callback[0](data) on success, callback[1](data) otherwise; a missing name is skipped. */
    protected void handleCallBack(JSONArray callback, boolean success, String data) {
        // An array with fewer than two names, or a null array, gives no function name, so nothing
        // is called.
        String function = callback == null ? null : callback.optString(success ? 0 : 1, null);
        if (TextUtils.isEmpty(function) || webView == null) {
            return;
        }
        // For example, a success with data "ok" and callback ["onSuccess","onFailure"] loads
        // javascript:onSuccess("ok"). Null data is sent as "".
        webView.loadUrl("javascript:" + function + "(" + JSONObject.quote(data == null ? "" : data) + ")");
    }
}
