/*
 * Opens the system dialer prefilled with the customer service number from the string resources,
 * and shows that number in a toast when no dialer app exists.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorvifen.chaochao.R;

/**
 * Opens the dialer with the customer service number filled in; the user places the call.
 */
public class PhoneUtils {

    public static void dial(Context context) {
        String tel = context.getString(R.string.customer_service_tel);
        // ACTION_DIAL only fills in the number, so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
        // Needed when the context is not an Activity, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            ToastUtil.showToast("客服电话：" + tel);
        }
    }
}
