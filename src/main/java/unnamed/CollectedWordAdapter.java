/*
 * List adapter for collected words that reuses WordListAdapter's rows. On each bind it only adds a
 * click listener that opens the dictionary detail screen for that row's word, passed under the
 * SEARCH_WORD extra.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.lorvifen.homework.activity.EnglishDictionaryDetailActivity;
import com.lorvifen.homework.entity.EnglishWordEntity;

import java.util.List;

/** The word book's rows; a tap opens the word's explanation page. */
public class CollectedWordAdapter extends WordListAdapter {

    public CollectedWordAdapter(Context context, List<EnglishWordEntity> words) {
        super(context, words, 18);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Read on every bind and captured by the listener, so a recycled row always opens the word
        // it shows now, not the one it showed before.
        final String word = getItems().get(position).getWord();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, EnglishDictionaryDetailActivity.class);
                intent.putExtra("SEARCH_WORD", word);
                context.startActivity(intent);
            }
        });
        return view;
    }
}
