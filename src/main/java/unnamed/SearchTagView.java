/*
 * Sets a TextView up in code as one tag: one line, centred, padded and on the tag background.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.utils.LejentUtils;

/**
 * One hot-search tag: a short one-line text on a rounded background.
 */
public class SearchTagView extends TextView {

    public SearchTagView(Context context) {
        super(context);
        setSingleLine(true);
        setGravity(Gravity.CENTER);
        // 10dp horizontal and 4dp vertical padding, converted to pixels for this screen.
        int h = LejentUtils.dpToPx(10);
        int v = LejentUtils.dpToPx(4);
        setPadding(h, v, h, v);
        setBackgroundResource(R.drawable.bg_search_tag);
    }
}
