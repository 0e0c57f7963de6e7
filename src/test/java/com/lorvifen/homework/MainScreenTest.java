package com.lorvifen.homework;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.BrowserNewActivity;
import com.lorvifen.homework.activity.MainActivity;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.fragment.HomeFragment;
import com.lorvifen.homework.fragment.PersonalityFragment;
import com.lorvifen.homework.fragment.QuestionSquareFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static com.lorvifen.homework.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        TestSupport.server();
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Fragment showTab(MainActivity activity, int index) {
        TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
        tabs.setCurrentTab(index);
        waitFor(() -> true);
        return activity.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
    }

    @Test
    public void theStartShowsThreeTabsAndEachShowsItsFragment() {
        MainActivity activity = start();
        assertEquals(3, ((TabHost) activity.findViewById(R.id.tabhost)).getTabWidget().getTabCount());
        Class<?>[] fragments = {HomeFragment.class, QuestionSquareFragment.class, PersonalityFragment.class};
        for (int i = 0; i < fragments.length; i++) {
            Fragment shown = showTab(activity, i);
            assertTrue(fragments[i].isInstance(shown));
            assertTrue(shown.isVisible());
        }
    }

    @Test
    public void theStartShowsTheServersCampaignWorkbookEntryAndMeItems() {
        MainActivity activity = start();
        View banner = activity.findViewById(R.id.llLatestActivityAll);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("学币商城上新：做任务赚学币，兑换好礼",
                ((TextView) activity.findViewById(R.id.tvLatestActivityTitle)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_homework_enter).getVisibility());

        // the campaign's page, from the server
        banner.performClick();
        Intent campaign = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserNewActivity.class.getName(), campaign.getComponent().getClassName());
        BrowserNewActivity browser = Robolectric.buildActivity(BrowserNewActivity.class, campaign).setup().get();
        WebView page = (WebView) browser.findViewById(R.id.wvHelp);
        String mall = com.lorvifen.homework.utils.LejentUtils.SERVER_URL + "/get_mall_index/";
        waitFor(() -> mall.equals(shadowOf(page).getLastLoadedUrl()));

        showTab(activity, 2);
        assertEquals("练习册答案使用帮助",
                ((TextView) activity.findViewById(R.id.item_1).findViewById(R.id.personality_item_left_text)).getText().toString());
        assertTrue(activity.findViewById(R.id.item_1).isShown());
    }

    @Test
    public void theSquareTabListsThePostsTheServerHolds() {
        MainActivity activity = start();
        showTab(activity, 1);
        ListView list = (ListView) activity.findViewById(R.id.lvQuestionSquare);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // newest first, with the seeded posts, and without the spam post 106
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((Post) list.getAdapter().getItem(i)).getPostId());
        }
        assertTrue(ids.toString(), ids.contains(107L) && ids.contains(105L) && !ids.contains(106L));
        java.util.List<Long> sorted = new java.util.ArrayList<>(ids);
        sorted.sort(java.util.Collections.reverseOrder());
        assertEquals(sorted, ids);
    }

    @Test
    public void theMeTabShowsTheLoginPromptThenTheUsersName() {
        MainActivity activity = start();
        showTab(activity, 2);
        assertEquals("登录/注册", ((TextView) activity.findViewById(R.id.tvPersonalityUsername)).getText().toString());

        TestSupport.logIn("13800000001", "test1234");

        activity = start();
        showTab(activity, 2);
        // the name the server holds for 13800000001 (another test may have renamed 小明)
        assertEquals(com.lorvifen.homework.utils.UserInfo.getInstance().getName(),
                ((TextView) activity.findViewById(R.id.tvPersonalityUsername)).getText().toString());
        assertTrue(com.lorvifen.homework.utils.UserInfo.getInstance().getName().startsWith("小明"));
    }
}
