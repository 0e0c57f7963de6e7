/*
 * Shows a user's posts as pages of ViewPostsOfACertainUserFragment and passes "answer got"
 * broadcasts to listeners those pages bind. onCreate reads the USER, FROM and OFFICIAL_POST extras
 * and picks one of two setups: a single page with the tab strip hidden when FROM is "teacher_info"
 * or the official flag is set, otherwise two tabbed pages whose selection retitles the screen.
 * Both setups create the listener list and register AnswerGotReceiver, and onDestroy unregisters
 * it. A listener bound through bindCallback after onCreate is called, in bind order, for each
 * broadcast post whose solve status is 1.
 */
package com.lorvifen.homework.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.basicclass.User;
import com.lorvifen.homework.fragment.ViewPostsOfACertainUserFragment;
import com.lorvifen.homework.fragment.ViewPostsOfACertainUserFragment.PostSolvedListener;
import com.lorvifen.homework.view.PagerSlidingTabStrip;

import java.util.ArrayList;

import unnamed.Logger;

public class ViewPostsOfACertainUserActivity extends BackActionBarActivity {
    /**
     * Action the receiver filters on; a broadcast with this action and a "POST" parcelable extra
     * reaches dispatchPostStatusChange.
     */
    private static final String ACTION_ANSWER_GOT = "com.lorvifen.homework.ANSWER_GOT";
    PagerSlidingTabStrip tabStrip;
    private String source = "";
    private boolean isOfficial = false;
    private User user;
    private ViewPager pager;
    /**
     * Created in onCreate in both branches and null before that, so bindCallback must not run
     * before onCreate.
     */
    private ArrayList<PostSolvedListener> postStatusListeners;
    private AnswerGotReceiver answerReceiver;
    private int officialId;

    public User getProfileUser() {
        return user;
    }

    /**
     * Listeners are never removed; binding the same listener twice makes it run twice for each
     * solved post.
     */
    public void bindCallback(PostSolvedListener postStatusListener) {
        postStatusListeners.add(postStatusListener);
    }

    /**
     * Runs every listener in turn inside the receiver's onReceive, so a listener that throws stops
     * the ones after it.
     */
    private void dispatchPostStatusChange(Post post) {
        if (postStatusListeners == null) {
            throw new IllegalStateException("onPostStatusChangeListeners should be initiallized.");
        }

        for (PostSolvedListener listener : postStatusListeners) {
            listener.onPostSolved(post);
        }
    }

    /**
     * A new receiver replaces the field on each call, and onDestroy can unregister only the one
     * stored last; each onCreate branch calls this once.
     */
    private void registerAnswerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_ANSWER_GOT);

        answerReceiver = new AnswerGotReceiver();
        registerReceiver(answerReceiver, intentFilter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_view_posts_of_a_certain_user;
    }

    /**
     * Set only in official mode; otherwise stays 0.
     */
    public int getOfficialId() {
        return officialId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("TA的动态");

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.viewPostTab);

        // A missing "FROM" extra leaves source null, which TextUtils.equals treats as unequal to
        // "teacher_info"; a missing OFFICIAL_POST reads as false, giving the tabbed setup.
        user = getIntent().getParcelableExtra("USER");
        source = getIntent().getStringExtra("FROM");
        isOfficial = getIntent().getBooleanExtra("OFFICIAL_POST",false);

        //from teacher_info
        if (TextUtils.equals(source, "teacher_info") || isOfficial) {
            if (isOfficial) {
                officialId = 1184404;
                setTitle("官方公告");
            }
            tabStrip.setVisibility(View.GONE);
            postStatusListeners = new ArrayList<PostSolvedListener>();
            pager = (ViewPager) findViewById(R.id.pagerViewPostsOfACertainUser);
            PostsPagerAdapter adapter = new PostsPagerAdapter(getSupportFragmentManager());
            // setSource must run before setAdapter so that getCount sees the source when the pager
            // first asks for the page count; official mode needs no source because the adapter
            // reads isOfficial directly.
            adapter.setSource(source);
            pager.setAdapter(adapter);
            pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                }
            });
            setTitle("答疑统计");
            registerAnswerReceiver();
        } else {
            postStatusListeners = new ArrayList<PostSolvedListener>();
            pager = (ViewPager) findViewById(R.id.pagerViewPostsOfACertainUser);
            pager.setAdapter(new PostsPagerAdapter(getSupportFragmentManager()));
            // The strip is attached to the pager first, and the page listener is then given to the
            // strip.
            tabStrip.setViewPager(pager);
            tabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                @Override
                public void onPageSelected(int index) {
                    if (user != null) {
                        // Index 0 is the asked page and 1 the answered page, matching getItem's
                        // order.
                        if (index == 0) {
                            setTitle(user.getUserName() + "问的题");

                        } else {
                            setTitle(user.getUserName() + "回答的题");
                        }
                    }
                }
            });
            registerAnswerReceiver();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the field after unregistering means a second onDestroy call skips
        // unregisterReceiver.
        if (answerReceiver != null) {
            unregisterReceiver(answerReceiver);
            answerReceiver = null;
        }

    }

    @Override
    public String getPageName() {
        // Official mode adds a suffix, e.g. "ViewPostsOfACertainUserActivity_OFFICIAL".
        return isOfficial ? getClass().getSimpleName() + "_OFFICIAL" : getClass().getSimpleName();
    }

    class AnswerGotReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_ANSWER_GOT)) {
                Post post = intent.getParcelableExtra("POST");
                if (post != null) {
                    Logger.d("ViewPostsOfACertainUser", "postId is " + post.getPostId());
                    // Any post that is not null is logged, but only solve status 1 reaches the
                    // listeners.
                    if (post.getPostStatus().getSolveStatus() == 1) {
                        dispatchPostStatusChange(post);
                    }
                }
            }
        }
    }

    /**
     * The adapter supplies views of 2 fragments.
     * One shows the posts the user asks , another show the posts the user answers .
     */
    class PostsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Stays "" in the tabbed setup, which never calls setSource, so getCount and getItem use
         * the two-page case there.
         */
        private String fromSource = "";
        /**
         * Indexed by pager position; getTitle throws for a position outside 0..1.
         */
        String[] titles = new String[]{"TA求助的题", "TA答的题"};

        public PostsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public String getTitle(int position) {
            return titles[position];
        }

        public void setSource(String source) {
            this.fromSource = source;
        }

        @Override
        public int getCount() {
            // Same test as onCreate's single-page branch, e.g. FROM "teacher_info" gives 1 page
            // and no FROM with the flag false gives 2.
            return TextUtils.equals(fromSource, "teacher_info") || isOfficial ? 1 : 2;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position.
            // The checks run in order: "teacher_info" wins even when the official flag is set, the
            // official case sets only the status flag, and the tabbed case picks the mode by
            // position.
            ViewPostsOfACertainUserFragment fragment = new ViewPostsOfACertainUserFragment();
            if (TextUtils.equals(fromSource, "teacher_info")) {
                fragment.setMode(ViewPostsOfACertainUserFragment.Mode.ANSWERED);
            } else if (isOfficial) {
                fragment.setShowStatus(true);
            }
            else {
                if (position == 0) {
                    fragment.setMode(ViewPostsOfACertainUserFragment.Mode.ASKED);
                } else if (position == 1) {
                    fragment.setMode(ViewPostsOfACertainUserFragment.Mode.ANSWERED);
                }
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTitle(position);
        }
    }

}
