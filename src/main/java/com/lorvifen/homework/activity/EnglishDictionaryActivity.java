/*
 * Shows the dictionary home screen: a scrollable page with the search-history list under a tall
 * header that holds the search bar. onCreate binds the views, reads history from the local
 * database into the adapter, and then wires the listeners. onResume reads the history again each
 * time and switches between the list and the empty tip. Scroll positions go to onScrolled, which
 * shrinks the header, moves the search bar up through SearchBarMarginController, and fades the
 * title, back and right-hand views. Tapping the search bar or a history row opens the search
 * screen, and the last row clears the history.
 */
package com.lorvifen.homework.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.entity.EnglishWordEntity;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.view.CustomListView;
import com.lorvifen.homework.view.CustomScrollView;
import com.lorvifen.homework.view.SearchBar;

import java.util.List;

import unnamed.DictionaryDbHelper;
import unnamed.WordHistoryAdapter;

public class EnglishDictionaryActivity extends BackActionBarActivity {

    private static final String TAG = EnglishDictionaryActivity.class.getSimpleName();

    private DictionaryDbHelper dbHelper;

    /**
     * History entries read from dbHelper in initData and read again on every onResume; the adapter
     * only receives the new list through setWords when it is non-empty.
     */
    private List<EnglishWordEntity> words;

    private WordHistoryAdapter wordAdapter;

    private LinearLayout normalLayout;

    private CustomScrollView scrollView;

    private FrameLayout actionBarLayout;

    private TextView emptyView;

    private SearchBar searchBar;

    private ImageView backButton;

    private TextView rightText, titleText;

    private CustomListView historyListView;

    /**
     * Keeps one LayoutParams object for the search bar so its top margin can be changed in place.
     * The cast in the constructor throws ClassCastException unless the bar's params are
     * FrameLayout ones.
     */
    class SearchBarMarginController {

        private SearchBar searchBar;

        private FrameLayout.LayoutParams layoutParams;

        public SearchBarMarginController(SearchBar searchBar) {
            this.searchBar = searchBar;
            layoutParams = (FrameLayout.LayoutParams) searchBar.getLayoutParams();
            // A bar with no params yet gets a fresh match-parent/wrap-content set. That set only
            // reaches the view on the first setTopMargin call that changes the margin.
            if (layoutParams == null) {
                layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        public void setTopMargin(int topMargin) {
            // Scroll events arrive many times at the same position, so an unchanged margin skips
            // setLayoutParams and the layout pass it would request.
            if (topMargin != layoutParams.topMargin) {
                layoutParams.topMargin = topMargin;
                searchBar.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Halved scroll distance over which the header collapses. The expanded values (58 and 108)
     * minus 48 equal the collapsed values (10 and 60) in dp, so the linear branch meets the pinned
     * branch at the threshold.
     */
    private static final int scrollThreshold = LejentUtils.dpToPx(48);

    private SearchBarMarginController marginController;

    /**
     * 对滚动事件作出响应
     * 利用 {@code marginController} 动态调整 {@code searchBar} 的 {@code marginTop}
     * 调整 TitleBar 的显示
     *
     * @param oldTop 之前的 {@code scrollY}
     * @param top    当前的 {@code scrollY}
     */
    private void onScrolled(int oldTop, int top) {
        // An unchanged position leaves the header and fade as they are.
        if (oldTop == top) {
            return;
        }

        // The header follows at half the scroll speed. For example, if dpToPx(48) is 96,
        // dpToPx(58) is 116 and dpToPx(108) is 216, a top of 100 gives scrollY 50, which is in
        // range. The margin becomes 66 and the header 166.
        int scrollY = top / 2;
        if (scrollY <= scrollThreshold && scrollY >= 0) {

            marginController.setTopMargin(LejentUtils.dpToPx(58) - scrollY);
            actionBarLayout.getLayoutParams().height = LejentUtils.dpToPx(108) - scrollY;
            actionBarLayout.requestLayout();

        } else if (scrollY < 0) {
            // A negative scrollY (scrolling above the top) pins the header fully expanded instead
            // of letting it grow past 108 dp.
            marginController.setTopMargin(LejentUtils.dpToPx(58));
            actionBarLayout.getLayoutParams().height = LejentUtils.dpToPx(108);
            actionBarLayout.requestLayout();

        } else {
            // Past the threshold the header stays fully collapsed, however far the page scrolls.
            marginController.setTopMargin(LejentUtils.dpToPx(10));
            actionBarLayout.getLayoutParams().height = LejentUtils.dpToPx(60);
            actionBarLayout.requestLayout();
        }

        // 改变actionBarLayout#ivBackBtn以及tvTitle的透明度
        float alpha = scrollY / (float) (scrollThreshold);
        // alpha is 0 at the top and 1 at the threshold. With scrollY half the threshold it is 0.5,
        // so the three views are drawn at half opacity.
        if (alpha <= 1.0f && alpha >= 0.0f) {
            // setAlpha exists only from API 11, so older devices get only the visibility switch,
            // with no gradual fade.
            if (Build.VERSION.SDK_INT >= 11) {
                titleText.setAlpha(1.0f - alpha);
            }
            titleText.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= 11) {
                backButton.setAlpha(1.0f - alpha);
            }
            backButton.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= 11) {
                rightText.setAlpha(1.0f - alpha);
            }
            rightText.setVisibility(View.VISIBLE);
        } else if (alpha < 0) {
            if (Build.VERSION.SDK_INT >= 11) {
                titleText.setAlpha(1.0f);
            }
            titleText.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= 11) {
                backButton.setAlpha(1.0f);
            }
            backButton.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= 11) {
                rightText.setAlpha(1.0f);
            }
            rightText.setVisibility(View.VISIBLE);
        } else {
            // Fully collapsed: besides being transparent, the views are made GONE, so the back
            // button and right text stop taking taps until the header opens again.
            if (Build.VERSION.SDK_INT >= 11) {
                titleText.setAlpha(0.0f);
            }
            titleText.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= 11) {
                backButton.setAlpha(0.0f);
            }
            backButton.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= 11) {
                rightText.setAlpha(0.0f);
            }
            rightText.setVisibility(View.GONE);
        }
    }

    private void openSearch(EnglishWordEntity word) {
        Intent intent = new Intent(EnglishDictionaryActivity.this, EnglishDictionarySearchActivity.class);
        intent.putExtra("SEARCH_WORD", word);
        // With FLAG_ACTIVITY_CLEAR_TOP, a search activity already in the task is brought forward,
        // with the activities above it cleared, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_english_dictionary_main;
    }

    /**
     * 初始化 {@link ActionBar}, 同时设定 {@link ActionBar} 背景的高度, {@link SearchBar} 的 hint text.
     */
    private void initContentView() {
        normalLayout = (LinearLayout) findViewById(R.id.layout_normal);
        actionBarLayout = (FrameLayout) findViewById(R.id.layout_action_bar);
        scrollView = (CustomScrollView) findViewById(R.id.scroll_view_normal);
        historyListView = (CustomListView) findViewById(R.id.list_view_searched_history);
        backButton = (ImageView) findViewById(R.id.ivBackBtn);
        titleText = (TextView) findViewById(R.id.tvTitleC);
        rightText = (TextView) findViewById(R.id.tvRightTextC);
        searchBar = (SearchBar) findViewById(R.id.search_bar);
        emptyView = (TextView) findViewById(R.id.empty_view);


        // setup place holder
        View placeHolder = findViewById(R.id.place_holder);
        int placeHolderHeight;
        // On KitKat and later the placeholder also covers the status bar height. The list then
        // starts below both the status bar and the 108 dp expanded header.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            placeHolderHeight = getStatusBarHeight() + LejentUtils.dpToPx(108);
        } else {
            placeHolderHeight = LejentUtils.dpToPx(108);
        }

        LinearLayout.LayoutParams placeHolderParams
                = (LinearLayout.LayoutParams) placeHolder.getLayoutParams();

        if (placeHolderParams == null) {
            placeHolderParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, placeHolderHeight);
        }

        // The height is set even when the params came from the layout file, so the computed value
        // always wins.
        placeHolderParams.height = placeHolderHeight;
        placeHolder.setLayoutParams(placeHolderParams);

        // 设定 SearchBar 输入框的 hint
        searchBar.setEditeHint("请输入英语单词");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // 滚动回顶部
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * 初始化数据
     */
    public void initData() {

        dbHelper = new DictionaryDbHelper(this, "dictionary.db");
        marginController = new SearchBarMarginController(searchBar);

        // Reads history once so the adapter has a list at creation; onResume reads it again.
        words = dbHelper.getHistoryWords();
        wordAdapter = new WordHistoryAdapter(EnglishDictionaryActivity.this, words, 18);
    }

    /**
     * 初始化view
     */
    private void setupViews() {
        historyListView.setAdapter(wordAdapter);

        scrollView.setOnScrollListener(new CustomScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(CustomScrollView sv, int l, int t, int oldl, int oldt) {
                // Only the vertical positions matter; the horizontal ones are dropped.
                onScrolled(oldt, t);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Users who are not logged in go to RegisterActivity instead of the collection
                // screen, which loads per-account data.
                if (LorvifenApplication.getInstance().getLoginStatus()
                        != LejentUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
                    /** 未登录直接到登录界面 **/
                    startActivity(new Intent(EnglishDictionaryActivity.this, RegisterActivity.class));
                } else {
                    startActivity(new Intent(EnglishDictionaryActivity.this, EnglishDictionaryCollectionActivity.class));
                }
            }
        });
        searchBar.setEditTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EnglishDictionaryActivity.this, EnglishDictionarySearchActivity.class);
                startActivity(intent);
            }
        });

        searchBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Returning false leaves the touch unconsumed, so the bar's own handling still
                // runs.
                return false;
            }
        });

        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no words the rows are ignored, so taps on the list do nothing.
                if (wordAdapter.getWords().size() > 0) {
                    // 最后一项用于清空历史
                    if (position == wordAdapter.getCount() - 1) {
                        scrollUpAndClearHistory();
                    } else {
                        final EnglishWordEntity word = wordAdapter.getWords().get(position);
                        openSearch(word);
                    }
                }
            }
        });

        emptyView.setText(LejentUtils.getEmptyTip(2));
    }

    /**
     * 滚动回顶部后清空搜索历史
     */
    private void scrollUpAndClearHistory() {
        // Scrolls to the top first, then swaps in the empty view and deletes the history 180 ms
        // later, giving the smooth scroll time to expand the header before the list is hidden.
        scrollView.smoothScrollTo(0, 0);
        // A Handler built here binds to the main thread's Looper, so the delayed runnable touches
        // views on the UI thread.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                showEmptyView();
                // Only the database is cleared here. The adapter keeps its old list behind the
                // hidden layout until the next onResume, which finds no words and keeps the empty
                // view.
                dbHelper.clearHistory();
            }
        }, 180);
    }

    /**
     * Hides the whole history layout, not just the list, and shows the empty tip in its place.
     */
    private void showEmptyView() {
        normalLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideActionBar();

        // 这是对 Statusbar 占位 view 的设定
        setStatusBarHoldView(findViewById(R.id.statusbar_composition));
        // 初始化View
        initContentView();
        // Must run after initContentView, because the margin controller reads the search bar's
        // layout params.
        initData();
        // setupViews hands wordAdapter to the list, so it must follow initData, which creates the
        // adapter.
        setupViews();

        // 页面统计
        LejentUtils.trackEvent("english_dictionary");

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading again on every resume shows words added on the search screen when the user comes
        // back.
        words = dbHelper.getHistoryWords();
        // A non-empty history brings the list back even if an earlier clear or empty load had
        // hidden it. An empty one shows the tip.
        if (null != wordAdapter && words.size() > 0) {
            emptyView.setVisibility(View.GONE);
            normalLayout.setVisibility(View.VISIBLE);
            wordAdapter.setWords(words);
            wordAdapter.notifyDataSetChanged();
        } else {
            showEmptyView();
        }
    }

}
