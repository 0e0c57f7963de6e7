/*
 * Runs the composition search screen, which has a prepare view with hot-search tags and recent
 * history and a results view with a paged list filtered by grade, genre and word count. onCreate
 * reads the hot queries from the launching intent, the saved grade filter and the ten newest
 * history entries, then wires up the views. Every search path (typed query, hot tag, history row,
 * filter change, pull or scroll) ends in searchCompositions. It joins the three entries of
 * conditionValues into one filter string and asks NetworkManager2 for a page that starts at a
 * cursor. Each response goes to onCompositionsLoaded or onSearchFailed, which swap the loading and
 * results views through switchState and use noMoreData to gate further page loads. Only the grade
 * filter is kept across visits, and a query that is typed or tapped is stored in the local history
 * once.
 */
package com.lorvifen.homework.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.composition.ConditionView;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.view.CustomListView;
import com.lorvifen.homework.view.CustomScrollView;
import com.lorvifen.homework.view.LoadingView;
import com.lorvifen.homework.view.SearchBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Composition;
import unnamed.CompositionAdapter;
import unnamed.GradeFilterPopup;
import unnamed.GradeOptions;
import unnamed.NetworkManager2;
import unnamed.PrefsHelper;
import com.android.volley.Response;
import unnamed.SearchHistory;
import unnamed.SearchTagView;
import unnamed.ToastUtil;

/**
 * 作文搜索页面
 */
public class ChineseCompositionSearchActivity extends BackActionBarActivity {

    // ---------------------------------------------------------- 常量定义
    private static final int STATE_PREPARE = 1;// 准备状态
    /**
     * STATE_PREPARE and STATE_SEARCH_DONE swap the two top-level layouts. STATE_LOADING and
     * STATE_RESULTS swap the spinner and the list inside the results layout, so one screen state
     * is usually made from one value of each pair.
     */
    private static final int STATE_SEARCH_DONE = 2;// 搜索完成
    private static final int STATE_LOADING = 3;// 加载
    private static final int STATE_RESULTS = 4;// 结果
    private static final int CONDITION_COUNT = 3;// 搜索条件个数
    /**
     * The load mode travels into the request callbacks. LOAD_REFRESH clears the list and starts
     * from "0", and LOAD_MORE appends and starts from the id of the last loaded composition.
     */
    private static final int LOAD_REFRESH = 0;// 刷新
    private static final int LOAD_MORE = 1;// 加载更多

    // ---------------------------------------------------------- 变量定义
    private String[] conditionValues = new String[3];// 作文搜索条件(年级、体裁、字数)
    /**
     * Gates scroll-triggered paging. The scroll listener sets it to true as soon as it starts a
     * load, so repeated onScroll calls don't fire again. It returns to false only when a non-empty
     * page arrives or a refresh fails.
     */
    private boolean noMoreData;// 没有更多数据

    /**
     * This and gradeRealValue mirror the two grade preference keys. Both are empty when no grade
     * is saved or after 不限 is picked, and initContentView shows the saved label only when both are
     * non-empty.
     */
    private String gradeDisplayValue;// 记录年级筛选条件的显示值
    private String gradeRealValue;// 记录年级筛选条件的真实值

    private CustomListView searchHistoryListView;// 搜索历史的输入提示的ListView
    private LinearLayout layoutPrepare;// 准备布局
    private LinearLayout layoutSearchDone;// 搜索完成布局
    private LoadingView loadingView;// 加载中布局
    private SearchBar searchBar;// 搜索输入框
    private TextView cancelText;// 取消文本
    private PullToRefreshListView compositionListView;// 作文列表
    /**
     * Assigned once in initContentView and afterwards only cleared and appended to.
     * refreshCompositionList notifies the adapter after each change.
     */
    private List<Composition> compositions; // 作文
    private CompositionAdapter compositionAdapter;// 作文适配器
    private TextView emptyView;// 空View

    /**
     * Created at construction, so it already exists when loadSearchHistory notifies it during
     * loadInitialData, before initContentView attaches it to the history list.
     */
    private SearchHistoryAdapter historyAdapter = new SearchHistoryAdapter();
    /**
     * Holds at most ten history strings, newest first. historyAdapter shows one extra clear row
     * after them.
     */
    private List<String> historyList = new ArrayList<String>();
    private List<String> hotQueries = new ArrayList<String>();// 从前页获取的热门搜索

    /**
     * The hot tags are laid out in two horizontal rows. addHotQueryTags fills this row first and
     * moves the tag that overflows it, and later ones, to layoutHotSearch2.
     */
    private LinearLayout layoutHotSearch;
    private LinearLayout layoutHotSearch2;

    /**
     * One popup serves all three filter chips. Its condition type 0, 1 or 2 records which chip
     * opened it, and the same number returns as the tag in onSelect and indexes conditionValues.
     */
    private GradeFilterPopup conditionPopup;
    private LinearLayout layoutCondition;
    private ConditionView gradeCondition;// 作文年级筛选条件
    private ConditionView kindsCondition;
    private ConditionView numbersCondition;
    /**
     * The option lists are built lazily in initConditionPopup, and the null checks there keep them
     * from being filled twice.
     */
    private GradeOptions gradeOptions;// 年级选项
    private GradeOptions kindOptions;// 体裁选项
    private GradeOptions numberOptions;

    /**
     * 初始化内容
     */
    private void loadInitialData() {
        // 获取前页传过来的热门搜索数组
        String[] list = getIntent().getStringArrayExtra("hot_query_list");
        // The launching intent must carry "hot_query_list", because Arrays.asList on a null array
        // throws NullPointerException.
        hotQueries.addAll(Arrays.asList(list));
        loadSearchHistory();
        // The saved grade is read before initContentView, which decides from these two fields
        // whether the grade chip shows the saved name or the default "年级".
        gradeRealValue = PrefsHelper.getInstance().getFirstString(
                "SP_FIRST_CHINESE_COMPOSITION_SEARCH_GRADE_REALL", "");
        gradeDisplayValue = PrefsHelper.getInstance().getFirstString(
                "SP_FIRST_CHINESE_COMPOSITION_SEARCH_GRADE_DISPLAY", "");
        // Seeding index 0 here lets the very first search carry the saved grade. An empty saved
        // value becomes 不限 in the filter string.
        conditionValues[0] = gradeRealValue;
    }

    /**
     * 切换状态
     * @param state 状态值
     */
    private void switchState(int state) {
        // Call sites usually combine two states. For example, a typed search calls
        // searchCompositions, which switches to STATE_LOADING, and then switches to
        // STATE_SEARCH_DONE, leaving the results layout visible with the spinner running.
        switch (state) {
            case STATE_PREPARE:
                layoutPrepare.setVisibility(View.VISIBLE);
                layoutSearchDone.setVisibility(View.GONE);
                // This stops the spinner animation but leaves its visibility as it was. The next
                // STATE_LOADING or STATE_RESULTS sets the visibility again.
                loadingView.stopLoading();
                break;
            case STATE_SEARCH_DONE:

                layoutPrepare.setVisibility(View.GONE);
                layoutSearchDone.setVisibility(View.VISIBLE);
                break;
            case STATE_LOADING:
                loadingView.setVisibility(View.VISIBLE);
                compositionListView.setVisibility(View.GONE);
                loadingView.startLoading();
                break;
            case STATE_RESULTS:
                loadingView.setVisibility(View.GONE);
                compositionListView.setVisibility(View.VISIBLE);
                loadingView.stopLoading();
                break;
        }
    }

    /**
     * 搜索作文
     * @param searchKey 搜索关键词
     * @param conditions 筛选条件
     * @param loadMode 加载模式
     */
    private void searchCompositions(String searchKey, String[] conditions, final int loadMode) {
        // A blank query is ignored without any message. Calling trim() means searchKey must not be
        // null.
        if (TextUtils.isEmpty(searchKey.trim())) {
            return;
        }

        // Only a refresh hides the list behind the spinner. LOAD_MORE keeps the current rows on
        // screen while the pull-to-refresh indicator shows progress.
        if (loadMode == LOAD_REFRESH) {
            switchState(STATE_LOADING);
        }

        // The three slots are joined with underscores, and an empty or null slot becomes 不限. For
        // example, {"小学", null, "200-400"} gives "小学_不限_200-400".
        String filters = "";
        if (conditions != null && conditions.length == 3) {
            for (int i = 0; i < conditions.length; i++) {
                if (TextUtils.isEmpty(conditions[i])) {
                    filters = filters + "不限";
                }
                else {
                    filters = filters + conditions[i];
                }

                if (i != conditions.length - 1) {
                    filters = filters + "_";
                }
            }
        }
        else {
            // When conditions is null or not exactly three long, every segment is 不限, so the
            // string is "不限_不限_不限".
            for (int i = 0; i < 3; i++) {
                filters = filters + "不限";

                if (i != 2) {
                    filters = filters + "_";
                }
            }
        }

        // The start value is a cursor rather than a page number. After rows whose last id is "87",
        // LOAD_MORE sends "87". When the list is empty, even LOAD_MORE sends "0".
        String start = "0";
        if (loadMode == LOAD_REFRESH) {
            start = "0";
        }
        else {
            if (compositions != null && compositions.isEmpty() == false) {
                start = compositions.get(compositions.size() - 1).id;
            }
        }

        NetworkManager2.getInstance().searchPapers(searchKey, filters, start, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject meta = json.getJSONObject("meta");
                    // A missing status defaults to 1000, so a response without one is treated as a
                    // failure. Only 0 counts as success.
                    int status = meta.optInt("status", 1000);
                    if (status == 0) {
                        JSONObject data = json.getJSONObject("data");
                        JSONArray list = data.optJSONArray("paper");
                        List<Composition> paperlist = Composition.parseList(list);
                        if (paperlist != null) {
                            onCompositionsLoaded(paperlist, loadMode);
                        }
                    }
                    else {
                        onSearchFailed(loadMode);
                    }
                } catch (JSONException e) {
                    onSearchFailed(loadMode);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onSearchFailed(loadMode);
            }
        });

        // The request is asynchronous, so this resets the pull indicator right after queuing.
        // onCompositionsLoaded resets it again once a page arrives.
        compositionListView.onRefreshComplete();
    }

    /**
     * 作文获取失败
     * @param loadMode 加载模式
     */
    private void onSearchFailed(int loadMode) {
        // After a failed LOAD_MORE only the toast appears and the loaded rows stay. After a failed
        // refresh, STATE_RESULTS removes the spinner, and clearing noMoreData lets a later scroll
        // try to page again.
        ToastUtil.show("作文获取失败,请检查网络后重试");
        if (loadMode == LOAD_REFRESH) {
            switchState(STATE_RESULTS);
            noMoreData = false;
        }
    }

    /**
     * 作文加载完毕,更新数据源
     * @param result 获取到的数据
     * @param mode 加载的模式
     */
    private void onCompositionsLoaded(List<Composition> result, int mode) {
        // This is also called for LOAD_MORE, where the list is already visible, so the switch
        // changes nothing in that case.
        switchState(STATE_RESULTS);
        if (mode == LOAD_REFRESH) {
            compositions.clear();
        }
        // An empty page sets noMoreData, which stops scroll paging. The toast appears only when
        // earlier rows exist, so a first search with no hits just shows the empty view.
        if (result.isEmpty() == false) {
            noMoreData = false;
            compositions.addAll(result);
        }
        else {
            noMoreData = true;
            if (compositions.isEmpty() == false) {
                ToastUtil.show("没有更多了");
            }
        }

        refreshCompositionList(mode);

        compositionListView.onRefreshComplete();
    }

    /**
     * 跳转去作文详情页
     * @param compositionId 作文id
     * @param compositionUrl 作文的url
     */
    private void openCompositionDetail(String compositionId, String compositionUrl) {
        // The detail screen receives both the id and the url as string extras, taken from the
        // tapped Composition.
        Intent intent = new Intent(this, ChineseCompositionDetailActivity.class);
        intent.putExtra("composition_id", compositionId);
        intent.putExtra("composition_url", compositionUrl);
        startActivity(intent);
    }

    /**
     * 获取搜索条件时更新SharedPre
     * @param name 选项name
     * @param filter 选项值
     */
    private void saveGradeCondition(String name, String filter) {
        // Both keys go in one commit, so the display name and the value sent to the server stay
        // paired. The fields are then updated so they match what is stored.
        PrefsHelper.getInstance()
                .putFirstString("SP_FIRST_CHINESE_COMPOSITION_SEARCH_GRADE_DISPLAY", name)
                .putFirstString("SP_FIRST_CHINESE_COMPOSITION_SEARCH_GRADE_REALL", filter)
                .commit();
        gradeRealValue = filter;
        gradeDisplayValue = name;
    }

    /**
     * 填充热门搜索标签,放不下第一行的放到第二行
     */
    private void addHotQueryTags() {
        // Each tag gets 8dp of margin on both sides, which is the 16dp added per tag in the width
        // sum below. The 20dp taken from the screen width leaves room for the row's own padding.
        int textMarginStartAndEnd = LejentUtils.dpToPx(8);
        int maxLength = LejentUtils.getScreenWidth() - LejentUtils.dpToPx(20);
        int runLength = 0;
        // An UNSPECIFIED spec lets each tag report its natural text width before it is added to a
        // parent.
        int viewMeasureSpecs = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int i = 0;
        for (; i < hotQueries.size(); i++) {
            SearchTagView child = new SearchTagView(this);
            final String content = hotQueries.get(i);
            child.setText(content);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = textMarginStartAndEnd;
            params.rightMargin = textMarginStartAndEnd;
            child.setLayoutParams(params);
            child.measure(viewMeasureSpecs, viewMeasureSpecs);
            // Measured width excludes margins, so the margins are added here. For example, with
            // three 300px tags, 16dp equal to 48px and maxLength 1000, the totals are 348, 696 and
            // 1044, and the third tag breaks the loop.
            runLength = runLength + child.getMeasuredWidth() + LejentUtils.dpToPx(16);
            // The tag that overflows is created but never added. The second loop starts at the
            // same index and builds it again for row two.
            if (runLength >= maxLength) {
                break;
            }

            // Each tap puts the tag text into the search bar before searching, because
            // searchCurrentQuery reads the query from the bar.
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchBar.setSearchStr(content);
                    searchCurrentQuery(LOAD_REFRESH);
                    saveSearchHistory(content);
                    switchState(STATE_SEARCH_DONE);
                    hideKeyboard();
                }
            });
            layoutHotSearch.addView(child);
        }

        // i stops short of the list end only when a tag overflowed row one. Otherwise every tag
        // fits on one line.
        if (i != hotQueries.size()) {
            runLength = 0;
            for (; i < hotQueries.size(); i++) {
                SearchTagView child = new SearchTagView(this);
                final String content = hotQueries.get(i);
                child.setText(content);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = textMarginStartAndEnd;
                params.rightMargin = textMarginStartAndEnd;
                child.setLayoutParams(params);
                child.measure(viewMeasureSpecs, viewMeasureSpecs);
                runLength = runLength + child.getMeasuredWidth() + LejentUtils.dpToPx(16);
                // Row two uses the same width limit, and tags that overflow it are not shown
                // anywhere.
                if (runLength >= maxLength) {
                    break;
                }

                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchBar.setSearchStr(content);
                        searchCurrentQuery(LOAD_REFRESH);
                        saveSearchHistory(content);
                        switchState(STATE_SEARCH_DONE);
                        hideKeyboard();
                    }
                });
                layoutHotSearch2.addView(child);
            }
        }
        else {
            // Row two is hidden when all tags fit on row one, so it takes up no space.
            layoutHotSearch2.setVisibility(View.GONE);
        }
    }

    /**
     * 按照当前条件查询
     * @param loadMode 加载模式
     */
    private void searchCurrentQuery(int loadMode) {
        // The query always comes from the search bar's current text, paired with the live
        // conditionValues array.
        searchCompositions(searchBar.getSearchStr(), conditionValues, loadMode);
    }

    /**
     * 刷新作文列表
     * @param loadMode 加载模式
     */
    private void refreshCompositionList(int loadMode) {
        // notifyDataSetChanged picks up the clear or append that onCompositionsLoaded has just
        // made to compositions.
        if (compositionAdapter != null) {
            compositionAdapter.notifyDataSetChanged();
            if (loadMode == LOAD_REFRESH) {
                // getRefreshableView returns the ListView inside the pull-to-refresh wrapper.
                // Jumping to row 0 means a new search doesn't keep the old scroll offset.
                ListView listView = compositionListView.getRefreshableView();
                listView.setSelection(0);
            }

            // An adapter count of zero swaps the list for the empty-text view. A later non-empty
            // page swaps them back.
            if (compositionAdapter.getCount() != 0) {
                compositionListView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
            else {
                compositionListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 每次搜索后都更新本地数据库
     * @param searchedString 搜索内容
     */
    private void saveSearchHistory(String searchedString) {
        SearchHistory searchHistory = new SearchHistory();

        // The exact strings "null" and "NULL" are stored with "//" appended. loadSearchHistory
        // strips that suffix, so "null" is saved as "null//" and read back as "null".
        if (TextUtils.equals(searchedString, "null") || TextUtils.equals(searchedString, "NULL")) {
            searchedString = searchedString + "//";
        }

        searchHistory.search_history_content = searchedString;
        searchHistory.search_time = System.currentTimeMillis();
        // 数据库中已存在则不再保存
        int count = searchHistory.count("search_history_content=?",
                new String[] {
                    searchedString
                });
        // Duplicates are skipped by exact match on the content. A repeated query therefore keeps
        // its first search_time and its place in the newest-first order.
        if (count == 0) {
            searchHistory.save();
        }
    }

    /**
     * 填充数据
     */
    private void initContentView() {
        layoutPrepare = (LinearLayout) findViewById(R.id.layout_prepare);
        layoutSearchDone = (LinearLayout) findViewById(R.id.layout_search_done);
        loadingView = (LoadingView) findViewById(R.id.layout_loading);

        // Any touch that starts on the results layout closes the soft keyboard. Returning false
        // leaves the event to the view's normal handling.
        layoutSearchDone.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                }
                return false;
            }
        });
        layoutHotSearch = (LinearLayout) findViewById(R.id.layout_hot_search);
        layoutHotSearch2 = (LinearLayout) findViewById(R.id.layout_hot_search2);

        searchBar = (SearchBar) findViewById(R.id.search_bar);
        searchBar.setOnSearchListener(new SearchBar.OnSearchListener() {

            @Override
            public void onSearch(String searchString) {
                // A blank submission doesn't search. It focuses the bar again so the user can keep
                // typing.
                if (TextUtils.isEmpty(searchString.trim()) == false) {
                    searchCompositions(searchString, conditionValues, LOAD_REFRESH);
                    hideKeyboard();
                    saveSearchHistory(searchString);
                    switchState(STATE_SEARCH_DONE);
                }
                else {
                    searchBar.requestFocus();
                }
            }
        });

        cancelText = (TextView) findViewById(R.id.tvCancel);
        cancelText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                finish();
            }
        });

        searchHistoryListView = (CustomListView) findViewById(R.id.search_history_list_view);
        searchHistoryListView.setAdapter(historyAdapter);
        searchHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The last row of the history list is the clear row, whose view type is 1. Every
                // other position indexes historyList directly.
                if (historyAdapter.getItemViewType(position) == 1) {
                    clearSearchHistory();
                }
                else {
                    // Tapping a history row runs the search with the current filters. historyList
                    // isn't reloaded here, so the stored order changes on screen only after the
                    // next loadSearchHistory.
                    searchCompositions(historyList.get(position), conditionValues, LOAD_REFRESH);
                    searchBar.setSearchStr(historyList.get(position));
                    saveSearchHistory(historyList.get(position));
                    switchState(STATE_SEARCH_DONE);
                    hideKeyboard();
                }
            }
        });

        // The same scroll view gets a scroll listener here and a touch listener below. Both close
        // the keyboard: one when the content moves, the other on the first touch.
        CustomScrollView scrollView = (CustomScrollView) findViewById(R.id.scroll_view_prepare);
        scrollView.setOnScrollListener(new CustomScrollView.OnScrollListener() {

            @Override
            public void onScrollChanged(CustomScrollView scrollView, int scrollX, int scrollY, int oldX,
                    int oldY) {
                hideKeyboard();
            }
        });

        CustomScrollView prepareScrollView = (CustomScrollView) findViewById(R.id.scroll_view_prepare);
        prepareScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                }
                return false;
            }
        });

        compositionListView = (PullToRefreshListView) findViewById(R.id.ptr_composition_main_list);
        compositions = new ArrayList<Composition>();
        compositionAdapter = new CompositionAdapter(this, compositions);
        // PULL_FROM_END enables only the pull-up gesture at the bottom of the list, which maps to
        // onPullUpToRefresh and LOAD_MORE.
        compositionListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        compositionListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                searchCurrentQuery(LOAD_REFRESH);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                searchCurrentQuery(LOAD_MORE);
            }
        });

        compositionListView.setAdapter(compositionAdapter);
        compositionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The click position is one greater than the index in compositions. The bound
                // check skips any position past the last loaded row.
                if (position - 1 < compositions.size()) {
                    openCompositionDetail(compositions.get(position - 1).id, compositions.get(position - 1).url);
                }
            }
        });

        compositionListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The keyboard closes only when the user starts dragging the list, not on flings
                // or idle states.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    hideKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // 滚动加载更多
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    if (noMoreData == false) {
                        // 正在加载
                        compositionListView.setRefreshing();
                        searchCurrentQuery(LOAD_MORE);
                        // The flag is set right after the request is queued, so the onScroll calls
                        // that come during the request don't queue more loads.
                        noMoreData = true;
                    }
                }
            }
        });

        emptyView = (TextView) findViewById(R.id.tv_empty);

        layoutCondition = (LinearLayout) findViewById(R.id.layout_condition);// 搜索条件布局
        gradeCondition = (ConditionView) findViewById(R.id.condition_grade);// 年级筛选
        // 年级真实值或显示值为空
        if (TextUtils.isEmpty(gradeDisplayValue) || TextUtils.isEmpty(gradeRealValue)) {
            gradeCondition.setConditionName("年级");
        }
        else {
            gradeCondition.setConditionName(gradeDisplayValue);// 设置年级筛选值
            conditionValues[0] = gradeRealValue;
        }

        gradeCondition.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the chip whose list is open closes the popup. Tapping it while another
                // chip's list is open reloads the popup with this chip's options and the current
                // selection.
                if (conditionPopup.isPopupShowing()) {
                    if (conditionPopup.getConditionType() == 0) {
                        conditionPopup.dismissPopup();
                    }
                    else {
                        conditionPopup.dismissPopup();
                        conditionPopup.setOptions(gradeOptions, conditionValues[0]);
                        conditionPopup.setConditionType(0);
                        conditionPopup.showPopup(layoutCondition, 0, 3);
                        gradeCondition.expand();
                    }
                }
                else {
                    conditionPopup.dismissPopup();
                    conditionPopup.setOptions(gradeOptions, conditionValues[0]);
                    conditionPopup.setConditionType(0);
                    conditionPopup.showPopup(layoutCondition, 0, 3);
                    gradeCondition.expand();
                }
            }
        });

        kindsCondition = (ConditionView) findViewById(R.id.condition_kinds);
        kindsCondition.setConditionName("体裁");
        kindsCondition.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (conditionPopup.isPopupShowing()) {
                    if (conditionPopup.getConditionType() == 1) {
                        conditionPopup.dismissPopup();
                    }
                    else {
                        conditionPopup.dismissPopup();
                        conditionPopup.setOptions(kindOptions, conditionValues[1]);
                        conditionPopup.setConditionType(1);
                        conditionPopup.showPopup(layoutCondition, 0, 3);
                        kindsCondition.expand();
                    }
                }
                else {
                    conditionPopup.dismissPopup();
                    conditionPopup.setOptions(kindOptions, conditionValues[1]);
                    conditionPopup.setConditionType(1);
                    conditionPopup.showPopup(layoutCondition, 0, 3);
                    kindsCondition.expand();
                }
            }
        });

        numbersCondition = (ConditionView) findViewById(R.id.condition_numbers);
        numbersCondition.setConditionName("字数");
        numbersCondition.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (conditionPopup.isPopupShowing()) {
                    if (conditionPopup.getConditionType() == 2) {
                        conditionPopup.dismissPopup();
                    }
                    else {
                        conditionPopup.dismissPopup();
                        conditionPopup.setOptions(numberOptions, conditionValues[2]);
                        conditionPopup.setConditionType(2);
                        conditionPopup.showPopup(layoutCondition, 0, 3);
                        numbersCondition.expand();
                    }
                }
                else {
                    conditionPopup.dismissPopup();
                    conditionPopup.setOptions(numberOptions, conditionValues[2]);
                    conditionPopup.setConditionType(2);
                    conditionPopup.showPopup(layoutCondition, 0, 3);
                    numbersCondition.expand();
                }
            }
        });

        // Runs last because the chip listeners above use conditionPopup and the hot-tag taps use
        // searchBar, and both of those must exist by then.
        initConditionPopup();
        addHotQueryTags();
    }

    /**
     * 显示搜索准备界面
     */
    private void showPrepareState() {
        switchState(STATE_PREPARE);
    }

    /**
     * 初始化筛选条件选项和筛选弹窗
     */
    private void initConditionPopup() {
        // The option lists survive repeat calls without duplicate entries. The popup itself is
        // created anew on each call.
        if (gradeOptions == null) {
            gradeOptions = new GradeOptions();
            gradeOptions.addOption("不限");
            gradeOptions.addOption("小学");
            gradeOptions.addOption("初中");
            gradeOptions.addOption("高中");
        }

        if (kindOptions == null) {
            kindOptions = new GradeOptions();
            kindOptions.addOption("不限");
            kindOptions.addOption("写人");
            kindOptions.addOption("叙事");
            kindOptions.addOption("写景");
            kindOptions.addOption("状物");
            kindOptions.addOption("议论文");
            kindOptions.addOption("读后感");
            kindOptions.addOption("散文");
            kindOptions.addOption("说明文");
            kindOptions.addOption("应用文");
            kindOptions.addOption("书信");
            kindOptions.addOption("日记");
            kindOptions.addOption("小说");
            kindOptions.addOption("其他");
        }

        if (numberOptions == null) {
            numberOptions = new GradeOptions();
            numberOptions.addOption("不限");
            // For options added with addOptionWithValue, the value sent to the server differs from
            // the label. Here "200以下" sends "0-200" and "800以上" sends "800".
            numberOptions.addOptionWithValue("200以下", "0-200");
            numberOptions.addOption("200-400");
            numberOptions.addOption("400-600");
            numberOptions.addOption("600-800");
            numberOptions.addOptionWithValue("800以上", "800");
        }

        conditionPopup = new GradeFilterPopup(this);
        conditionPopup.setSelectListener(new GradeFilterPopup.OnSelectListener() {

            @Override
            public void onSelect(String name, String filter, int tag) {
                // The tag selects the conditionValues slot. The search starts before the chip
                // label changes, and it already uses the new filter.
                switch (tag) {
                    case 0:
                        conditionValues[0] = filter;
                        searchCurrentQuery(LOAD_REFRESH);
                        // Choosing 不限 clears the saved grade and both mirror fields.
                        // conditionValues[0] keeps the string 不限, which gives the same filter
                        // segment as an empty value.
                        if (TextUtils.equals(filter, "不限")) {
                            gradeCondition.setConditionName("年级");
                            PrefsHelper.getInstance()
                                    .removeFirst("SP_FIRST_CHINESE_COMPOSITION_SEARCH_GRADE_DISPLAY")
                                    .removeFirst("SP_FIRST_CHINESE_COMPOSITION_SEARCH_GRADE_REALL")
                                    .commit();
                            gradeRealValue = "";
                            gradeDisplayValue = "";
                        }
                        else {
                            gradeCondition.setConditionName(name);
                            saveGradeCondition(name, filter);
                        }
                        break;
                    case 1:
                        conditionValues[1] = filter;
                        searchCurrentQuery(LOAD_REFRESH);
                        if (TextUtils.equals(filter, "不限")) {
                            kindsCondition.setConditionName("体裁");
                        }
                        else {
                            kindsCondition.setConditionName(name);
                        }
                        break;
                    case 2:
                        conditionValues[2] = filter;
                        searchCurrentQuery(LOAD_REFRESH);
                        if (TextUtils.equals(filter, "不限")) {
                            numbersCondition.setConditionName("字数");
                        }
                        else {
                            numbersCondition.setConditionName(name);
                        }
                        break;
                }
            }
        });

        // All three chips collapse on dismiss, since the shared popup doesn't track which chip
        // expanded it.
        conditionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                gradeCondition.collapse();
                kindsCondition.collapse();
                numbersCondition.collapse();
            }
        });
    }

    /**
     * 重置搜索条件
     */
    private void resetConditions() {
        conditionValues = new String[3];
    }

    /**
     * 清除搜索历史记录
     */
    private void clearSearchHistory() {
        // The in-memory list, the adapter and every stored history row are cleared together.
        // Because getCount returns 0 for an empty list, the clear row disappears too.
        historyList.clear();
        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }
        new SearchHistory().deleteAll();
    }

    /**
     * 收起键盘
     */
    private void hideKeyboard() {
        // getCurrentFocus is null when no view has focus, and in that case no keyboard is closed.
        if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 搜索历史的adapter,最后一项为清除历史
     */
    class SearchHistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The extra slot is the clear row. For example, three entries give a count of 4 with
            // the clear row at position 3, and no entries give 0, so the clear row isn't shown.
            return historyList.isEmpty() ? 0 : historyList.size() + 1;
        }

        @Override
        public Object getItem(int sign) {
            return historyList.get(sign);
        }

        @Override
        public long getItemId(int sign) {
            return sign;
        }

        @Override
        public int getItemViewType(int position) {
            int lastPosition = getCount() - 1;
            // Only the final position uses view type 1, and getViewTypeCount returns 2, so
            // recycled views are never mixed between the two layouts.
            return position == lastPosition ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(ChineseCompositionSearchActivity.this).inflate(
                            R.layout.layout_search_history_item, null, false);
                    holder = new ViewHolder();
                    holder.titleView = (TextView) convertView.findViewById(R.id.search_history_item_tv);
                    convertView.setTag(holder);
                }
                else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Type-0 positions are always below historyList.size(), because the only extra
                // position is the last one.
                holder.titleView.setText(historyList.get(position));
            }
            else {
                // The clear row is inflated again every time and doesn't use convertView or a
                // holder.
                convertView = LayoutInflater.from(ChineseCompositionSearchActivity.this).inflate(
                        R.layout.item_composition_history_clear, null, false);
            }
            return convertView;
        }

        class ViewHolder {
            TextView titleView;
        }

    }

    /**
     * 读取搜索历史
     */
    private void loadSearchHistory() {
        SearchHistory searchHistory = new SearchHistory();
        List<SearchHistory> list = searchHistory.query(this,
                new String[] {
                    "search_history_content"
                },
                null, null, "search_time" + " DESC");
        historyList.clear();
        // Only the ten newest rows are loaded. With fewer stored rows, all of them are taken in
        // search_time DESC order.
        for (int i = 0; i < (list.size() <= 10 ? list.size() : 10); i++) {
            SearchHistory history = list.get(i);
            String trueSearchString = history.search_history_content;

            if (TextUtils.equals(trueSearchString, "null" + "//")
                    || TextUtils.equals(trueSearchString, "NULL" + "//")) {

                // Removing the last two characters undoes the "//" suffix that saveSearchHistory
                // adds to the literal strings null and NULL.
                trueSearchString = trueSearchString.substring(0, trueSearchString.length() - 2);
            }

            historyList.add(i, trueSearchString);
        }

        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getLayoutId() {
        // The ids looked up in initContentView and onCreate must all belong to this layout.
        return R.layout.activity_chinese_composition_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findViewById is used only after super.onCreate, because the views are not available
        // before the base class sets up the activity.
        super.onCreate(savedInstanceState);
        hideActionBar();
        setStatusBarHoldView(findViewById(R.id.statusbar_composition));
        // Intent data and saved preferences are read before the views are inflated because
        // initContentView relies on them.
        loadInitialData();
        initContentView();
        // The screen opens on the prepare view with tags and history, and the results layout stays
        // hidden until the first search.
        showPrepareState();
    }
}
