/*
 * Lists the user's collected words, fetched from the server a page at a time. A pull-up at the
 * list end, a tap on the status area, and onCreate all call loadCollectedWords. It posts a form
 * request with start_id set to lastId, appends each returned page to the shared words list, and
 * moves lastId to the last item's id. When offline, or when nothing has been loaded, the list is
 * swapped for a status layout. onEvent keeps the list in step with a word whose collected flag has
 * changed, matching entries by their word text.
 */
package com.lorvifen.homework.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.entity.EnglishWordEntity;
import com.lorvifen.homework.utils.LejentUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FormRequest;
import unnamed.NetworkManager;
import unnamed.ResultCodeParser;
import unnamed.StatusResult;
import unnamed.AppState;
import com.google.gson.Gson;
import unnamed.RequestListener;
import com.google.gson.reflect.TypeToken;
import unnamed.CollectedWordAdapter;

public class EnglishDictionaryCollectionActivity extends BackActionBarActivity {

    private List<EnglishWordEntity> words;

    private CollectedWordAdapter wordAdapter;

    /**
     * Id of the last word loaded, sent as start_id; 0 asks for the first page. It only moves
     * forward, so each load continues after the previous page.
     */
    private long lastId = 0;

    private PullToRefreshListView listView;

    private RelativeLayout networkStatusLayout;

    private TextView networkStatusText;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_english_dictionary_collection;
    }

    private void initContentView() {
        setActionBarTitle("单词本");

        listView = (PullToRefreshListView) findViewById(R.id.ptr_lv_english_dictionary);

        networkStatusLayout = (RelativeLayout) findViewById(R.id.rl_network_status);
        networkStatusText = (TextView) findViewById(R.id.tv_network_status);
    }

    private void initData() {
        // The list exists before the first request is queued so the callbacks can append to it.
        // The adapter is built afterwards, which is why onSuccess checks it for null.
        words = new ArrayList<EnglishWordEntity>();
        loadCollectedWords();
        wordAdapter = new CollectedWordAdapter(EnglishDictionaryCollectionActivity.this, words);
    }

    private void setupViews() {
        // Only pull-up at the list end is enabled, so loading happens in onPullUpToRefresh and the
        // pull-down handler is left empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 上拉加载更多
                loadCollectedWords();
            }
        });

        listView.setAdapter(wordAdapter);

        networkStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status area doubles as a retry button for the offline and empty states.
                loadCollectedWords();
            }
        });

    }

    private void loadCollectedWords() {
        // Offline, no request is made: the list is hidden and the status layout shown, with
        // whatever drawable and text it last had.
        if (!AppState.isNetworkAvailable()) {
            // 界面显示缺省页面
            networkStatusLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {

            // 此阶段显示正常界面
            networkStatusLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // 从 lastId 开始请求收藏的单词
            showProgress("加载中");
            // Pages are requested by start_id plus the common parameters; the server decides the
            // page size.
            FormRequest request = new FormRequest.Builder().setUrl(LejentUtils.API_BASE_URL + "/en_words/collection/")
                    .addParam("start_id", lastId).addCommonParams().setListener(new RequestListener<String>() {

                        @Override
                        public void onFailure(VolleyError error) {
                            dismissProgress();
                            // Both callbacks end the pull-to-refresh indicator, or the list would
                            // stay in its loading state.
                            listView.onRefreshComplete();
                            // A failure keeps any words already shown and shows the empty view
                            // only when nothing was loaded before.
                            if (words.isEmpty()) {
                                showEmptyView();
                            }
                        }

                        @Override
                        public void onSuccess(String response) {
                            dismissProgress();
                            listView.onRefreshComplete();
                            StatusResult result = ResultCodeParser.parseMetaResult(response);
                            if (result != null) {
                                // Only status 0 is handled. A null result or any other status
                                // leaves the list and lastId unchanged.
                                if (result.getStatus() == 0) {
                                    try {
                                        String e = ResultCodeParser.getExceptiveData(response);
                                        // The payload is a JSON object whose "words" field holds
                                        // an array, which Gson decodes into entities.
                                        JSONObject obj = new JSONObject(e);
                                        String w = obj.getString("words");
                                        List<EnglishWordEntity> t = new Gson().fromJson(w,
                                                new TypeToken<List<EnglishWordEntity>>() {
                                                }.getType());
                                        // 有数据时更新 lastId 并通知适配器
                                        if (t != null) {
                                            if (t.size() > 0) {
                                                // For example, a page with ids 41, 37 and 30 sets
                                                // lastId to 30, so the next pull-up sends start_id
                                                // 30. The last element is taken as returned, without
                                                // sorting.
                                                lastId = t.get(t.size() - 1).getId();
                                                words.addAll(t);
                                                if (wordAdapter != null) {
                                                    wordAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        }

                                        // 没有数据时显示缺省页面
                                        if (words.isEmpty()) {
                                            // Runs even after an empty page, so a first load with
                                            // no results shows the "nothing collected" state.
                                            showEmptyView();
                                        }
                                    } catch (JSONException ignored) {
                                    }
                                }
                            }
                        }
                    }).build();
            NetworkManager.getInstance().addToRequestQueue(request);

        }

    }

    /**
     * Reuses the offline status layout, replacing its drawable and text with the empty-collection
     * message.
     */
    private void showEmptyView() {
        // 界面显示缺省页面
        networkStatusLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        networkStatusText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.skin_normal_have_nothing, 0, 0);
        networkStatusText.setText("还没有收藏任何单词\u2511(￣Д ￣)\u250d");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are bound before initData because the first load already toggles the list and the
        // status layout.
        initContentView();
        initData();
        setupViews();
    }

    /**
     * Applies one changed word to the shown list; it does nothing until the list and adapter
     * exist.
     */
    public void onEvent(EnglishWordEntity english) {

        if (null == english || null == words || null == wordAdapter) {
            return;
        }

        // Collected 0 removes the first entry with the same word text, if there is one, and shows
        // the empty view when the list becomes empty.
        if (0 == english.getCollected()) {
            Iterator<EnglishWordEntity> iterator = words.listIterator();
            while (iterator.hasNext()) {
                EnglishWordEntity item = iterator.next();
                if (TextUtils.equals(item.getWord(), english.getWord())) {
                    iterator.remove();
                    wordAdapter.notifyDataSetChanged();
                    break;
                }
            }
            if (words.isEmpty()) {
                showEmptyView();
            }
        } else {
            // Any other value appends the word to the end unless an entry with the same text is
            // already there, so the list never gains duplicates this way.
            boolean hasItem = false;
            Iterator<EnglishWordEntity> iterator = words.listIterator();
            while (iterator.hasNext()) {
                EnglishWordEntity item = iterator.next();
                if (TextUtils.equals(item.getWord(), english.getWord())) {
                    hasItem = true;
                    break;
                }
            }
            if (!hasItem) {
                words.add(english);
                wordAdapter.notifyDataSetChanged();
                // If an empty or offline state had hidden the list, it is shown again now that it
                // has an entry.
                if (listView.getVisibility() == View.GONE) {
                    networkStatusLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        }

    }

}
