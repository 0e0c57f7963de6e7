/*
 * A title-less dialog. The constructor calls initView, which subclasses override to build their
 * content, and the dialog is its own click listener.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/** A dialog without a title whose subclass builds its view in initView and handles its clicks. */
public class BaseDialog extends Dialog implements View.OnClickListener {

    public BaseDialog(Context context) {
        super(context);
        // initView runs inside this constructor, before a subclass's own field initializers, so
        // overrides cannot rely on those fields yet.
        initView(context);
    }

    /** Subclasses call this first, then inflate and set their content view. */
    protected void initView(Context context) {
        // A window feature must be requested before content is set, which is why subclasses call
        // this first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onClick(View v) {
    }
}
