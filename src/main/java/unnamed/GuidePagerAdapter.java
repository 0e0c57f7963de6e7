/*
 * Gives a ViewPager one centered TextView for each fixed photo tip, making a new view each time a
 * page is instantiated and removing it when destroyed.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The pages of the photo guide shown over a found answer: how to take a photo that is searched well. */
public class GuidePagerAdapter extends PagerAdapter {
    private static final String[] TIPS = {
            "拍照时让题目充满画面，一次只拍一道题",
            "光线要充足，避免阴影和反光",
            "手机与纸面平行，对准后再按快门",
    };

    private final Context context;
    /**
     * Stored on each page as its tag; pages already made keep the id they were made with.
     */
    private long questionId;

    public GuidePagerAdapter(Context context) {
        this.context = context;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }

    @Override
    public int getCount() {
        return TIPS.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView page = new TextView(context);
        page.setGravity(Gravity.CENTER);
        page.setText(TIPS[position]);
        // The id is boxed to a Long in the tag.
        page.setTag(questionId);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
