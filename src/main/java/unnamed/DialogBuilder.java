/*
 * Builds a confirm dialog on one inflated layout: setters fill its title, message and buttons and
 * return the builder for chaining, and create() wraps the layout in a single AlertDialog that
 * button taps hand to their listeners. create() does not show the dialog; the caller does.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvifen.chaochao.R;

/**
 * A confirm dialog: title, message and up to two buttons. Buttons may be set before or after the
 * dialog is created and shown; a button appears once it is set.
 */
public class DialogBuilder {

    /** A button of the dialog was tapped. */
    public interface DialogButtonListener {
        void onClick(Dialog dialog);
    }

    private final Context context;
    private final View view;
    /**
     * Null until create() runs; button taps read it at tap time.
     */
    private AlertDialog dialog;

    public DialogBuilder(Context context) {
        this.context = context;
        // Inflated without a parent; the AlertDialog supplies the layout parameters once create()
        // sets it as its view.
        this.view = LayoutInflater.from(context).inflate(R.layout.dialog_builder, null);
    }

    public DialogBuilder setTitle(String title) {
        ((TextView) view.findViewById(R.id.tvDialogBuilderTitle)).setText(title);
        return this;
    }

    public DialogBuilder setMessage(String message) {
        ((TextView) view.findViewById(R.id.tvDialogBuilderMessage)).setText(message);
        return this;
    }

    public DialogBuilder setNegativeButton(String text, DialogButtonListener listener) {
        bindButton(R.id.btnDialogBuilderNegative, text, listener);
        return this;
    }

    public DialogBuilder setPositiveButton(String text, DialogButtonListener listener) {
        bindButton(R.id.btnDialogBuilderPositive, text, listener);
        return this;
    }

    private void bindButton(int id, String text, final DialogButtonListener listener) {
        Button button = (Button) view.findViewById(id);
        button.setText(text);
        // Setting a button is what makes it visible.
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before create() or with a null listener do nothing.
                if (listener != null && dialog != null) {
                    listener.onClick(dialog);
                }
            }
        });
    }

    /** The dialog showing this builder's view (the same one on each call). */
    public AlertDialog create() {
        // Made once and reused, since a View can belong to only one parent and this builder owns a
        // single layout.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(context).setView(view).create();
        }
        return dialog;
    }
}
