/*
 * Shows a system AlertDialog with the given message and a single "确定" button.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;

/** A page's alert() as the app's own dialog: the message and one button. */
public class AlertDialogHelper {
    private final Context context;

    public AlertDialogHelper(Context context) {
        this.context = context;
    }

    public void show(String message) {
        // The null click listener means the button only closes the dialog.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton("确定", null).show();
    }
}
