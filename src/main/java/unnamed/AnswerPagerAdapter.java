/*
 * Backs a pager with one detail page per answer image URL. FragmentStatePagerAdapter builds each
 * page on demand from its position and may drop pages that are off screen.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lorvifen.homework.fragment.HomeworkAnswerDetailFragment;

import java.util.List;

/** One HomeworkAnswerDetailFragment page per answer image URL of a workbook (the context is not needed). */
public class AnswerPagerAdapter extends FragmentStatePagerAdapter {

    private final List<String> answers;

    public AnswerPagerAdapter(FragmentManager fm, Context context, List<String> answers) {
        super(fm);
        this.answers = answers;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call makes a new fragment for the URL at this position; the adapter keeps no
        // fragments of its own.
        return HomeworkAnswerDetailFragment.newInstance(answers.get(position));
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the pager shows no pages instead of failing.
        return answers == null ? 0 : answers.size();
    }
}
