/*
 * Builds a new PopupWindow on each showAsDropDown from the current items, inflating one
 * icon-and-text row per item into a vertical layout. A row tap dismisses the window, then reports
 * the row's index and item to the listener. The listener is read at tap time, so it may be set
 * before or after showing.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvifen.chaochao.R;

import java.util.ArrayList;

/** A drop-down menu of rows with an icon and a text; a tap closes it and reports the row. */
public class ListPopupMenu {

    /**
     * A plain holder whose fields the outer class reads directly. An unset icon stays 0.
     */
    public static class MenuItem {
        private int iconRes;
        private String text;

        public void setIconRes(int iconRes) {
            this.iconRes = iconRes;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int which, MenuItem item);
    }

    private final Context context;
    /**
     * setItems keeps the caller's list without copying it. Changes to it show only on the next
     * showAsDropDown.
     */
    private ArrayList<MenuItem> items = new ArrayList<MenuItem>();
    private OnItemClickListener listener;
    private PopupWindow popupWindow;

    public ListPopupMenu(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<MenuItem> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void showAsDropDown(View anchor) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < items.size(); i++) {
            // Final copies so that each row's click listener reports its own index and item.
            final int which = i;
            final MenuItem item = items.get(i);
            View row = inflater.inflate(R.layout.item_list_popup_menu, list, false);
            ((ImageView) row.findViewById(R.id.ivListPopupMenuIcon)).setImageResource(item.iconRes);
            ((TextView) row.findViewById(R.id.tvListPopupMenuText)).setText(item.text);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is assigned below, before the window is shown, so it is set by the
                    // time a row can be tapped.
                    popupWindow.dismiss();
                    if (listener != null) {
                        listener.onItemClick(which, item);
                    }
                }
            });
            list.addView(row);
        }
        // A fixed 170dp width converted to pixels for the screen density.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170,
                context.getResources().getDisplayMetrics());
        // Focusable (true), so the back key closes the popup. Together with the background
        // drawable and setOutsideTouchable, touches outside it also dismiss it.
        popupWindow = new PopupWindow(list, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_pop_mess));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchor);
    }
}
