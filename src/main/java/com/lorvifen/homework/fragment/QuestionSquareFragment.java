/*
 * Shows a paged list of posts for one square type. loadPosts handles both refreshing and paging.
 * loadData, tab reselection, a new answer, activity results and a finished upload all call it as a
 * refresh, and the scroll listener calls it for the next page. The posts live in one list shared
 * with the adapter, and the loading and noMore flags stop overlapping or pointless requests. On
 * the off-topic type a picked photo is uploaded straight away as a post, and the list then
 * refreshes.
 */
package com.lorvifen.homework.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.BackActionBarActivity;
import com.lorvifen.homework.adapter.QuestionSquareListAdapter;
import com.lorvifen.homework.basicclass.Post;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.LogUtil;
import unnamed.NetworkManager2;
import unnamed.ResponseCallback;
import unnamed.StatusDecoder;
import unnamed.ToastUtil;

/**
 * The question square (广场): everyone's posts from /image_search/get_posts/, newest first; the
 * next, older page loads when the list is scrolled to its end. The type picks the posts:
 * 100 all, 102 off-topic (开小差) posts, 103 solved questions.
 */
public class QuestionSquareFragment extends TabHostBaseFragment {
    private static final String TAG = "QuestionSquareFragment";
    public static final int TYPE_ALL = 100;
    public static final int TYPE_OFF_TOPIC = 102;

    private final List<Post> posts = new ArrayList<>();
    private QuestionSquareListAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    /**
     * Read from the arguments in onCreate, which runs before the base class's onCreateView calls
     * loadData, so the first request already uses the right square type.
     */
    private int currentType = TYPE_ALL;
    /**
     * True from sending a request until its reply or error arrives. The scroll listener fires many
     * times while the list sits at the bottom, and this flag keeps that to a single request.
     */
    private boolean loading;
    /**
     * Set when a reply brings zero posts. It stops paging but not refreshing, and a refresh that
     * brings posts clears it again.
     */
    private boolean noMore;

    public static QuestionSquareFragment newInstance(int type) {
        QuestionSquareFragment fragment = new QuestionSquareFragment();
        Bundle args = new Bundle();
        args.putInt("CURRENT_TYPE", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            currentType = getArguments().getInt("CURRENT_TYPE", TYPE_ALL);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_question_square;
    }

    @Override
    protected void initViews(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.lvQuestionSquare);
        emptyView = (TextView) rootView.findViewById(R.id.tvQuestionSquareEmpty);
        adapter = new QuestionSquareListAdapter(posts, getActivity());
        listView.setAdapter(adapter);
        if (getActivity() instanceof BackActionBarActivity) {
            ((BackActionBarActivity) getActivity()).setStatusBarHoldView(rootView.findViewById(R.id.statusbar_square));
        }
    }

    @Override
    protected void bindListeners() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires once the last row is on screen, e.g. first visible 3 plus 7 visible
                // reaches 10 items; the count check keeps an empty list from asking for a next
                // page.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadPosts(false);
                }
            }
        });
    }

    @Override
    protected void loadData() {
        loadPosts(true);
    }

    /** Scrolls back to the top and loads the newest posts again. */
    @Override
    public void onTabReselected() {
        if (listView != null) {
            listView.setSelection(0);
        }
        loadPosts(true);
    }

    /** An answer to one of the user's questions arrived: the states shown may have changed. */
    public void onAnswerGot(Intent intent) {
        loadPosts(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A photo picked on the off-topic square (PhotoPickerDialog, FROM_WHERE 8) is posted at once.
        if (currentType == TYPE_OFF_TOPIC && resultCode == android.app.Activity.RESULT_OK && data != null
                && data.getStringExtra("COMPRESSED_PATH") != null) {
            directSubmitPost(data.getStringExtra("COMPRESSED_PATH"));
            return;
        }
        // Any other result, including a cancelled pick, only refreshes the list.
        loadPosts(true);
    }

    /** Off-topic posts (post_type 2) go to the square (post_target 1) with the photo only. */
    private void directSubmitPost(String path) {
        Map<String, String> fields = new HashMap<>();
        fields.put("post_type", "2");
        fields.put("post_target", "1");
        NetworkManager2.getInstance().directSubmitPost(path, fields, new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                // A status of 0 means the server took the post; otherwise the server's own message
                // is shown. The list refreshes in both cases, but not after a network error.
                ToastUtil.show(StatusDecoder.getFirstStatus(response) == 0 ? "发布成功"
                        : StatusDecoder.getFirstMessage(response));
                loadPosts(true);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show("网络连接错误，请稍后重试");
            }
        });
    }

    private void loadPosts(final boolean refresh) {
        // A refresh also waits for a running request, so a tab reselect during paging is dropped,
        // not queued.
        if (loading || (!refresh && noMore)) {
            return;
        }
        loading = true;
        Map<String, String> params = new HashMap<>();
        params.put("type", refresh ? "1" : "2");
        // A refresh sends type 1 and id 0. A page sends type 2 and the id of the last, oldest
        // shown post: a list ending with id 41 asks for posts older than 41.
        params.put("oldest_post_id", refresh || posts.isEmpty() ? "0"
                : String.valueOf(posts.get(posts.size() - 1).getPostId()));
        params.put("square_type", String.valueOf(currentType));
        NetworkManager2.getInstance().getPosts(params, new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                loading = false;
                if (StatusDecoder.getFirstStatus(response) != 0) {
                    showEmpty(StatusDecoder.getFirstMessage(response));
                    return;
                }
                try {
                    // Index 1 of the reply array holds the list of posts.
                    JSONArray list = new JSONArray(response).getJSONArray(1);
                    if (refresh) {
                        // Cleared only once the reply has been read, so the old posts stay visible
                        // while a refresh is in flight.
                        posts.clear();
                    }
                    for (int i = 0; i < list.length(); i++) {
                        posts.add(new Post(list.getJSONObject(i)));
                    }
                    noMore = list.length() == 0;
                } catch (Exception e) {
                    LogUtil.e(TAG, "reading posts, error " + e);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Runs on every successful reply. The text is always set, but the empty view shows
                // only when no posts remain.
                showEmpty("还没有人提问");
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                showEmpty("网络连接错误，请稍后重试");
            }
        });
    }

    private void showEmpty(String text) {
        if (emptyView != null) {
            emptyView.setText(text);
            emptyView.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
