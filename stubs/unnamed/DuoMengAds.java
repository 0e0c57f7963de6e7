// Stand-in for the DuoMeng offer-wall SDK, an ad service (the SDK is not served): a plain stand-in that reports
// the wall unsupported and sets nothing up.
package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * The DuoMeng offer wall that signed-in users could earn coins with. Its SDK is not part of this
 * build, so the wall is reported as unsupported (web pages then hide it) and nothing is set up.
 */
public class DuoMengAds {

    public static boolean isSupported() {
        return false;
    }

    public static void init(Context context) {
    }

    public static void initAds(Context context) {
        init(context);
    }

    public static void showAd(Activity activity) {
        ToastUtil.showShortToast("当前版本不支持该功能");
    }
}
