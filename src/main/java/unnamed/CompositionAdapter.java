/*
 * Shows each item of a caller-owned list in one reused row layout, choosing the text by the item's
 * class. The list is kept by reference, so the caller changes it and calls notifyDataSetChanged to
 * refresh the rows.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvifen.chaochao.R;

import java.util.List;

/**
 * Rows of a composition list: the title and the abstract (for a proverb, the English line and
 * its Chinese meaning). The list is the caller's own and is read on every refresh.
 */
public class CompositionAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Any PaperItem list fits here, including lists of Composition or CompositionItem.
     */
    private final List<? extends PaperItem> compositions;

    public CompositionAdapter(Context context, List<? extends PaperItem> compositions) {
        this.context = context;
        this.compositions = compositions;
    }

    @Override
    public int getCount() {
        // Read from the list on each call, so the row count follows the caller's changes.
        return compositions.size();
    }

    @Override
    public Object getItem(int position) {
        return compositions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when there is no view to recycle; the two text views are looked up on
            // every bind.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_composition, parent, false);
        }
        TextView titleView = (TextView) convertView.findViewById(R.id.tv_composition_title);
        TextView summaryView = (TextView) convertView.findViewById(R.id.tv_composition_summary);
        PaperItem composition = compositions.get(position);
        // A Proverb shows its English and Chinese fields; any other item shows its title and
        // summary.
        if (composition instanceof Proverb) {
            titleView.setText(((Proverb) composition).english);
            summaryView.setText(((Proverb) composition).chinese);
        } else {
            titleView.setText(composition.title);
            summaryView.setText(composition.summary);
        }
        return convertView;
    }
}
