/*
 * A base adapter for lists. getView hands row building to getItemView, and isEnabled hands row
 * clicks to isItemEnabled. Subclasses keep the index of the row being replied to.
 * setReplyingPosition sets it and redraws. setSpaceView sizes a filler view so the answer above it
 * can scroll to the top.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Base of the app's list adapters: rows come from getItemView, isItemEnabled says which rows can be
 * clicked, and the row being replied to is kept (setReplyIndex; -1 for none).
 */
public abstract class BaseListAdapter extends BaseAdapter {
    protected final Context context;

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    public abstract View getItemView(int position, View convertView, ViewGroup parent);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }

    public boolean isItemEnabled(int position) {
        // By default every row can be clicked.
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return isItemEnabled(position);
    }

    public abstract void setReplyIndex(int replyIndex);

    /** Sets the row being replied to (-1 for none) and redraws. */
    public void setReplyingPosition(int position) {
        setReplyIndex(position);
        // Redrawing is what makes the rows show the new reply target.
        notifyDataSetChanged();
    }

    /** 0 once there are rows to show, 1 while the list is still empty. */
    public int getLoadState() {
        return getCount() > 0 ? 0 : 1;
    }

    /**
     * The blank view under the answer: made as tall as the screen part below it, so the list can
     * scroll the answer up to the top.
     */
    public void setSpaceView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // For example, a 1920-pixel screen with the view's top at y=1500 gives a height of
            // 420. A view below the screen's bottom gets 0.
            params.height = Math.max(0, context.getResources().getDisplayMetrics().heightPixels - location[1]);
            view.setLayoutParams(params);
        }
    }
}
