/*
 * A ProgressDialog that the back key can cancel but a touch outside cannot. create is a plain
 * factory, and setMessage narrows the parent's setter to a String.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

/** A "please wait" dialog with a message. */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    public static LoadingDialog create(Context context) {
        return new LoadingDialog(context);
    }

    public void setMessage(String message) {
        super.setMessage(message);
    }
}
