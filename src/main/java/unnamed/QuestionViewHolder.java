/*
 * Looks up the row's views by id once, from an inflated row, so binders can reuse the references.
 * A missing id leaves that field null, and a view of another class fails its cast here at
 * construction. addInformationButton is kept as a plain View.
 */
package unnamed;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorvifen.chaochao.R;

/** The views of the question row (item_question_detail_question). */
public class QuestionViewHolder {
    public ImageButton thumbnailButton;
    public View addInformationButton;
    public View postInfoLayout;
    public TextView postInfoText;
    public TextView metaText;

    public QuestionViewHolder(View view) {
        thumbnailButton = (ImageButton) view.findViewById(R.id.imbItemQuestionDiscusBoardQuestionThumb);
        addInformationButton = view.findViewById(R.id.btnQuestionAddInformation);
        postInfoLayout = view.findViewById(R.id.llQuestionPostInfo);
        postInfoText = (TextView) view.findViewById(R.id.tvQuestionPostInfo);
        metaText = (TextView) view.findViewById(R.id.tvQuestionMeta);
    }
}
