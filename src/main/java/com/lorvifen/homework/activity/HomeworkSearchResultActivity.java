/*
 * Shows a list of homework books in one of two modes chosen by an intent extra: history, read from
 * a local database, or search, fetched page by page from the server. For search, sendSearchRequest
 * sends the search type, a start_id cursor and either a bar code or book fields, and
 * SearchResponseListener parses the books array, appends them to entities and refreshes the
 * adapter. Pulling from the end calls loadNextPage, which moves the cursor to the last loaded
 * book's id and searches again. A value of -1 in startId or offset marks that no more results
 * exist, and an empty first result switches the screen to a failure or empty view.
 */
package com.lorvifen.homework.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.entity.HomeworkEntity;
import com.lorvifen.homework.utils.LejentUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FormRequest;
import unnamed.HomeworkAdapter;
import unnamed.LocalDatabase;
import unnamed.LogUtil;
import unnamed.NetworkManager;
import unnamed.StatusDecoder;
import unnamed.StatusResult;
import unnamed.StringResponseListener;
import unnamed.ToastUtil;

public class HomeworkSearchResultActivity extends BackActionBarActivity {

    private static final String TAG = "HomeworkSearchResultActivity";
    /**
     * homework list
     */
    private PullToRefreshListView listView;
    private HomeworkAdapter adapter;
    /**
     * All books loaded across pages; the adapter is given this same list after each append.
     */
    private List<HomeworkEntity> entities;
    /**
     * loading动画
     */
    private ImageView loadingView;
    /**
     * fail layout
     */
    private LinearLayout failureLayout;
    /**
     * fail text
     */
    private TextView failureMsgView;
    /**
     * 搜索失败主要提示信息
     */
    private TextView failureMainMsgView;
    /**
     * Empty View
     */
    private RelativeLayout emptyLayout;
    /**
     * startId
     */
    private long startId;
    /**
     * offset
     */
    private int offset = 0;
    /**
     * page size
     */
    private static final int PAGE_SIZE = 20;

    // for jump
    /**
     * type
     */
    public static String ACTIVITY_TYPE = "ACTIVITY_TYPE";
    /**
     * history
     */
    public static final int TYPE_HISTORY = 33;
    /**
     * search
     */
    public static final int TYPE_SEARCH = 34;
    /**
     * activityType
     */
    private int activityType;

    // for search
    /**
     * bar code
     */
    private String barCode;
    /**
     * search type
     */
    private int searchType;
    /**
     * subject
     */
    private String subject;
    /**
     * grade
     */
    private String grade;
    /**
     * bookName
     */
    private String bookName;
    /**
     * publishName
     */
    private String publishName;



    @Override
    protected int getLayoutId() {
        return R.layout.activity_homework_search_result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        entities = new ArrayList<HomeworkEntity>();
        Intent intent = getIntent();
        // ACTIVITY_TYPE defaults to 0, which matches neither mode, so nothing is loaded and the
        // pull mode is left unchanged.
        activityType = intent.getIntExtra(ACTIVITY_TYPE, 0);
        barCode = intent.getStringExtra("bar_code");
        searchType = intent.getIntExtra("search_type", 0);
        subject = intent.getStringExtra("subject");
        grade = intent.getStringExtra("grade");
        bookName = intent.getStringExtra("book_name");
        publishName = intent.getStringExtra("publish_name");
        // start_id is the paging cursor sent with each search; it is 0 when the caller passes
        // none.
        startId = intent.getLongExtra("start_id", 0);

        listView = (PullToRefreshListView) findViewById(R.id.lv_homework);
        
        loadingView = (ImageView) findViewById(R.id.iv_homework_list_loading);
        failureLayout = (LinearLayout) findViewById(R.id.ll_homework_search_failure);
        failureMsgView = (TextView) findViewById(R.id.tv_homework_search_failure_msg);
        failureMainMsgView = (TextView) findViewById(R.id.tv_search_failure_main_msg);
        emptyLayout = (RelativeLayout) findViewById(R.id.layout_empty);

        adapter = new HomeworkAdapter(this);
        listView.setAdapter(adapter);

        // History shows one local page and disables pulling; search allows pulling from the end to
        // fetch more pages.
        if (activityType == TYPE_HISTORY) {
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
            setActionBarTitle("历史记录");
            loadHistory();
        } else if (activityType == TYPE_SEARCH) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            setActionBarTitle("搜索结果");
            LogUtil.d(TAG, "searchType " + searchType);
            // Only search types 1 (bar code) and 2 (book fields) send a request; any other value
            // leaves the screen with neither a load nor a failure view.
            if (searchType == 1 || searchType == 2) {
                showLoadingView();
                sendSearchRequest();
            }
        }

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadNextPage();

                // The pull indicator closes after 800 ms whether or not the request has finished;
                // the response updates the list on its own.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                }, 800);
            }
        });
        failureMsgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The failure text leads to manual search only after a bar code search; for other
                // types the click does nothing.
                if (searchType == 1) {
                    startActivity(new Intent(HomeworkSearchResultActivity.this, HomeworkManualSearchActivity.class));
                }
            }
        });
    }

    private void loadNextPage() {

        // History never pages here; search stops when nothing is loaded yet or when the cursor or
        // offset is -1.
        if (activityType == TYPE_HISTORY){
            ToastUtil.showLong("没有更多了");
        } else if(entities.size() == 0 || startId == -1 || offset == -1){
            ToastUtil.showShort("没有更多了");
        } else {
            if (activityType == TYPE_SEARCH) {
                // Uses the last loaded book's id as the next cursor, so each page request
                // continues from the end of the list.
                startId = entities.get(entities.size() - 1).getBookId();
                sendSearchRequest();
            }
        }
    }

    private void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startAnimation(LejentUtils.createLoadingAnimation());
    }

    private void hideLoadingView() {

        // Does nothing when the view is already hidden, so it can be called from both onSuccess
        // and onError.
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setAnimation(null);
            loadingView.setVisibility(View.GONE);
        }
    }

    private void showSearchFailure() {

        // Hides the list entirely, so this also hides any rows already shown.
        listView.setVisibility(View.GONE);
        failureLayout.setVisibility(View.VISIBLE);
        if (searchType == 1) {  // 条码搜索
            failureMainMsgView.setText("请检查条形码是否输入正确");
            failureMsgView.setText(Html.fromHtml(getResources().getString(R.string.homework_search_failure_param_error)));
        } else {
            failureMsgView.setText(getResources().getString(R.string.homework_search_failure));
        }
    }

    class SearchResponseListener extends StringResponseListener<String> {
        @Override
        public void onSuccess(String response) {
            // StatusDecoder处理返回的内容
            hideLoadingView();
            // Filled one book at a time, so if a later element throws JSONException, the books
            // parsed before it are still appended below.
            List<HomeworkEntity> requestEntities = new ArrayList<HomeworkEntity>();
            try {
                StatusResult statusResult = StatusDecoder.parseMetaResult(response);
                String exceptiveData = StatusDecoder.getExceptiveData(response);
                if (statusResult != null) {
                    // Status 0 is the success case; the payload's books array holds one string per
                    // book, and each string is given to HomeworkEntity to parse.
                    if (statusResult.getStatus() == 0) {

                        if (!TextUtils.isEmpty(exceptiveData)) {
                            JSONObject jsonObject = new JSONObject(exceptiveData);
                            String books = jsonObject.getString("books");
                            JSONArray jsonArray = new JSONArray(books);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String book = jsonArray.getString(i);
                                HomeworkEntity homeworkEntity = new HomeworkEntity(book);
                                requestEntities.add(homeworkEntity);
                            }
                        }

                        // With status 0 the failure view appears only when neither earlier pages
                        // nor this response have books; any nonzero status shows it. A null
                        // statusResult shows neither.
                        if (entities.size() == 0 && requestEntities.size() == 0) {
                            showSearchFailure();
                        }
                    } else {
                        showSearchFailure();
                    }
                }
            } catch (JSONException e) {
                LogUtil.e("HomeworkEntity", "" + e);
            }

            if (requestEntities.size() > 0 && listView != null && adapter != null) {
                entities.addAll(requestEntities);
                adapter.setData(entities);
                adapter.notifyDataSetChanged();
            }

            // A page with no books, whatever the cause, sets startId to -1 so later pulls only
            // show a toast.
            if (requestEntities.size() == 0) {
                startId = -1;
            }
        }

        @Override
        public void onError(VolleyError error) {
            hideLoadingView();
            // A network error keeps already loaded pages on screen and shows the failure view only
            // when nothing was loaded.
            if (entities.size() == 0) {
                showSearchFailure();
            }
        }
    }

    private void sendSearchRequest() {
        FormRequest.Builder builder = new FormRequest.Builder();
        // search_type and start_id are sent with every search; the other params depend on the
        // type.
        builder.setUrl(LejentUtils.BASE_URL + "/homework/search/")
                .addCommonParams()
                .addParam("search_type",searchType)
                .addParam("start_id",startId);
        if (searchType == 1) {
            builder.addParam("bar_code",barCode);
        } else if (searchType == 2) {
            builder.addParam("grade",grade)
                    .addParam("subject",subject)
                    .addParam("book_name",bookName)
                    .addParam("publish_name",publishName);
        }
        // Each request gets a new listener, and all of them append to the same entities list.
        builder.setListener(new SearchResponseListener());
        NetworkManager.getInstance().addToRequestQueue(builder.build());
    }

    ///////////////////////////////////////////////////
    //
    // 处理历史记录
    //
    ///////////////////////////////////////////////////
    public void loadHistory() {

        // Reads up to PAGE_SIZE saved books starting at offset.
        List<HomeworkEntity> requestEntities = LocalDatabase.getInstance().queryHomework(PAGE_SIZE,offset);
        if (requestEntities != null && requestEntities.size() > 0) {
            entities.addAll(requestEntities);
            adapter.setData(entities);
            adapter.notifyDataSetChanged();
        } else {
            // No rows means the end of history: offset becomes -1, and if nothing was ever loaded
            // the list is replaced by the empty layout.
            offset = -1;
            if(entities.isEmpty()){
                listView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
