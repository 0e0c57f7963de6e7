/*
 * Shows a fixed list of ready views as ViewPager pages; the views themselves serve as the page
 * keys.
 */
package unnamed;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/** Pages of a guide made of ready views, one view a page. */
public class GuidePagerAdapter2 extends PagerAdapter {
    private final List<View> pages;

    public GuidePagerAdapter2(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view must leave the container here, because a View can have only one parent and the
        // same view is added again when its page comes back.
        container.removeView((View) object);
    }
}
