/*
 * Looks up English words and shows their explanations. Typing in the search bar queries the local
 * dictionary database for suggestions in a list. Choosing a word (from the intent, the search
 * action, a suggestion or the hint row) goes through showWord, which passes the word to recordWord
 * and then requests an HTML explanation from the server, or shows the stored local explanation
 * when offline. The server reply is rendered in a WebView whose page can call back through a
 * JavaScript bridge to add the word to or remove it from the word collection. onCreate must run
 * initContentView, initData and setupViews in that order, because each uses fields set by the one
 * before. currentWord and currentWordId are shared by the click handlers, the bridge and the
 * request callbacks.
 */
package com.lorvifen.homework.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.entity.EnglishWordEntity;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.view.CustomListView;
import com.lorvifen.homework.view.CustomScrollView;
import com.lorvifen.homework.view.SearchBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsFacade;
import unnamed.DictionaryDatabase;
import unnamed.EventPoster;
import unnamed.FormRequest;
import unnamed.NetworkManager;
import unnamed.StatusDecoder;
import unnamed.StatusResult;
import unnamed.ToastUtil;
import unnamed.WordListAdapter;
import unnamed.AppState;
import unnamed.LogUtil;
import unnamed.RequestCallback;

public class EnglishDictionarySearchActivity extends BackActionBarActivity {
    private static final String logTag = "EnglishDictionarySearchActivity";
    private SearchBar searchBar;
    private TextView cancelText;
    /**
     * Backing list of historyAdapter; onSearchTextChanged clears and refills this same list and
     * then passes it to refreshData.
     */
    private List<EnglishWordEntity> words;
    private DictionaryDatabase dictionaryDb;
    private WordListAdapter historyAdapter;
    /**
     * Makes the search analytics event fire once per run of non-empty input; it is reset when the
     * input becomes empty, so clearing and retyping logs again.
     */
    private boolean hasLoggedSearch = false;
    private CustomListView historyListView;
    private CustomScrollView prepareScrollView;
    private LinearLayout prepareLayout;
    private TextView searchHintView;
    private WebView explanationView;
    private RelativeLayout networkStatusLayout;
    private TextView networkStatusText;
    private LinearLayout localWordLayout;
    private TextView localWordText;
    private TextView localWordExplanation;
    private Button loadMoreButton;
    /**
     * The last word passed to showWord, or the intent's word; the load-more button and
     * CollectCallback read it.
     */
    private EnglishWordEntity currentWord;
    /**
     * Server id from the last search reply with is_find == 1; WordBridge ignores collect requests
     * while it is 0 or less.
     */
    private long currentWordId;
    private Context context;

    /**
     * Only looks views up; listeners are attached later in setupViews, which needs these
     * fields to be non-null.
     */
    private void initContentView() {
        searchBar = (SearchBar) findViewById(R.id.search_bar);
        cancelText = (TextView) findViewById(R.id.tvCancel);
        historyListView = (CustomListView) findViewById(R.id.search_history_list_view);
        prepareScrollView = (CustomScrollView) findViewById(R.id.scroll_view_prepare);
        prepareLayout = (LinearLayout) findViewById(R.id.layout_prepare);
        searchHintView = (TextView) findViewById(R.id.tv_search_hint);
        explanationView = (WebView) findViewById(R.id.wv_explanation);
        networkStatusLayout = (RelativeLayout) findViewById(R.id.ll_network_status);
        networkStatusText = (TextView) findViewById(R.id.tv_network_status);
        localWordLayout = (LinearLayout) findViewById(R.id.rl_local_word);
        localWordText = (TextView) findViewById(R.id.tv_local_word);
        localWordExplanation = (TextView) findViewById(R.id.tv_local_word_explanation);
        loadMoreButton = (Button) findViewById(R.id.ib_load_more);
    }

    /**
     * Runs after initData, so historyAdapter, dictionaryDb and currentWord (from the intent)
     * are already set.
     */
    private void setupViews() {
        historyListView.setAdapter(historyAdapter);
        // A word handed in through the intent is looked up straight away, before any listener
        // exists.
        if (currentWord != null) {
            showWord(currentWord);
        }
        searchBar.setOnSearchListener(new SearchBar.OnSearchListener() {
            @Override
            public void onSearch(String text) {
                // An exact database match is shown with its stored explanation. Otherwise a bare
                // entity with an empty explanation is used, so the online search still runs, and
                // offline showLocalWord falls through to the status layout.
                text = text.trim();
                EnglishWordEntity entity = dictionaryDb.findWord(text);
                if (entity != null) {
                    showWord(entity);
                } else {
                    showWord(new EnglishWordEntity(text, ""));
                }
            }
        });

        searchBar.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit re-runs the local lookup, including edits made by
                // searchBar.setSearchStr inside showWord.
                onSearchTextChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.debug(logTag, "tvCancel focus.");
                // Focus moves off the edit text before the keyboard is hidden and the activity
                // finishes.
                cancelText.requestFocus();
                hideKeyboard();
                finish();
            }
        });

        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks on an empty list are ignored; position indexes the adapter's items
                // directly.
                if (historyAdapter.getItems().size() > 0) {
                    EnglishWordEntity entity = (EnglishWordEntity) historyAdapter.getItems().get(position);
                    showWord(entity);
                }
            }
        });

        prepareScrollView.setOnScrollListener(new CustomScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(CustomScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrolY) {
                hideKeyboard();
            }
        });

        prepareScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                }
                // Returning false leaves the touch to the scroll view, so it still scrolls; the
                // keyboard is hidden only on ACTION_DOWN.
                return false;
            }
        });

        searchHintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the raw input; showWord trims it and ignores it if blank.
                showWord(new EnglishWordEntity(searchBar.getInputText(), ""));
            }
        });

        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsFacade.trackEvent("vocabulary_more_paraphrase", EnglishDictionarySearchActivity.this);

                // Offline, the toast is followed by the locally stored explanation of the current
                // word, if it has one.
                if (AppState.isNetworkAvailable()) {
                    EnglishDictionarySearchActivity.this.searchOnline(currentWord.getWord());
                } else {
                    ToastUtil.show("请检查网络");
                    showLocalWord(currentWord);
                }
            }
        });

        // JavaScript is enabled so the explanation page can call collectWord on the object
        // registered as english_word_collection.
        explanationView.getSettings().setJavaScriptEnabled(true);
        explanationView.addJavascriptInterface(new WordBridge(), "english_word_collection");
        explanationView.getSettings().setDefaultTextEncodingName("utf-8");
    }

    // Sets up the search hint, the word passed in the intent and the local dictionary data.
    private void initData() {
        searchBar.getEditText().setHint("请输入英语单词");
        // Null when the intent carries no such extra; setupViews checks for that.
        currentWord = getIntent().getParcelableExtra("SEARCH_WORD");
        words = new ArrayList<EnglishWordEntity>();
        dictionaryDb = new DictionaryDatabase(context, "dictionary.db");
        historyAdapter = new WordListAdapter(context, words, 18);
    }

    // Shows the "word not found" status view.
    private void showWordNotFound() {
        networkStatusLayout.setVisibility(View.VISIBLE);
        networkStatusText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.skin_normal_have_nothing, 0, 0);
        networkStatusText.setText("哎呀，这个词被外星人带走了，\r\n          换一个词试试吧~");
    }

    /**
     * The local layout is shown only for a word with a non-empty explanation. A null word or an
     * empty explanation, such as a typed word not in the database, shows the status layout with
     * whatever icon and text it currently holds.
     */
    private void showLocalWord(EnglishWordEntity localWord) {
        if (localWord != null && !TextUtils.isEmpty(localWord.getExplain())) {
            localWordLayout.setVisibility(View.VISIBLE);
            localWordText.setText(localWord.getWord());
            localWordExplanation.setText(localWord.getExplain());
        } else {
            networkStatusLayout.setVisibility(View.VISIBLE);
        }
    }

    // Hides the soft keyboard of the focused view.
    private void hideKeyboard() {
        // Both checks are needed: with nothing focused, or a focused view not yet attached, there
        // is no window token to pass.
        if ((getCurrentFocus() != null) && (getCurrentFocus().getWindowToken() != null)) {
            ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void searchOnline(String word) {
        // Blank words send nothing. Otherwise one form request carrying the common parameters and
        // the word goes into the shared queue, and SearchCallback handles the reply.
        if (!TextUtils.isEmpty(word)) {
            setRightText("加载中...");
            FormRequest request = new FormRequest.Builder().setUrl(LejentUtils.API_BASE_URL + "/en_words/search/").addCommonParams().addParam("words", word).setListener(new SearchCallback()).build();
            NetworkManager.getInstance().addToRequestQueue(request);
        }
    }

    private void onSearchTextChanged(String s) {
        // Old results are cleared first, so a stale explanation never stays beside new
        // suggestions.
        clearResults();
        String word = s.trim();
        int length = word.length();
        if (length > 0) {
            if (!hasLoggedSearch) {
                hasLoggedSearch = true;
                AnalyticsFacade.trackEvent("vocabulary_search_word", this);
            }
            EnglishWordEntity entity = dictionaryDb.findWord(word);
            if (entity == null) {
                searchHintView.setVisibility(View.VISIBLE);
                searchHintView.setText("搜索" + word);
            } else {
                searchHintView.setVisibility(View.GONE);
            }

            // With no matches the list keeps its previous suggestions. For example, typing "ap"
            // then "apz" leaves the "ap" matches shown, while the hint changes to offer a search
            // for "apz".
            List<EnglishWordEntity> results = dictionaryDb.searchWords(word);
            if (results.size() > 0) {
                words.clear();
                words.addAll(results);
                historyAdapter.refreshData(words, 17);
            }
        } else {
            // Empty input resets the analytics flag, empties the list and hides the hint.
            hasLoggedSearch = false;
            words.clear();
            searchHintView.setVisibility(View.GONE);
            historyAdapter.refreshData(words, 17);
        }
    }

    private void showWord(EnglishWordEntity word) {
        // Blank or null words are ignored; getWord() must not return null here.
        if (word != null && !TextUtils.isEmpty(word.getWord().trim())) {
            currentWord = word;
            hideKeyboard();
            searchBar.getEditText().clearFocus();
            cancelText.requestFocus();

            dictionaryDb.recordWord(word);
            // Calling setSearchStr can trigger onSearchTextChanged and so clearResults;
            // prepareLayout is hidden after it for that reason.
            searchBar.setSearchStr(word.getWord());
            // Calling setSearchStr can re-run onSearchTextChanged, which makes prepareLayout
            // visible, so it must be hidden after that call.
            prepareLayout.setVisibility(View.GONE);

            if (AppState.isNetworkAvailable()) {
                setRightText("加载中...");
                searchOnline(word.getWord());
            } else {
                showLocalWord(word);
            }
        }
    }

    // Clears the result views and shows the suggestion layout again.
    private void clearResults() {
        if (explanationView.getVisibility() == View.VISIBLE) {
            // Below API 18 the old clearView is used; later versions blank the page by loading
            // about:blank. Either way it is done only while the WebView is shown.
            if (Build.VERSION.SDK_INT < 18) {
                explanationView.clearView();
            } else {
                explanationView.loadUrl("about:blank");
            }
            explanationView.setVisibility(View.GONE);
        }
        if (networkStatusLayout.getVisibility() == View.VISIBLE) {
            networkStatusLayout.setVisibility(View.GONE);
        }
        if (localWordLayout.getVisibility() == View.VISIBLE) {
            localWordLayout.setVisibility(View.GONE);
        }
        // The suggestion area is always shown again, whatever was visible before.
        prepareLayout.setVisibility(View.VISIBLE);
    }

    private void showWebResult() {
        if (networkStatusLayout.getVisibility() == View.VISIBLE) {
            networkStatusLayout.setVisibility(View.GONE);
        }
        if (localWordLayout.getVisibility() == View.VISIBLE) {
            localWordLayout.setVisibility(View.GONE);
        }

        // prepareLayout is not touched here; showWord already hid it before the request.
        explanationView.setVisibility(View.VISIBLE);
    }

    private void postCollect(long wordId, boolean collect) {
        // action is 1 to add and 0 to remove; the same flag goes to the callback for its toast and
        // page update.
        FormRequest request = new FormRequest.Builder().setUrl(LejentUtils.API_BASE_URL + "/en_words/collect/").addCommonParams().setListener(new CollectCallback(collect)).addParam("word_id", String.valueOf(wordId)).addParam("action", collect ? 1 : 0).build();
        NetworkManager.getInstance().addToRequestQueue(request);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_english_dictionary_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        setStatusBarHoldView(findViewById(R.id.statusbar_composition));
        // context is kept before initData, which passes it to the database and the adapter.
        context = this;
        initContentView();
        initData();
        setupViews();
    }

    class SearchCallback extends RequestCallback<String> {
        @Override
        public void onResponse(String response) {
            // The progress is dismissed for every reply, even one that is then ignored. A null
            // meta or non-zero status returns with the views unchanged, and a JSONException is
            // swallowed the same way.
            dismissProgress();
            StatusResult metaResult = StatusDecoder.parseMetaResult(response);
            if ((metaResult == null) || (metaResult.getStatus() != 0)) {
                return;
            }
            try {
                JSONObject dataJsonObject = new JSONObject(StatusDecoder.getExceptiveData(response));
                // is_find == 1 loads the returned HTML and stores word_id for the collect bridge;
                // any other value shows the not-found view.
                if (dataJsonObject.getInt("is_find") == 1) {
                    explanationView.loadDataWithBaseURL(null, dataJsonObject.getString("content"), "text/html", "UTF-8", null);
                    currentWordId = dataJsonObject.getLong("word_id");
                    showWebResult();
                } else {
                    showWordNotFound();
                }
            } catch (JSONException e) {
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Any request error, including loss of network, ends in the same not-found view.
            dismissProgress();
            showWordNotFound();//断网了是不是也提示这个？？
        }
    }

    class CollectCallback extends RequestCallback<String> {
        /**
         * Holds the requested action. onResponse does not parse the reply; it applies this flag to
         * currentWord, posts the word as an event and passes 1 or 0 to the page's updateFavorite.
         */
        private boolean collected = false;

        public CollectCallback(boolean collected) {
            this.collected = collected;
        }

        @Override
        public void onResponse(String response) {
            if (collected) {
                ToastUtil.show("已加入单词本");
            } else {
                ToastUtil.show("已移出单词本");
            }

            currentWord.setCollected(collected ? 1 : 0);
            EventPoster.postWord(currentWord);
            explanationView.loadUrl("javascript:updateFavorite(" + (collected ? 1 : 0) + ")");
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    }

    /**
     * Called by JavaScript in the explanation page through the english_word_collection name, on a
     * WebView thread rather than the main thread.
     */
    class WordBridge {
        @JavascriptInterface
        public void collectWord(String json) {
            // Returns early when checkLogin returns false or no server word id has been received
            // yet.
            if (!LejentUtils.checkLogin(EnglishDictionarySearchActivity.this.context) || currentWordId <= 0) {
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(json);
                // Expects JSON with a boolean "collect"; a malformed or missing value throws a
                // JSONException, which is dropped, so nothing is sent.
                boolean action = jsonObject.getBoolean("collect");
                postCollect(currentWordId, action);
            } catch (JSONException e) {
            }
        }
    }
}
