/*
 * The constructor builds the whole view tree with every part hidden, and each setter fills one
 * part and shows it; since the views exist up front, setters work before or after createDialog.
 * The AlertDialog is made lazily, once, around that tree, and is shared by create, createDialog
 * and button clicks. A button without a callback only dismisses; one with a callback is handed the
 * dialog, and nothing else closes it.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's plain dialog: optional image, title and message, and up to two buttons. Buttons may be
 * set before or after the dialog is created; they appear as soon as they are set.
 */
public class SimpleDialog {

    /** A button's action; override onClick or onButtonClick. */
    public static abstract class ButtonCallback {
        public void onClick(Dialog dialog) {
            onButtonClick(dialog);
        }

        public void onButtonClick(Dialog dialog) {
        }
    }

    public static abstract class OnButtonClickListener extends ButtonCallback {
    }

    private final Context context;
    private AlertDialog dialog;
    private LinearLayout root;
    private ImageView imageView;
    private TextView titleView;
    private TextView messageView;
    private Button negativeButton;
    private Button positiveButton;

    public SimpleDialog(Context context) {
        this.context = context;
        // dp() reads context, so context must be assigned before this call.
        int pad = dp(16);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        imageView = new ImageView(context);
        imageView.setVisibility(View.GONE);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setVisibility(View.GONE);
        messageView = new TextView(context);
        messageView.setVisibility(View.GONE);
        LinearLayout buttons = new LinearLayout(context);
        // Buttons sit at the end of their row; negative is added first, so it comes before
        // positive.
        buttons.setGravity(Gravity.END);
        negativeButton = new Button(context);
        negativeButton.setVisibility(View.GONE);
        positiveButton = new Button(context);
        positiveButton.setVisibility(View.GONE);
        buttons.addView(negativeButton);
        buttons.addView(positiveButton);
        // The order of adding sets the vertical order: image, title, message, buttons.
        root.addView(imageView);
        root.addView(titleView);
        root.addView(messageView);
        root.addView(buttons);
    }

    private int dp(int value) {
        // Truncates: 16dp at density 1.5 is 24 pixels, and at 1.33 it is 21.28, giving 21.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    public SimpleDialog setTitle(CharSequence title) {
        titleView.setText(title);
        // null or empty text hides the title again, so setTitle("") removes a title set earlier.
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
        return this;
    }

    public SimpleDialog setTitle(int resId) {
        return setTitle(context.getText(resId));
    }

    public SimpleDialog setMessage(CharSequence message) {
        messageView.setText(message);
        // Same rule as the title: empty text hides the message.
        messageView.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
        return this;
    }

    public SimpleDialog setMessage(int resId) {
        return setMessage(context.getText(resId));
    }

    public SimpleDialog setImageResource(int resId) {
        imageView.setImageResource(resId);
        imageView.setVisibility(View.VISIBLE);
        return this;
    }

    public SimpleDialog setBackgroundColor(int color) {
        root.setBackgroundColor(color);
        return this;
    }

    public SimpleDialog setPositiveButton(String text, ButtonCallback callback) {
        bind(positiveButton, text, callback);
        return this;
    }

    public SimpleDialog setNegativeButton(String text, ButtonCallback callback) {
        bind(negativeButton, text, callback);
        return this;
    }

    private void bind(Button button, String text, final ButtonCallback callback) {
        // Setting the same button again replaces its text and listener.
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // createDialog returns the one dialog, making it if needed; the callback
                    // decides whether it closes.
                    callback.onClick(createDialog());
                } else {
                    // Without a callback the button only closes the dialog.
                    dismiss();
                }
            }
        });
    }

    /** The dialog (made once); show it yourself. */
    public AlertDialog createDialog() {
        if (dialog == null) {
            // root is attached here; a view can have only one parent, so building a second dialog
            // around it would fail.
            dialog = new AlertDialog.Builder(context).setView(root).create();
        }
        return dialog;
    }

    public AlertDialog create() {
        return createDialog();
    }

    public void dismiss() {
        // Does nothing before the dialog exists or when it is not showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
