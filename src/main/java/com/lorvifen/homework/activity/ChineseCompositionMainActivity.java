/*
 * Shows the Chinese composition home screen: a loading view until the hot composition list and hot
 * search queries arrive, then a scrollable page whose header collapses as the user scrolls.
 * onCreate binds the views in initContentView and only then starts the request. A successful
 * response fills hotPapers, which backs the list adapter, and hotQueries, which are handed to the
 * search screen. Scroll events drive applyScrollOffset, which shrinks the action bar, lifts the
 * search bar and fades the header controls. Taps on the list, the four tags, the search bar and
 * the right-hand text each start another activity.
 */
package com.lorvifen.homework.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.view.CustomListView;
import com.lorvifen.homework.view.CustomScrollView;
import com.lorvifen.homework.view.LoadingView;
import com.lorvifen.homework.view.SearchBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.NetworkManager2;
import unnamed.LogUtil;
import unnamed.ToastUtil;
import com.android.volley.Response;
import unnamed.CompositionItem;
import unnamed.CompositionAdapter;

public class ChineseCompositionMainActivity extends BackActionBarActivity implements View.OnClickListener {

    /**
     * Range, in px, of the halved scroll offset over which the header collapses. The collapsed
     * sizes match its end: 108 - 48 = 60 dp bar height and 58 - 48 = 10 dp search bar margin, so
     * the layout does not jump at the threshold.
     */
    private static final int SCROLL_THRESHOLD = LejentUtils.dpToPx(48);

    /**
     * Values accepted by updateLoadingState; any other value is ignored there.
     */
    private static final int STATE_LOADING = 1;
    private static final int STATE_NORMAL = 2;

    private LoadingView loadingView;
    private LinearLayout normalLayout;

    private CustomScrollView scrollView;

    private FrameLayout actionBarLayout;
    private ImageView backButton;
    private TextView titleView;
    private TextView rightTextView;
    /**
     * Created in initContentView, so applyScrollOffset must not run before that.
     */
    private SearchBarMarginHelper searchBarHelper;
    private SearchBar searchBar;

    private CustomListView hotListView;
    /**
     * Items are indexed by list position in the item click handler and are appended on each
     * successful response.
     */
    private List<CompositionItem> hotPapers;
    private CompositionAdapter hotAdapter;

    /**
     * Empty until the first successful response, so opening search earlier passes an empty array.
     */
    private List<String> hotQueries = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chinese_composition;
    }

    private void initContentView() {
        loadingView = (LoadingView) findViewById(R.id.layout_loading);
        normalLayout = (LinearLayout) findViewById(R.id.layout_normal);
        actionBarLayout = (FrameLayout) findViewById(R.id.layout_action_bar);
        scrollView = (CustomScrollView) findViewById(R.id.scroll_view_normal);
        scrollView.setOnScrollListener(new CustomScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(CustomScrollView view, int l, int t, int oldl, int oldt) {
                applyScrollOffset(oldt, t);
            }
        });
        View placeHolder = findViewById(R.id.place_holder);
        int height;
        // The placeholder reserves room for the expanded header (108 dp), plus the status bar
        // height on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            height = getStatusBarHeight() + LejentUtils.dpToPx(108);
        } else {
            height = LejentUtils.dpToPx(108);
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) placeHolder.getLayoutParams();
        // If the placeholder has no params yet, new ones are made; the height is then assigned
        // either way.
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        layoutParams.height = height;
        placeHolder.setLayoutParams(layoutParams);
        backButton = (ImageView) findViewById(R.id.ivBackBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.tvTitleC);
        rightTextView = (TextView) findViewById(R.id.tvRightTextC);
        rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Users not logged in are sent to registration instead of the collection book.
                if (LorvifenApplication.getInstance().getLoginStatus()!= LejentUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S){
                    startActivity(new Intent(ChineseCompositionMainActivity.this, RegisterActivity.class));
                }else{
                    startActivity(new Intent(ChineseCompositionMainActivity.this, ChineseCompositionCollectionBookActivity.class));
                }
            }
        });
        searchBar = (SearchBar) findViewById(R.id.search_bar);
        searchBar.setEditTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChineseCompositionMainActivity.this, ChineseCompositionSearchActivity.class);
                // The queries are copied into an array when the search bar is clicked, so later
                // changes to hotQueries do not reach an open search screen.
                intent.putExtra("hot_query_list", hotQueries.toArray(new String[hotQueries.size()]));
                startActivity(intent);
            }
        });
        searchBarHelper = new SearchBarMarginHelper(searchBar);
        hotListView = (CustomListView) findViewById(R.id.list_view_hot_composition);
        hotPapers = new ArrayList<>();
        hotAdapter = new CompositionAdapter(this, hotPapers);
        hotListView.setAdapter(hotAdapter);
        hotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the clicked item's id and url on to the detail screen.
                openCompositionDetail(hotPapers.get(position).id, hotPapers.get(position).url);
            }
        });
        setTagClickListeners();
    }

    /**
     * Exactly one of the loading view and the normal layout is visible; the loading animation runs
     * only while it is shown.
     */
    private void updateLoadingState(int state) {
        switch (state) {
            case STATE_LOADING:
                loadingView.setVisibility(View.VISIBLE);
                normalLayout.setVisibility(View.GONE);
                loadingView.start();
                break;
            case STATE_NORMAL:
                loadingView.setVisibility(View.GONE);
                normalLayout.setVisibility(View.VISIBLE);
                loadingView.stop();
                break;
            default:
                break;
        }
    }

    /**
     * Example, where SCROLL_THRESHOLD is 96 px: t = 100 gives offset 50, which is in range, so the
     * search bar margin becomes dpToPx(58) - 50, the bar height becomes dpToPx(108) - 50, and
     * progress is about 0.52, giving an alpha of about 0.48.
     */
    private void applyScrollOffset(int oldt, int t) {
        // Calls with an unchanged vertical position do nothing.
        if (oldt != t) {
            LogUtil.log("TEST", "");
            // Halving makes the header collapse at half the scroll speed, so it fully collapses
            // after twice SCROLL_THRESHOLD of scrolling.
            final int offset = t / 2;
            if (offset <= SCROLL_THRESHOLD && offset >= 0) {
                searchBarHelper.setTopMargin(LejentUtils.dpToPx(58) - offset);
                actionBarLayout.getLayoutParams().height = LejentUtils.dpToPx(108) - offset;
                actionBarLayout.requestLayout();
            } else if (offset < 0) {
                searchBarHelper.setTopMargin(LejentUtils.dpToPx(58));
                actionBarLayout.getLayoutParams().height = LejentUtils.dpToPx(108);
                actionBarLayout.requestLayout();
            } else {
                // offset > SCROLL_THRESHOLD
                searchBarHelper.setTopMargin(LejentUtils.dpToPx(10));
                // Past the threshold the header stays at its collapsed size.
                actionBarLayout.getLayoutParams().height = LejentUtils.dpToPx(60);
                actionBarLayout.requestLayout();
            }
            // progress has the same sign as offset and reaches 1 at the threshold, so its branches
            // line up with the layout branches above.
            float progress = (float) offset / SCROLL_THRESHOLD;
            if (progress <= 1 && progress >= 0) {
                // do fade, 1 - progress
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    titleView.setAlpha(1 - progress);
                }
                // Visibility is reset to VISIBLE because the last branch may have hidden the
                // controls. Below Honeycomb there is no fade, only visible or gone.
                titleView.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    backButton.setAlpha(1 - progress);
                }
                backButton.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    rightTextView.setAlpha(1 - progress);
                }
                rightTextView.setVisibility(View.VISIBLE);
            } else if (progress < 0) {
                // fully visible
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    titleView.setAlpha(1);
                }
                titleView.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    backButton.setAlpha(1);
                }
                backButton.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    rightTextView.setAlpha(1);
                }
                rightTextView.setVisibility(View.VISIBLE);
            } else {
                // do hide
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    titleView.setAlpha(0);
                }
                // GONE rather than only transparent, so the hidden controls also stop taking taps.
                titleView.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    backButton.setAlpha(0);
                }
                backButton.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    rightTextView.setAlpha(0);
                }
                rightTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The detail screen receives the id and url as string extras.
     */
    private void openCompositionDetail(final String compositionId, final String compositionUrl) {
        final Intent intent = new Intent(ChineseCompositionMainActivity.this, ChineseCompositionDetailActivity.class);
        intent.putExtra("composition_id", compositionId);
        intent.putExtra("composition_url", compositionUrl);
        startActivity(intent);
    }

    private void setTagClickListeners() {
        // All four tags share the activity's onClick, which tells them apart by view id.
        findViewById(R.id.tag_1).setOnClickListener(this);
        findViewById(R.id.tag_2).setOnClickListener(this);
        findViewById(R.id.tag_3).setOnClickListener(this);
        findViewById(R.id.tag_4).setOnClickListener(this);
    }


    private void startLoadingHotPapers() {
        // Only a successful response calls STATE_NORMAL; on any failure a toast is shown and the
        // loading view stays up.
        updateLoadingState(STATE_LOADING);
        requestHotPapers();
    }


    /**
     * Keeps one LayoutParams instance for the search bar. Its setters reapply the params only when
     * a value actually changes, so repeated scroll events with the same margin trigger no new
     * layout pass. The cast requires the search bar's parent to use FrameLayout params.
     */
    class SearchBarMarginHelper {
        private FrameLayout.LayoutParams layoutParams;
        private SearchBar searchBar;

        public SearchBarMarginHelper(SearchBar searchBar) {
            this.searchBar = searchBar;
            this.layoutParams = (FrameLayout.LayoutParams) searchBar.getLayoutParams();
            // With no existing params a fresh set is made; it reaches the view on the first setter
            // call that changes a value.
            if (this.layoutParams == null) {
                this.layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        public int getTopMargin() {
            return layoutParams.topMargin;
        }

        public void setTopMargin(int topMargin) {
            if (topMargin != layoutParams.topMargin) {
                layoutParams.topMargin = topMargin;
                searchBar.setLayoutParams(layoutParams);
            }
        }

        public int getRightMargin() {
            return layoutParams.rightMargin;
        }

        public void setLeftMargin(int leftMargin) {
            if (leftMargin != layoutParams.leftMargin) {
                layoutParams.leftMargin = leftMargin;
                searchBar.setLayoutParams(layoutParams);
            }
        }

        public void setRightMargin(int rightMargin) {
            if (rightMargin != layoutParams.rightMargin) {
                layoutParams.rightMargin = rightMargin;
                searchBar.setLayoutParams(layoutParams);
            }
        }
    }


    // Requests the hot compositions and hot search queries
    private void requestHotPapers() {
        // The success listener receives the raw body as a string and parses it itself.
        NetworkManager2.getInstance().getHotPapers(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject resultObj = new JSONObject(s);
                            // A status of 0 means success. A missing status defaults to 1000 and
                            // counts as failure, and a missing meta object throws, which is caught
                            // below.
                            if (resultObj.optJSONObject("meta").optInt("status", 1000)==0){
                                JSONObject dataObj = resultObj.optJSONObject("data");
                                List<CompositionItem> newHotPaper = CompositionItem.parseList(dataObj.optJSONArray("hot_paper"));
                                if (newHotPaper!=null && !newHotPaper.isEmpty()){
                                    // Appends to the existing list instead of replacing it; this
                                    // screen requests only once, from onCreate.
                                    hotPapers.addAll(newHotPaper);
                                }
                                JSONArray quiriesObj = dataObj.optJSONArray("hot_query");
                                // Unlike hotPapers, the queries are replaced as a whole on each
                                // successful response.
                                hotQueries.clear();
                                for (int i = 0; i < quiriesObj.length(); i++){
                                    hotQueries.add(quiriesObj.getString(i));
                                }

                                // The adapter is notified only after both lists are updated, and
                                // the normal layout is shown last.
                                hotAdapter.notifyDataSetChanged();
                                updateLoadingState(STATE_NORMAL);
                            }else{
                                ToastUtil.show( "热门文章获取失败,请检查网络后重试");

                            }
                        } catch (Exception e) {
                            // Parsing failures, such as a missing data object or hot_query array,
                            // show the same message as a non-zero status or a network error.
                            ToastUtil.show( "热门文章获取失败,请检查网络后重试");
                        }
                    }
                }
                , new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ToastUtil.show( "热门文章获取失败,请检查网络后重试");
                    }
                }
        );
    }

    /**
     * Order matters: views must be bound in initContentView before startLoadingHotPapers shows the
     * loading state and starts the request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        setStatusBarHoldView(findViewById(R.id.statusbar_composition));
        initContentView();
        startLoadingHotPapers();
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resets the scroll view to the top once the window is attached.
        scrollView.scrollTo(0, 0);
    }

    @Override
    public void onClick(View v) {
        // Tags map to composition types in reverse order: tag_1 gives 4 and tag_4 gives 1. In this
        // class only these four tags register this listener, so the default branch is not reached
        // from the shown code.
        Intent intent = new Intent(this, ChineseSpecialCompositionActivity.class);
        switch (v.getId()) {
            case R.id.tag_1:
                intent.putExtra("composition_type", 4);
                break;
            case R.id.tag_2:
                intent.putExtra("composition_type", 3);
                break;
            case R.id.tag_3:
                intent.putExtra("composition_type", 2);
                break;
            case R.id.tag_4:
                intent.putExtra("composition_type", 1);
                break;
            default:
                break;
        }
        startActivity(intent);
    }
}
