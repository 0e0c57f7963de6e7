package unnamed;

import android.view.View;

/** What the question row asks of the list that holds it. */
public interface QuestionViewCallback {
    /** Makes a view of the row visible. */
    void showView(View view);
}
