/*
 * Runs an English composition search screen with two panels. It starts on a prepare panel that
 * shows hot queries passed in by the launching intent and up to ten stored search history entries.
 * It switches to a result panel when a search comes from the search bar, a history row or a hot
 * tag. Every search goes through searchCompositions, which builds a grade query from gradeValues
 * and a page cursor from the shared compositions list, then calls
 * NetworkManager2.searchPapersByLang with a success and an error listener. On success
 * appendCompositions replaces or extends that list and updates the adapter. The grade popup writes
 * gradeValues[0] and saves the choice in preferences, so the next launch restores it.
 */
package com.lorvifen.homework.activity;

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

import unnamed.NetworkManager2;
import unnamed.PrefsHelper;
import unnamed.ToastUtil;
import unnamed.SearchHistoryEntity;
import unnamed.GradeFilterPopup;
import unnamed.SearchTagView;
import com.android.volley.Response;
import unnamed.GradeOptions;
import unnamed.CompositionPaper;
import unnamed.CompositionAdapter;
import unnamed.Composition;

public class EnglishCompositionSearchActivity extends BackActionBarActivity {
    /**
     * Values understood by showState; any other value falls through the switch and changes no
     * view.
     */
    private static final int STATE_PREPARE = 1;
    private static final int STATE_SEARCH_DONE = 2;
    private static final int STATE_LOADING = 3;
    private static final int STATE_LOADED = 4;
    private static final int CONDITION_COUNT = 1;
    /**
     * Page types passed through searchCompositions: LOAD_REFRESH restarts at cursor "0" and clears
     * the list, while LOAD_MORE uses the id of the last loaded composition as the cursor and
     * appends.
     */
    private static final int LOAD_REFRESH = 0;
    private static final int LOAD_MORE = 1;
    /**
     * Built once in initConditionPopup with four labels, and reused each time the grade popup
     * opens.
     */
    private GradeOptions gradeOptions;
    /**
     * Stops scroll-triggered paging. It is set true as soon as onScroll fires a load-more, so only
     * one request goes out per visit to the bottom. It is also set true when a page comes back
     * empty, and it is reset to false only when appendCompositions receives a non-empty page.
     */
    private boolean reachedEnd;
    /**
     * Mirrors the two grade preference keys. Both must be non-empty for the saved grade to be
     * restored into gradeValues[0].
     */
    private String savedGradeValue;
    private String savedGradeDisplay;
    private LinearLayout prepareLayout;
    private LinearLayout searchDoneLayout;
    private LoadingView loadingView;
    private SearchBar searchBar;
    private TextView cancelView;
    private CustomListView historyListView;
    private LinearLayout hotSearchLayout;
    private LinearLayout hotSearchLayout2;
    private PullToRefreshListView compositionList;
    private List<Composition> compositions;
    private CompositionAdapter compositionAdapter;
    private TextView emptyView;
    private LinearLayout conditionLayout;
    private ConditionView gradeCondition;
    private GradeFilterPopup gradeFilter;
    private EnglishCompositionSearchActivity.SearchHistoryAdapter historyAdapter;
    /**
     * Shared with historyAdapter. It holds at most ten entries, newest first, after
     * loadSearchHistory, and saveSearchHistory writes only to storage, not to this list.
     */
    private List<String> historyList;
    private List<String> hotQueries;
    /**
     * Single-element array. Element 0 holds the chosen grade type, or null when none is set, and
     * searchCompositions turns null or empty into "不限".
     */
    private String[] gradeValues;

    /**
     * The adapter and lists are created here, before onCreate, so initContentView can attach the
     * adapter and loadInitialData can fill hotQueries.
     */
    public EnglishCompositionSearchActivity() {
        this.historyAdapter = new EnglishCompositionSearchActivity.SearchHistoryAdapter();
        this.historyList = new ArrayList();
        this.hotQueries = new ArrayList();
        this.gradeValues = new String[1];
    }

    /**
     * Empties the in-memory list first, so the adapter's count drops to 0 and the clear row
     * vanishes too; then it removes every stored history row.
     */
    private void clearSearchHistory() {
        this.historyList.clear();
        if (this.historyAdapter != null) {
            this.historyAdapter.notifyDataSetChanged();
        }

        new SearchHistoryEntity().deleteAll();
    }

    private void hideKeyboard() {
        if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager)this.getSystemService("input_method");
            // The flag value 2 is InputMethodManager.HIDE_NOT_ALWAYS. The whole call only runs
            // when some view has focus and is attached to a window.
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 2);
        }

    }

    private void loadInitialData() {
        // The launching intent must carry this string array; without it Arrays.asList receives
        // null and throws.
        String[] hotQueryList = this.getIntent().getStringArrayExtra("hot_query_list");
        this.hotQueries.addAll(Arrays.asList(hotQueryList));
        this.loadSearchHistory();
        // An empty default means no grade was saved; initContentView checks both values before
        // using them.
        this.savedGradeValue = PrefsHelper.getInstance().getFirstString("SP_FIRST_ENGLISH_COMPOSITION_SEARCH_GRADE_REALL", "");
        this.savedGradeDisplay = PrefsHelper.getInstance().getFirstString("SP_FIRST_ENGLISH_COMPOSITION_SEARCH_GRADE_DISPLAY", "");
    }

    private void initContentView() {
        this.prepareLayout = (LinearLayout)this.findViewById(R.id.layout_prepare);
        this.searchDoneLayout = (LinearLayout)this.findViewById(R.id.layout_search_done);
        this.loadingView = (LoadingView)this.findViewById(R.id.layout_loading);
        // Action 0 is ACTION_DOWN. Returning false lets the touch still reach the result list and
        // other children.
        this.searchDoneLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == 0) {
                    EnglishCompositionSearchActivity.this.hideKeyboard();
                }

                return false;
            }
        });
        this.hotSearchLayout = (LinearLayout)this.findViewById(R.id.layout_hot_search);
        this.hotSearchLayout2 = (LinearLayout)this.findViewById(R.id.layout_hot_search2);
        this.searchBar = (SearchBar)this.findViewById(R.id.search_bar);
        this.searchBar.setOnSearchListener(new SearchBar.OnSearchListener() {
            @Override
            public void onSearch(String searchQuery) {
                // Whitespace-only queries only refocus the bar. A non-blank query is sent
                // untrimmed, and searchCompositions shows the loading view before showState
                // switches the panel.
                if(!TextUtils.isEmpty(searchQuery.trim())) {
                    EnglishCompositionSearchActivity.this.searchCompositions(searchQuery, EnglishCompositionSearchActivity.this.gradeValues, LOAD_REFRESH);
                    EnglishCompositionSearchActivity.this.hideKeyboard();
                    EnglishCompositionSearchActivity.this.saveSearchHistory(searchQuery);
                    EnglishCompositionSearchActivity.this.showState(STATE_SEARCH_DONE);
                } else {
                    EnglishCompositionSearchActivity.this.searchBar.requestFocus();
                }

            }
        });
        this.cancelView = (TextView)this.findViewById(R.id.tvCancel);
        this.cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EnglishCompositionSearchActivity.this.hideKeyboard();
                EnglishCompositionSearchActivity.this.finish();
            }
        });
        this.historyListView = (CustomListView)this.findViewById(R.id.search_history_list_view);
        this.historyListView.setAdapter(this.historyAdapter);
        this.historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Type 1 is the trailing clear row. Any other position indexes historyList
                // directly, because the clear row comes after every entry.
                if(EnglishCompositionSearchActivity.this.historyAdapter.getItemViewType(position) == 1) {
                    EnglishCompositionSearchActivity.this.clearSearchHistory();
                } else {
                    // Saving the tapped entry again updates its stored time, so it sorts first the
                    // next time history is loaded.
                    EnglishCompositionSearchActivity.this.searchCompositions(EnglishCompositionSearchActivity.this.historyList.get(position), EnglishCompositionSearchActivity.this.gradeValues, LOAD_REFRESH);
                    EnglishCompositionSearchActivity.this.searchBar.setSearchStr(EnglishCompositionSearchActivity.this.historyList.get(position));
                    EnglishCompositionSearchActivity.this.saveSearchHistory(EnglishCompositionSearchActivity.this.historyList.get(position));
                    EnglishCompositionSearchActivity.this.showState(STATE_SEARCH_DONE);
                    EnglishCompositionSearchActivity.this.hideKeyboard();
                }

            }
        });
        ((CustomScrollView)this.findViewById(R.id.scroll_view_prepare)).setOnScrollListener(new CustomScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy) {
                EnglishCompositionSearchActivity.this.hideKeyboard();
            }
        });
        ((CustomScrollView)this.findViewById(R.id.scroll_view_prepare)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == 0) {
                    EnglishCompositionSearchActivity.this.hideKeyboard();
                }

                return false;
            }
        });
        this.compositionList = (PullToRefreshListView)this.findViewById(R.id.ptr_composition_main_list);
        this.compositions = new ArrayList();
        this.compositionAdapter = new CompositionAdapter(this, this.compositions);
        // Only pull-up loading is enabled, so onPullUpToRefresh is the path a user gesture takes
        // here.
        this.compositionList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        this.compositionList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                EnglishCompositionSearchActivity.this.searchCurrentQuery(LOAD_REFRESH);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                EnglishCompositionSearchActivity.this.searchCurrentQuery(LOAD_MORE);
            }
        });
        this.compositionList.setAdapter(this.compositionAdapter);
        this.compositionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the list header
                if(position - 1 < EnglishCompositionSearchActivity.this.compositions.size() && EnglishCompositionSearchActivity.this.compositions.get(position - 1) instanceof CompositionPaper) {
                    // The list header shifts positions by one, so tapping position 3 opens
                    // compositions.get(2). Items that are not CompositionPaper are ignored.
                    CompositionPaper composition = (CompositionPaper)EnglishCompositionSearchActivity.this.compositions.get(position - 1);
                    EnglishCompositionSearchActivity.this.openCompositionDetail(composition.id, composition.url);
                }

            }
        });
        this.compositionList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires once the last visible row reaches the total count, for example first 5
                // plus 6 visible against 11 total. The reachedEnd flag is set after the request so
                // repeated scroll callbacks do not send more.
                if(firstVisibleItem + visibleItemCount >= totalItemCount && !EnglishCompositionSearchActivity.this.reachedEnd) {
                    EnglishCompositionSearchActivity.this.compositionList.setRefreshing();
                    EnglishCompositionSearchActivity.this.searchCurrentQuery(LOAD_MORE);
                    EnglishCompositionSearchActivity.this.reachedEnd = true;
                }

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The keyboard hides as soon as the user drags the list.
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    EnglishCompositionSearchActivity.this.hideKeyboard();
                }

            }
        });
        this.emptyView = (TextView)this.findViewById(R.id.tv_empty);
        this.conditionLayout = (LinearLayout)this.findViewById(R.id.layout_condition);
        this.gradeCondition = (ConditionView)this.findViewById(R.id.condition_grade);
        // The saved grade is shown and applied only when both its label and its value exist;
        // otherwise the default "年级" label is shown and gradeValues[0] stays null.
        if(!TextUtils.isEmpty(this.savedGradeDisplay) && !TextUtils.isEmpty(this.savedGradeValue)) {
            this.gradeCondition.setConditionName(this.savedGradeDisplay);
            this.gradeValues[0] = this.savedGradeValue;
        } else {
            this.gradeCondition.setConditionName("年级");
        }

        this.gradeCondition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Condition type 0 is the grade filter. A click while the grade popup is open
                // closes it. Otherwise the popup is rebuilt with the current selection marked and
                // shown under conditionLayout. The condition view expands, and the dismiss
                // listener collapses it again.
                if(EnglishCompositionSearchActivity.this.gradeFilter.isPopupShowing() && EnglishCompositionSearchActivity.this.gradeFilter.getConditionType() == 0) {
                    EnglishCompositionSearchActivity.this.gradeFilter.dismissPopup();
                } else {
                    EnglishCompositionSearchActivity.this.gradeFilter.dismissPopup();
                    EnglishCompositionSearchActivity.this.gradeFilter.setOptions(EnglishCompositionSearchActivity.this.gradeOptions, EnglishCompositionSearchActivity.this.gradeValues[0]);
                    EnglishCompositionSearchActivity.this.gradeFilter.setConditionType(0);
                    EnglishCompositionSearchActivity.this.gradeFilter.showBelow(EnglishCompositionSearchActivity.this.conditionLayout, 0, 3);
                    EnglishCompositionSearchActivity.this.gradeCondition.expand();
                }

            }
        });
        this.initConditionPopup();
        this.addHotQueryTags();
    }

    /**
     * Must run after gradeCondition is assigned, because the selection and dismiss listeners
     * update that view.
     */
    private void initConditionPopup() {
        if (this.gradeOptions == null) {
            this.gradeOptions = new GradeOptions();
            this.gradeOptions.addOption("不限");
            this.gradeOptions.addOption("小学");
            this.gradeOptions.addOption("初中");
            this.gradeOptions.addOption("高中");
        }

        this.gradeFilter = new GradeFilterPopup(this);
        this.gradeFilter.setOnConditionSelectedListener(new GradeFilterPopup.OnConditionSelectedListener() {
            @Override
            public void onConditionSelected(String gradeDisplay, String gradeType, int conditionType) {
                switch(conditionType) {
                    case 0:
                        // gradeValues[0] is written before searchCurrentQuery so the new request
                        // uses the chosen grade. For "不限" the value stays "不限", the same text
                        // searchCompositions would substitute for an empty grade.
                        EnglishCompositionSearchActivity.this.gradeValues[0] = gradeType;
                        EnglishCompositionSearchActivity.this.searchCurrentQuery(LOAD_REFRESH);
                        if(!TextUtils.equals(gradeType, "不限")) {
                            EnglishCompositionSearchActivity.this.gradeCondition.setConditionName(gradeDisplay);
                            EnglishCompositionSearchActivity.this.saveGradePreference(gradeDisplay, gradeType);
                            break;
                        }

                        // "不限" means no grade filter, so the saved grade is dropped
                        EnglishCompositionSearchActivity.this.gradeCondition.setConditionName("年级");
                        // Both keys are removed in one commit, and the fields are cleared to
                        // match, so the next launch shows the default label.
                        PrefsHelper.getInstance().remove("SP_FIRST_ENGLISH_COMPOSITION_SEARCH_GRADE_DISPLAY").remove("SP_FIRST_ENGLISH_COMPOSITION_SEARCH_GRADE_REALL").commit();
                        EnglishCompositionSearchActivity.this.savedGradeValue = "";
                        EnglishCompositionSearchActivity.this.savedGradeDisplay = "";
                        break;
                    default:
                        break;
                }

            }
        });
        this.gradeFilter.setDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                EnglishCompositionSearchActivity.this.gradeCondition.collapse();
            }
        });
    }

    private void loadSearchHistory() {
        // Entries come back newest first by search_time. The loop keeps at most ten, so 15 stored
        // rows yield the first 10.
        ArrayList dbHistoryList = (new SearchHistoryEntity()).query(this, new String[]{"search_history_content"}, null, null, "search_time DESC");
        this.historyList.clear();

        for(int i = 0; i < (dbHistoryList.size() <= 10?dbHistoryList.size():10); ++i) {
            String temp = ((SearchHistoryEntity)dbHistoryList.get(i)).search_history_content;
            // "null" and "NULL" are stored with a "//" suffix, see saveSearchHistory
            if(TextUtils.equals(temp, "null//") || TextUtils.equals(temp, "NULL//")) {
                // Keeping the first four characters strips the suffix, so "NULL//" shows as
                // "NULL".
                temp = temp.substring(0, 4);
            }

            this.historyList.add(i, temp);
        }

        if(this.historyAdapter != null) {
            this.historyAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Replaces the array instead of clearing element 0. Its null element is then sent as "不限" by
     * searchCompositions.
     */
    private void resetConditions() {
        this.gradeValues = new String[1];
    }

    private void openCompositionDetail(String paperID, String paperUrl) {
        Intent intent = new Intent(this, EnglishCompositionDetailActivity.class);
        intent.putExtra("composition_id", paperID);
        intent.putExtra("composition_url", paperUrl);
        // composition_type 1 is sent with every detail request from this screen.
        intent.putExtra("composition_type", 1);
        this.startActivity(intent);
    }

    /**
     * Writes label and value in one commit and mirrors them in the fields, so later checks of
     * savedGradeValue match storage.
     */
    private void saveGradePreference(String gradeDisplay, String gradeType) {
        PrefsHelper.getInstance().putFirstString("SP_FIRST_ENGLISH_COMPOSITION_SEARCH_GRADE_DISPLAY", gradeDisplay).putFirstString("SP_FIRST_ENGLISH_COMPOSITION_SEARCH_GRADE_REALL", gradeType).commit();
        this.savedGradeValue = gradeType;
        this.savedGradeDisplay = gradeDisplay;
    }

    private void saveSearchHistory(String content) {
        SearchHistoryEntity searchHistory = new SearchHistoryEntity();
        // "null" and "NULL" get a "//" suffix before they are stored
        if(TextUtils.equals(content, "null") || TextUtils.equals(content, "NULL")) {
            content = content + "//";
        }

        searchHistory.search_history_content = content;
        searchHistory.search_time = System.currentTimeMillis();
        // Updating by content first keeps each query stored once. Only when no row matched is a
        // new row inserted, and either way it carries the latest time.
        int searchHistoryNum = searchHistory.update("search_history_content=?", new String[]{content});
        if(searchHistoryNum == 0) {
            searchHistory.insert();
        }

    }

    /**
     * Does nothing for a blank query. Only a refresh shows the loading view; load-more keeps the
     * current list on screen while the next page is fetched.
     */
    private void searchCompositions(String searchQuery, String[] searchGradeValues, final int pageType) {
        if(!TextUtils.isEmpty(searchQuery.trim())) {
            if(pageType == LOAD_REFRESH) {
                this.showState(STATE_LOADING);
            }

            String gradeQuery = "";
            int i;
            // With a one-element array, a null or empty grade becomes "不限" and any other value is
            // used as is: {"初中"} gives "初中" and {null} gives "不限". The "_" joiner goes only
            // between elements, so it never appears for a single element.
            if(searchGradeValues != null && searchGradeValues.length == 1) {
                StringBuilder gradeBuilder = new StringBuilder();

                for(i = 0; i < searchGradeValues.length; ++i) {
                    if(TextUtils.isEmpty(searchGradeValues[i])) {
                        gradeBuilder.append("不限");
                    } else {
                        gradeBuilder.append(searchGradeValues[i]);
                    }

                    if(i != searchGradeValues.length - 1) {
                        gradeBuilder.append("_");
                    }
                }

                gradeQuery = gradeBuilder.toString();
            } else {
                // A null array, or one of another length, always yields "不限": the loop runs once
                // with i equal to 0, so no "_" is appended.
                StringBuilder gradeBuilder = new StringBuilder();

                for(i = 0; i < 1; ++i) {
                    gradeBuilder.append("不限");
                    if(i != 0) {
                        gradeBuilder.append("_");
                    }
                }

                gradeQuery = gradeBuilder.toString();
            }

            // Example: refresh sends "0". Load-more after a last item with id "812" sends "812".
            // Load-more on an empty list stays at "0".
            String pageCursor = "0";
            if(pageType == LOAD_REFRESH) {
                pageCursor = "0";
            } else if(this.compositions != null && !this.compositions.isEmpty()) {
                pageCursor = this.compositions.get(this.compositions.size() - 1).id;
            }

            NetworkManager2.getInstance().searchPapersByLang(searchQuery, gradeQuery, pageCursor, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // Only status 0 counts as success, and a missing status defaults to 1000,
                        // which fails. A missing "meta" or "data" object throws JSONException,
                        // which is handled the same way as a failed status.
                        if(json.getJSONObject("meta").optInt("status", 1000) == 0) {
                            JSONObject dataObj = json.getJSONObject("data");
                            JSONArray attachmentArray = dataObj.optJSONArray("paper");
                            // A null parse result skips appendCompositions, so no view is updated
                            // for that response.
                            List compositions = Composition.parseList(attachmentArray);
                            if(compositions != null) {
                                EnglishCompositionSearchActivity.this.appendCompositions(compositions, pageType);
                            }
                        } else {
                            EnglishCompositionSearchActivity.this.showState(STATE_LOADED);
                            ToastUtil.show("作文获取失败,请检查网络后重试");
                        }
                    } catch (JSONException e) {
                        EnglishCompositionSearchActivity.this.showState(STATE_LOADED);
                        ToastUtil.show("作文获取失败,请检查网络后重试");
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    EnglishCompositionSearchActivity.this.showState(STATE_LOADED);
                    ToastUtil.show("作文获取失败,请检查网络后重试");
                }
            });
            // Runs as soon as searchPapersByLang returns. appendCompositions calls it again once a
            // page has been applied.
            this.compositionList.onRefreshComplete();
        }
    }

    /**
     * Switches back from the loading view first. A refresh then clears the list so the new page
     * replaces it, while load-more keeps existing items.
     */
    private void appendCompositions(List<Composition> newCompositions, int pageType) {
        this.showState(STATE_LOADED);
        if(pageType == LOAD_REFRESH) {
            this.compositions.clear();
        }

        // An empty page sets reachedEnd, which stops scroll-triggered loading. The "no more" toast
        // appears only when items are already shown, so an empty first result falls through to the
        // empty view.
        if(!newCompositions.isEmpty()) {
            this.reachedEnd = false;
            this.compositions.addAll(newCompositions);
        } else {
            this.reachedEnd = true;
            if(!this.compositions.isEmpty()) {
                ToastUtil.show("没有更多了");
            }
        }

        this.refreshCompositionList(pageType);
        this.compositionList.onRefreshComplete();
    }

    /**
     * After notifying the adapter, a refresh jumps back to the first row. The count check then
     * decides between the list and emptyView, overriding the list visibility that STATE_LOADED
     * set.
     */
    private void refreshCompositionList(int pageType) {
        if(this.compositionAdapter != null) {
            this.compositionAdapter.notifyDataSetChanged();
            if(pageType == LOAD_REFRESH) {
                ((ListView)this.compositionList.getRefreshableView()).setSelection(0);
            }

            // Counts the adapter, not the compositions list, so an empty result shows emptyView
            // and hides the list.
            if(this.compositionAdapter.getCount() == 0) {
                this.compositionList.setVisibility(View.GONE);
                this.emptyView.setVisibility(View.VISIBLE);
            } else {
                this.compositionList.setVisibility(View.VISIBLE);
                this.emptyView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Repeats the search with whatever text the search bar now holds and the current gradeValues.
     * Pull-up, scroll paging, grade changes and hot tags all use it.
     */
    private void searchCurrentQuery(int pageType) {
        this.searchCompositions(this.searchBar.getSearchStr(), this.gradeValues, pageType);
    }

    /**
     * Lays hot queries into at most two rows. Each tag is measured with an UNSPECIFIED spec to get
     * its natural width, and 16dp is added for its two 8dp margins. A row is full once the running
     * total reaches the screen width minus 20dp.
     */
    private void addHotQueryTags() {
        int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int hotQueryListWidth = 0;

        // hot queries fill the first row, the rest go to the second row
        int i;
        // Example with a 1000px limit and tags that total 300px each with margins: 300, 600 and
        // 900 fit, and the fourth reaches 1200. The loop breaks with i pointing at that fourth
        // tag, which has not been added, so it starts the second row.
        for(i = 0; i < this.hotQueries.size(); ++i) {
            SearchTagView tagView = new SearchTagView(this);
            final String queryText = this.hotQueries.get(i);
            tagView.setText(queryText);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = LejentUtils.dpToPx(8);
            lp.rightMargin = LejentUtils.dpToPx(8);
            tagView.setLayoutParams(lp);
            tagView.measure(unspecifiedSpec, unspecifiedSpec);
            hotQueryListWidth += tagView.getMeasuredWidth() + LejentUtils.dpToPx(16);
            // The tag that overflows is dropped before its click listener and addView, and i is
            // left on its index.
            if(hotQueryListWidth >= LejentUtils.getScreenWidth() - LejentUtils.dpToPx(20)) {
                break;
            }

            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EnglishCompositionSearchActivity.this.searchBar.setSearchStr(queryText);
                    EnglishCompositionSearchActivity.this.searchCurrentQuery(LOAD_REFRESH);
                    EnglishCompositionSearchActivity.this.saveSearchHistory(queryText);
                    EnglishCompositionSearchActivity.this.showState(STATE_SEARCH_DONE);
                    EnglishCompositionSearchActivity.this.hideKeyboard();
                }
            });
            this.hotSearchLayout.addView(tagView);
        }

        // Every query fit on the first row, which includes an empty hot query list, so the second
        // row is hidden.
        if(i == this.hotQueries.size()) {
            this.hotSearchLayout2.setVisibility(View.GONE);
            return;
        }

        // The running width restarts for the second row, and i continues from the first tag that
        // did not fit.
        hotQueryListWidth = 0;

        while(i < this.hotQueries.size()) {
            SearchTagView tagView = new SearchTagView(this);
            final String queryText = this.hotQueries.get(i);
            tagView.setText(queryText);
            LinearLayout.LayoutParams lp_ = new LinearLayout.LayoutParams(-2, -2);
            lp_.leftMargin = LejentUtils.dpToPx(8);
            lp_.rightMargin = LejentUtils.dpToPx(8);
            tagView.setLayoutParams(lp_);
            tagView.measure(unspecifiedSpec, unspecifiedSpec);
            hotQueryListWidth += tagView.getMeasuredWidth() + LejentUtils.dpToPx(16);
            // Overflow on the second row ends the loop, so that query and any after it are not
            // shown.
            if(hotQueryListWidth >= LejentUtils.getScreenWidth() - LejentUtils.dpToPx(20)) {
                break;
            }

            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EnglishCompositionSearchActivity.this.searchBar.setSearchStr(queryText);
                    EnglishCompositionSearchActivity.this.searchCurrentQuery(LOAD_REFRESH);
                    EnglishCompositionSearchActivity.this.saveSearchHistory(queryText);
                    EnglishCompositionSearchActivity.this.showState(STATE_SEARCH_DONE);
                    EnglishCompositionSearchActivity.this.hideKeyboard();
                }
            });
            this.hotSearchLayout2.addView(tagView);
            ++i;
        }

    }

    /**
     * Opens on the prepare panel; it only delegates to showState.
     */
    private void showPrepareState() {
        this.showState(STATE_PREPARE);
    }

    /**
     * STATE_PREPARE and STATE_SEARCH_DONE switch between the prepare and result panels.
     * STATE_LOADING and STATE_LOADED switch the loading view against the list inside the result
     * panel.
     */
    private void showState(int state) {
        switch(state) {
            case STATE_PREPARE:
                this.prepareLayout.setVisibility(View.VISIBLE);
                this.searchDoneLayout.setVisibility(View.GONE);
                // Also stops the loading animation, so going back to the prepare panel never
                // leaves it running.
                this.loadingView.stopLoading();
                break;
            case STATE_SEARCH_DONE:
                this.prepareLayout.setVisibility(View.GONE);
                this.searchDoneLayout.setVisibility(View.VISIBLE);
                break;
            case STATE_LOADING:
                this.loadingView.setVisibility(View.VISIBLE);
                this.compositionList.setVisibility(View.GONE);
                this.loadingView.startLoading();
                break;
            case STATE_LOADED:
                this.loadingView.setVisibility(View.GONE);
                this.compositionList.setVisibility(View.VISIBLE);
                this.loadingView.stopLoading();
                break;
            default:
                break;
        }

    }

    /**
     * Layout resource for this screen, returned to the base class.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_english_composition_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.hideActionBar();
        this.setStatusBarHoldView(this.findViewById(R.id.statusbar_composition));
        // This must run before initContentView, which reads the saved grade fields and uses
        // hotQueries through addHotQueryTags.
        this.loadInitialData();
        this.initContentView();
        // The screen opens on the prepare panel with history and hot tags visible.
        this.showPrepareState();
    }

    /**
     * Rows are the history entries followed by one clear row. With 3 entries the count is 4 and
     * position 3 is the clear row. With no entries the count is 0, so no clear row is shown.
     */
    class SearchHistoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // one extra row at the end for "clear history"
            return EnglishCompositionSearchActivity.this.historyList.isEmpty()?0:EnglishCompositionSearchActivity.this.historyList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return EnglishCompositionSearchActivity.this.historyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * The last position is type 1. When history is empty the count is 0, so the value -1
         * matches no position.
         */
        @Override
        public int getItemViewType(int position) {
            return position == this.getCount() - 1?1:0;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            // Because there are two view types, the list recycles views by type, so a recycled
            // view for type 0 always carries a ViewHolder tag.
            if(this.getItemViewType(position) == 0) {
                EnglishCompositionSearchActivity.SearchHistoryAdapter.ViewHolder vh;
                if(contentView == null) {
                    contentView = LayoutInflater.from(EnglishCompositionSearchActivity.this).inflate(R.layout.layout_search_history_item, (ViewGroup)null, false);
                    vh = new EnglishCompositionSearchActivity.SearchHistoryAdapter.ViewHolder();
                    vh.textView = (TextView)contentView.findViewById(R.id.search_history_item_tv);
                    contentView.setTag(vh);
                } else {
                    vh = (EnglishCompositionSearchActivity.SearchHistoryAdapter.ViewHolder)contentView.getTag();
                }

                vh.textView.setText((CharSequence)EnglishCompositionSearchActivity.this.historyList.get(position));
            } else {
                // The clear row is inflated anew on every call and never reuses the recycled view.
                contentView = LayoutInflater.from(EnglishCompositionSearchActivity.this).inflate(R.layout.item_composition_history_clear, (ViewGroup)null, false);
            }

            return contentView;
        }

        /**
         * Caches the text view of a history row so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView textView;
        }
    }
}
