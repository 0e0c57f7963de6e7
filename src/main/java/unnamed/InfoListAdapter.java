/*
 * Shows each CharSequence of a list as a plain TextView built in code, with 12dp padding and 15sp
 * text. Recycled TextViews are reused, and only their text is reset. The list is kept as given,
 * not copied.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One line of text a row (the about page's contact lines).
 */
public class InfoListAdapter extends BaseAdapter {
    private final List<CharSequence> lines;
    private final Context context;

    public InfoListAdapter(List<CharSequence> lines, Context context) {
        this.lines = lines;
        this.context = context;
    }

    @Override
    public int getCount() {
        return lines.size();
    }

    @Override
    public Object getItem(int position) {
        return lines.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The adapter has one view type, so a recycled view is always a TextView it made earlier.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = new TextView(context);
            // Converts 12dp to pixels for the screen density; for example, density 2.0 gives 24
            // px.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    context.getResources().getDisplayMetrics());
            view.setPadding(pad, pad, pad, pad);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
        view.setText(lines.get(position));
        return view;
    }
}
