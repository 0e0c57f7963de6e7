/*
 * Shows a user's followed accounts and followers as two swipeable tabs, each backed by a
 * ViewFriendsFragment in a different mode. The user comes from the USER intent extra and is
 * exposed through getProfileUser. When a user is present, the title follows the selected tab, and
 * IS_FROM_NOTIFICATION opens the second tab.
 */
package com.lorvifen.homework.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.basicclass.User;
import com.lorvifen.homework.fragment.ViewFriendsFragment;
import com.lorvifen.homework.view.PagerSlidingTabStrip;

public class ViewFriendsActivity extends BackActionBarActivity {
    private ViewPager viewPager;
    PagerSlidingTabStrip tabStrip;
    private User user;

    /**
     * Returns null when the intent carries no USER extra.
     */
    public User getProfileUser() {
        return user;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_view_friends;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("好友");
        boolean isFromNotification = getIntent().getBooleanExtra("IS_FROM_NOTIFICATION", false);
        user = getIntent().getParcelableExtra("USER");
        viewPager = (ViewPager) findViewById(R.id.pagerViewFriends);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.viewFriendTab);
        viewPager.setAdapter(new FriendsPagerAdapter(getSupportFragmentManager()));
        // The listener goes on the tab strip, which is then bound to the pager. Page 0 gets the
        // following title and any other page the followers title.
        tabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (user != null) {
                    if (position == 0) {
                        setTitle(user.getUserName() + "的关注");
                    } else {
                        setTitle(user.getUserName() + "的粉丝");
                    }
                }
            }
        });
        tabStrip.setViewPager(viewPager);
        if (isFromNotification) {
            if (user != null) {
                setTitle(user.getUserName() + "的粉丝");
            }
            // Opening from a notification selects the second tab.
            viewPager.setCurrentItem(1);
        }
        if (user != null) {
            setTitle(user.getUserName() + "的关注");
        }
    }

    class FriendsPagerAdapter extends FragmentPagerAdapter {
        String titles[] = {"关注", "粉丝"};

        public FriendsPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for pages it has not created yet. getCount
            // limits positions to 0 and 1, so one of the two modes is always set.
            ViewFriendsFragment viewFriendsFragment = new ViewFriendsFragment();
            if (position == 0) {
                viewFriendsFragment.setMode(ViewFriendsFragment.Mode.LIKE);
            } else if (position == 1) {
                viewFriendsFragment.setMode(ViewFriendsFragment.Mode.FUNS);
            }
            return viewFriendsFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes titles directly, which holds for the two positions getCount allows.
            return titles[position];
        }
    }
}
