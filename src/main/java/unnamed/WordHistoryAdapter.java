/*
 * Shows the looked-up words through WordListAdapter and adds one extra row after them for clearing
 * the history. The extra row exists only when there is at least one word and uses its own view
 * type, so list recycling never mixes it with word rows.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.entity.EnglishWordEntity;

import java.util.List;

/** The looked-up words, with a last row that clears the history (when there are words). */
public class WordHistoryAdapter extends WordListAdapter {

    public WordHistoryAdapter(Context context, List<EnglishWordEntity> words, int wordTextSize) {
        super(context, words, wordTextSize);
    }

    public List<EnglishWordEntity> getWords() {
        return getItems();
    }

    public void setWords(List<EnglishWordEntity> words) {
        // Keeps the current word text size.
        refreshData(words, wordTextSize);
    }

    @Override
    public int getCount() {
        int size = getItems().size();
        // Example: 3 words give 4 rows with the clear row at position 3; no words give 0 rows and
        // no clear row.
        return size > 0 ? size + 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        // The clear row has no item, so callers get null for it.
        return position < getItems().size() ? getItems().get(position) : null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the clear row, so ListView passes only clear-row views back as its
        // convertView.
        return position < getItems().size() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 0) {
            // Word rows are drawn by WordListAdapter.
            return super.getView(position, convertView, parent);
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_english_word_clear, parent, false);
        }
        return convertView;
    }
}
