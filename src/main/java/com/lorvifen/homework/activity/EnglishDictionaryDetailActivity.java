/*
 * Shows the explanation of one word. The word comes from the "SEARCH_WORD" intent extra, is put
 * into the search bar, and is sent to the server's /en_words/search/ endpoint. The response's
 * data.content is loaded as HTML into the WebView. Tapping the search bar or the cancel text
 * closes the screen.
 */
package com.lorvifen.homework.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.view.SearchBar;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FormRequest;
import unnamed.NetworkManager;
import unnamed.RequestCallback;

/**
 * 功能: 搜索结果的详细解释内容
 */
public class EnglishDictionaryDetailActivity extends BackActionBarActivity {

    private SearchBar searchBar;

    private WebView explainWebView;

    private Context context;

    private TextView cancelText;

    private String searchWord;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_english_dictionary_detail;
    }

    public void readIntentExtras() {
        // getStringExtra returns null when the extra is missing or is not a String; that null is
        // then passed to the search bar and to the request.
        searchWord = getIntent().getStringExtra("SEARCH_WORD");
    }

    private void setupViewsAndLoadExplanation() {

        searchBar.setSearchStr(searchWord);
        // Tapping the bar returns to the previous screen instead of editing here.
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchBar.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // web view: the word's explanation, as the search screen asks the server for it
        FormRequest request = new FormRequest.Builder().setUrl(LejentUtils.API_BASE_URL + "/en_words/search/").addCommonParams().addParam("words", searchWord).setListener(new RequestCallback<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // optJSONObject yields null when "data" is missing or not an object, so the
                    // WebView stays blank. Only a response that is not valid JSON reaches the
                    // catch.
                    JSONObject data = new JSONObject(response).optJSONObject("data");
                    if (data != null) {
                        // A null base URL loads the HTML with no page origin for relative links;
                        // optString gives an empty string when "content" is missing.
                        explainWebView.loadDataWithBaseURL(null, data.optString("content"), "text/html", "UTF-8", null);
                    }
                } catch (JSONException e) {
                }
            }
        }).build();
        NetworkManager.getInstance().addToRequestQueue(request);

    }

    private void hideKeyboard() {
        // Hiding the keyboard needs a focused view with a window token; without one nothing is
        // done.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void initContentView() {
        searchBar = (SearchBar) findViewById(R.id.search_bar);
        explainWebView = (WebView) findViewById(R.id.wv_word_explain);
        cancelText = (TextView) findViewById(R.id.tvCancel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();


        setStatusBarHoldView(findViewById(R.id.statusbar_composition));

        context = this;
        // The extra must be read before setupViewsAndLoadExplanation fills the search bar, and
        // initContentView must find the views before they are used.
        readIntentExtras();
        initContentView();
        setupViewsAndLoadExplanation();
    }

}
