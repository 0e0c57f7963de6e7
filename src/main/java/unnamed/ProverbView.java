/*
 * Builds the card in code as a horizontal row: a weighted text column beside a fixed 32 dp star.
 * The setters push text and the collected state into the child views. getProverbHeight measures
 * the card off screen, so a caller can size a container before the card is laid out.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.utils.LejentUtils;

/**
 * One proverb card: the English line, its Chinese meaning and a star to collect it.
 */
public class ProverbView extends LinearLayout {
    private final TextView englishView;
    private final TextView chineseView;
    private final ImageView starView;

    public ProverbView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = LejentUtils.dpToPx(12);
        setPadding(padding, padding, padding, padding);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        englishView = new TextView(context);
        chineseView = new TextView(context);
        texts.addView(englishView);
        texts.addView(chineseView);
        // A width of 0 with weight 1 makes the text column take whatever the star leaves, so long
        // lines wrap instead of pushing the star off the row.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        starView = new ImageView(context);
        starView.setImageResource(R.drawable.selector_collect);
        addView(starView, new LayoutParams(LejentUtils.dpToPx(32), LejentUtils.dpToPx(32)));
    }

    public void setEnglish(String english) {
        englishView.setText(english);
    }

    public void setChinese(String chinese) {
        chineseView.setText(chinese);
    }

    public void setCollectState(boolean collected) {
        // The drawable and the selected state are set from the same flag, so a state-based
        // drawable always shows the matching state.
        starView.setImageResource(collected ? R.drawable.selector_decollect : R.drawable.selector_collect);
        starView.setSelected(collected);
    }

    public void setStarOnClickListener(View.OnClickListener listener) {
        starView.setOnClickListener(listener);
    }

    /** The card's height at the full screen width. */
    public int getProverbHeight() {
        // The width is exact and the height unbounded, so the measured height is what the card
        // needs to show all of its wrapped text at that width.
        measure(MeasureSpec.makeMeasureSpec(LejentUtils.getScreenWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return getMeasuredHeight();
    }
}
