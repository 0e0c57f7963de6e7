/*
 * Draws one row per English word from a list it holds by reference. refreshData swaps in a new
 * list and text size and redraws; getView sets the word, its text size in sp and its explanation
 * on each row.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.entity.EnglishWordEntity;

import java.util.List;

/** Rows of English words: the word, at the given text size (sp), and its explanation. */
public class WordListAdapter extends BaseAdapter {
    protected final Context context;
    private List<EnglishWordEntity> items;
    /**
     * Protected so WordHistoryAdapter can pass the current size back in when it swaps lists.
     */
    protected int wordTextSize;

    public WordListAdapter(Context context, List<EnglishWordEntity> items, int wordTextSize) {
        this.context = context;
        this.items = items;
        this.wordTextSize = wordTextSize;
    }

    public List<EnglishWordEntity> getItems() {
        return items;
    }

    public void refreshData(List<EnglishWordEntity> items, int wordTextSize) {
        // Replaces the reference and does not copy, so later changes to the caller's list show on
        // the next redraw.
        this.items = items;
        this.wordTextSize = wordTextSize;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_english_word, parent, false);
        }
        TextView wordView = (TextView) convertView.findViewById(R.id.tv_word);
        TextView explainView = (TextView) convertView.findViewById(R.id.tv_word_explain);
        EnglishWordEntity word = items.get(position);
        // Set on every bind, since a recycled row may carry a size from before a refreshData.
        wordView.setTextSize(TypedValue.COMPLEX_UNIT_SP, wordTextSize);
        wordView.setText(word.getWord());
        explainView.setText(word.getExplain());
        return convertView;
    }
}
