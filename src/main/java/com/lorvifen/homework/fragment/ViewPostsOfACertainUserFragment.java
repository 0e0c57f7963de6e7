/*
 * Shows the posts one profile user asked or answered in a pull-to-refresh list, paging by the id
 * of the last post held. onAttach hands a solved-post callback to the host activity and reads the
 * profile user, and onCreateView wires up the list and asks for the first page. requestPage sets
 * the loading flag and fetchPosts sends the request. Both network outcomes go through sendResult,
 * which stores the reply and posts a message so that handleLoadResult parses it into the shared
 * posts list on the handler's thread. The mode is read on every request, while showStatus matters
 * only when the adapter is first built.
 */
package com.lorvifen.homework.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.BackActionBarActivity;
import com.lorvifen.homework.activity.PersonalityOthersActivity;
import com.lorvifen.homework.activity.ViewPostsOfACertainUserActivity;
import com.lorvifen.homework.adapter.QuestionSquareListAdapter;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.basicclass.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.StatusDecoder;
import unnamed.ResponseCallback;
import unnamed.NetworkManager2;
import unnamed.RefreshListHelper;
import unnamed.LogUtil;

public class ViewPostsOfACertainUserFragment extends Fragment {
    private static final String TAG = "ViewPostsOfACertainUserFragment";

    private static final int LOAD_FIRST_PAGE = 0x1;
    private static final int LOAD_NEXT_PAGE = 0x2;
    private static final int MSG_LOAD_COMPLETE = 0x2cc;

    /**
     * Implemented in onAttach and passed to the host activity through bindCallback, so a post
     * marked solved elsewhere updates the matching row here.
     */
    public interface PostSolvedListener {
        public void onPostSolved(Post post);
    }

    /**
     * ASKED sends post_type 1 and shows the post-empty text; ANSWERED sends 2 and shows the
     * answer-empty text.
     */
    public enum Mode {
        ASKED,
        ANSWERED
    }

    private ViewPostsOfACertainUserActivity activity;
    private Mode mode;
    private User user;

    private PullToRefreshListView listView;
    private TextView emptyView;
    private ArrayList<Post> posts;
    private QuestionSquareListAdapter adapter;
    private RefreshListHelper listHelper;

    private String resultJson;
    /**
     * Read only when the adapter is first built, so it must be set before the first result arrives
     * to have any effect.
     */
    private boolean showStatus = false;
    private boolean loading = false;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_COMPLETE:
                    handleLoadResult(msg.arg1);
                    // Loading is cleared only after the result has been applied, so pulls made
                    // during parsing are still ignored.
                    loading = false;
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = (ViewPostsOfACertainUserActivity) activity;
            this.activity.bindCallback(new PostSolvedListener() {
                @Override
                public void onPostSolved(Post post) {
                    if (posts != null) {
                        // Matches by post id and stops at the first hit; a post that is not in the
                        // list is ignored. The adapter is notified only if it exists, since this
                        // callback can fire before any result has arrived.
                        for (Post tmpPost : posts) {
                            if (tmpPost.getPostId() == post.getPostId()) {
                                tmpPost.setResolveStatus(1);
                                tmpPost.getPostStatus().markThisQuestionAsSolved();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                break;
                            }
                        }
                    }
                }
            });
            // If the cast throws, activity stays null. If the cast, bindCallback or getProfileUser
            // throws, user stays null, and the exception is caught and logged.
            this.user = this.activity.getProfileUser();
        } catch (Exception e) {
            LogUtil.e(TAG, "this is impossible, error: " + e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_posts_of_a_certain_user, container, false);

        this.emptyView = (TextView) view.findViewById(R.id.tvFragmentViewPostsOfACertainUserEmpty);
        this.listView = (PullToRefreshListView) view.findViewById(R.id.lvFragmentViewPostsOfACertainUser);
        this.listView.setMode(PullToRefreshBase.Mode.BOTH);

        this.initViews();

        if (this.activity != null) {
            this.activity.showProgress("加载中..");
        }
        this.requestPage(LOAD_FIRST_PAGE);

        return view;
    }

    public void setMode(Mode m) {
        this.mode = m;
        onModeChanged();
    }

    private void onModeChanged() {
    }

    public void setShowStatus(boolean status) {
        this.showStatus = status;
    }

    /**
     * Shared by both network outcomes, with a null reply marking an error. Message.obtain takes a
     * message from the platform's pool instead of allocating a new one.
     */
    private void sendResult(String resultJson, int page) {
        this.resultJson = resultJson;
        Message msg = Message.obtain();
        msg.what = MSG_LOAD_COMPLETE;
        msg.arg1 = page;
        this.handler.sendMessage(msg);
    }

    private void handleLoadResult(int page) {
        this.showEmptyView(false);
        // handle load result
        if (this.posts == null) {
            this.posts = new ArrayList<>();
        }

        // Dismisses the progress dialog only for first-page results, matching the dialog shown in
        // onCreateView.
        if (page == LOAD_FIRST_PAGE && 
                this.activity != null) {
            this.activity.dismissProgress();
        }

        parsePosts(this.posts, page);
        if (this.posts == null || 
                this.posts.size() == 0) {
            this.showEmptyView(true);
        }
        setupAdapter();
        listView.onRefreshComplete();
    }

    /**
     * A null reply or a nonzero status parses nothing and keeps the current list, so a failed
     * reload still shows the earlier posts. Otherwise, element 1 of the reply array is a string
     * holding the array of posts, and each one is built by the Post constructor.
     */
    private void parsePosts(ArrayList<Post> posts, int page) {
        if (this.resultJson != null && 
            StatusDecoder.getFirstStatus(this.resultJson) == 0) {
            // Clears the list after the status check but before parsing, so a first page that
            // fails to parse leaves the list empty, and posts added before an exception stay in
            // it.
            if (page == LOAD_FIRST_PAGE) {
                this.posts.clear();
            }

            try {
                JSONArray result = new JSONArray(this.resultJson);
                String sResult = result.getString(1);
                JSONArray newPostJson = new JSONArray(sResult);
                int newCount = newPostJson.length();
                if (newCount > 0) {
                    LogUtil.e(TAG, "RESET");
                    this.listHelper.reset();
                }
                for (int i = 0; i < newCount; i++) {
                    Post post = new Post(new JSONObject(newPostJson.getString(i)));
                    this.posts.add(post);
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "getUsersFromResult, error : " + e.toString());
            }
        }
    }

    private void showEmptyView(boolean visible) {
        if (visible) {
            if (this.mode == Mode.ASKED) {
                emptyView.setText(LorvifenApplication.getInstance().getResources().getString(R.string.post_empty));
            } else if (this.mode == Mode.ANSWERED) {
                emptyView.setText(LorvifenApplication.getInstance().getResources().getString(R.string.answer_empty));
            }
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        // add listener for the listview
        this.setItemClickListener();

        // set refresh listener
        this.setRefreshListener();

        // init list helper
        this.initHelper();
    }

    private void initHelper() {
        listHelper = new RefreshListHelper(listView);
    }

    private void setItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (activity != null) {
                    LogUtil.d(TAG, "CLICKING item: " + String.valueOf(position));
                    // Position 1 maps to posts[0]; position 0 and positions past the list are
                    // ignored. Every row opens the other-user screen with the post's author as the
                    // "USER" extra.
                    if (position >= 1 && 
                            position <= posts.size()) {
                            int postIndex = position - 1;
                        activity.startActivity(new Intent(activity, PersonalityOthersActivity.class)
                                .putExtra("USER", posts.get(postIndex).getUser()));
                    }
                }
            }
        });
    }

    private void setRefreshListener() {
        // set listview's refresh listener.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            // 下拉刷新
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!loading) {
                    requestPage(LOAD_FIRST_PAGE);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 加载更多
                if (!loading) {
                    // With no posts held, pulling up reloads the first page, since there is no
                    // oldest post id to send.
                    if (posts != null && 
                            posts.size() > 0) {
                        requestPage(LOAD_NEXT_PAGE);
                    } else {
                        requestPage(LOAD_FIRST_PAGE);
                    }
                }
            }
        });
    }

    private void setupAdapter() {
        LogUtil.d(TAG, "settingAdapter, mode is " + this.mode);

        if (null == this.getActivity()) {
            LogUtil.w(TAG, "settingAdapter, context is null");
        } else {
            if (null == this.adapter) {
                // When showStatus is set, the adapter uses the constructor that takes an extra
                // false argument. This choice is fixed once the adapter exists, and later results
                // only notify it.
                if (showStatus) {
                    this.adapter = new QuestionSquareListAdapter(this.posts, false, (BackActionBarActivity) getActivity());
                } else {
                    this.adapter = new QuestionSquareListAdapter(this.posts, (BackActionBarActivity) getActivity());
                }
                listView.setAdapter(this.adapter);
            } else {
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The only path that sets loading; calling the public fetchPosts directly sends a request
     * without marking the fragment busy.
     */
    private void requestPage(final int page) {
        this.loading = true;

        this.fetchPosts(page);
    }

    public void fetchPosts(final int page) {
        // prepare parameters
        int type = this.mode == Mode.ANSWERED ? 2 : 1;
        long oldestPostId = 0;
        // With 20 posts held, a next page sends the id of posts[19] as oldest_post_id; a first
        // page sends 0.
        if (page == LOAD_NEXT_PAGE && this.posts != null && this.posts.size() > 0) {
            oldestPostId = this.posts.get(this.posts.size() - 1).getPostId();
        }
        int requestedUserId;
        if (this.user != null) {
            requestedUserId = this.user.getUserId();
        } else {
            // With no user from the activity, the id comes from getOfficialId. This dereferences
            // activity, which is null if onAttach's cast failed.
            requestedUserId = this.activity.getOfficialId();
        }

        // construct parameters
        Map<String, String> params = new HashMap<String, String>();
        // "type" carries the page code (1 for the first page, 2 for the next page), not the mode;
        // the mode goes in post_type.
        params.put("type", String.valueOf(page));
        params.put("oldest_post_id", String.valueOf(oldestPostId));
        params.put("post_type", String.valueOf(type));
        params.put("given_user_id", String.valueOf(requestedUserId));

        // make request and update ui
        NetworkManager2.getInstance().getPosts(params, new ResponseCallback<String>() {
            // Both outcomes call sendResult with the same page code, so every request ends in
            // handleLoadResult, which also stops the refresh animation.
            @Override
            public void onError(VolleyError result) {
                sendResult(null, page);
            }

            @Override
            public void onResponse(String result) {
                sendResult(result, page);
            }
        }
        );
    }
}
