/*
 * Shows one profile user's related users in a pull-to-refresh list, with two modes that pick the
 * request type and the empty-list text. onCreateView wires up the list and asks for the first
 * page. requestPage calls the network layer, and its callback stores the raw reply in resultJson
 * and posts a message to the handler. The handler runs handleLoadResult, which parses the reply
 * into the shared users list, shows or hides the empty view and refreshes the adapter, and only
 * then clears the loading flag. While loading is set, pull gestures start no new request.
 */
package com.lorvifen.homework.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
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
import com.lorvifen.homework.activity.PersonalityDetailActivity;
import com.lorvifen.homework.activity.PersonalityOthersActivity;
import com.lorvifen.homework.activity.ViewFriendsActivity;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.basicclass.User;
import com.lorvifen.homework.utils.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.StatusDecoder;
import unnamed.ResponseCallback;
import unnamed.NetworkManager2;
import unnamed.RefreshListHelper;
import unnamed.LogUtil;
import unnamed.FriendsListAdapter;

public class ViewFriendsFragment extends Fragment {
    private static final String TAG = "ViewFriendsFragment";

    /**
     * Message code the network callback posts when a request ends; arg1 carries LOAD_FIRST_PAGE or
     * LOAD_NEXT_PAGE so the handler knows whether to replace the list or append to it.
     */
    private static final int MSG_LOAD_COMPLETE = 0x2cc;
    private static final int LOAD_FIRST_PAGE = 0x1;
    private static final int LOAD_NEXT_PAGE = 0x2;

    private ViewFriendsActivity activity;
    private User user;
    /**
     * Set by requestPage and cleared only after the reply has been handled, so pulls made while a
     * request is running are ignored.
     */
    private boolean loading = false;
    /**
     * Raw reply of the latest request, or null after a network error; the callback writes it and
     * parseUsers reads it on the handler's thread.
     */
    private String resultJson;

    private TextView emptyView;
    private Mode mode;

    private PullToRefreshListView listView;
    private FriendsListAdapter adapter;
    private RefreshListHelper listHelper;
    /**
     * Created on the first result and never replaced, so the adapter built around it sees every
     * later clear and append.
     */
    private ArrayList<User> users;

    public static enum Mode {
        LIKE,
        FUNS
    }

    /**
     * Uses the looper of the thread that constructs the fragment, so reply handling and view
     * updates run there rather than inside the network callback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_COMPLETE:
                    handleLoadResult(msg.arg1);
                    loading = false;
                    break;
                default:
                    break;
            }
        }
    };

    public ViewFriendsFragment() {
    }

    public void setMode(Mode m) {
        this.mode = m;
        onModeChanged();
    }

    private void onModeChanged() {
    }

    /**
     * The progress dialog shown in onCreateView is dismissed only for a first-page result, because
     * that is the request that showed it.
     */
    private void handleLoadResult(int page) {
        showEmptyView(false);
        if (users == null) {
            users = new ArrayList<>();
        }

        if (page == LOAD_FIRST_PAGE && activity != null) {
            activity.dismissProgress();
        }

        parseUsers(users, page);
        // The empty view appears when no users are held after parsing, for example when a first
        // page returns an empty array.
        if (users == null || users.size() == 0) {
            showEmptyView(true);
        }
        setupAdapter();
        listView.onRefreshComplete();
    }

    /**
     * The users argument is the same list as this.users at its only caller, and the method writes
     * through the field. With a status of 0, the reply is read as a JSON array whose element at
     * index 1 is a string holding an array of user objects.
     */
    private void parseUsers(ArrayList<User> users, int type) {
        if (resultJson == null && type == LOAD_FIRST_PAGE) {
            onEmptyLoad();
        } else {
            // parse users
            if (StatusDecoder.getFirstStatus(resultJson) == 0) {
                // A first page replaces the list and a next page appends to it. Because the clear
                // comes before parsing, a first page that fails to parse leaves the list empty,
                // and users added before an exception stay in it.
                if (type == LOAD_FIRST_PAGE) {
                    this.users.clear();
                }
                try {

                    JSONArray result = new JSONArray(resultJson);
                    String sResult = result.getString(1);
                    JSONArray newUsersJson = new JSONArray(sResult);
                    int newCount = newUsersJson.length();
                    if (newCount > 0) {
                        listHelper.reset();
                    }
                    for (int i = 0; i < newCount; i++) {
                        User newuser = new User();
                        newuser.initFromFriendsListJson(new JSONObject(newUsersJson.getString(i)));
                        this.users.add(newuser);
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "getUsersFromResult, error : " + e.toString());
                }
            }
        }
    }

    private void showEmptyView(boolean visible) {
        if (visible) {
            if (mode == Mode.LIKE) {
                emptyView.setText(LorvifenApplication.getInstance().getResources().getString(R.string.like_empty));
            } else if (mode == Mode.FUNS) {
                emptyView.setText(LorvifenApplication.getInstance().getResources().getString(R.string.fans_empty));
            }
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_friends, container, false);

        emptyView = (TextView) view.findViewById(R.id.tvFragmentViewFriendsEmpty);
        listView = (PullToRefreshListView) view.findViewById(R.id.lvFragmentViewFriends);
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        initViews();

        if (activity != null) {
            activity.showProgress("加载中..");
        }
        requestPage(LOAD_FIRST_PAGE);
        return view;
    }

    private void onEmptyLoad() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host is not a ViewFriendsActivity, the cast throws and activity and user stay
            // null. In that case progress dialogs and clicks are skipped, and requests use user id
            // 0.
            this.activity = (ViewFriendsActivity) activity;
            user = this.activity.getProfileUser();
        } catch (Exception e) {
            LogUtil.e(TAG, "this is impossible, error: " + e.toString());
        }
    }

    private void initViews() {
        // add listener for the listview
        setItemClickListener();

        // set refresh listener
        setRefreshListener();

        // init list helper
        initHelper();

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
                    // Positions are offset by one, so position 1 is users[0]; position 0 and
                    // positions past the last user open nothing. A user whose id matches the
                    // logged-in id opens their own detail screen, and any other user is passed as
                    // a Parcelable "USER" extra.
                    if (position >= 1 && position <= users.size()) {
                        int userIndex = position - 1;
                        if (users.get(userIndex).getUserId() == UserInfo.getInstance().getUserId()) {
                            activity.startActivity(new Intent(activity, PersonalityDetailActivity.class));
                        } else {
                            activity.startActivity(new Intent(activity, PersonalityOthersActivity.class)
                                    .putExtra("USER", (Parcelable) users.get(userIndex)));
                        }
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
                    // Pulling up on an empty list reloads the first page, because there is no last
                    // user to page from.
                    if (users != null && users.size() > 0) {
                        requestPage(LOAD_NEXT_PAGE);
                    } else {
                        requestPage(LOAD_FIRST_PAGE);
                    }
                }
            }
        });
    }

    /**
     * Does nothing while the fragment is detached. Later results only notify the adapter, because
     * it holds the same list object.
     */
    private void setupAdapter() {
        LogUtil.d(TAG, "settingAdapter, mode is " + mode);

        if (null == getActivity()) {
            LogUtil.w(TAG, "settingAdapter, context is null");
        } else {
            if (null == adapter) {
                adapter = new FriendsListAdapter(users, (BackActionBarActivity) getActivity());
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void requestPage(final int page) {
        loading = true;

        // FUNS maps to type 2; LIKE, or no mode at all, maps to 1.
        int type = this.mode == Mode.FUNS ? 2 : 1;
        // Paging is keyed on the last user held: with 20 users, a next page sends the id of
        // users[19], and a first page sends 0.
        int oldestUserId = 0;
        if (page == LOAD_NEXT_PAGE && this.users != null && this.users.size() > 0) {
            oldestUserId = this.users.get(this.users.size() - 1).getUserId();
        }
        long oldestFollowTime = 0;
        int requestedUserId;
        if (user != null)
            requestedUserId = user.getUserId();
        else {
            requestedUserId = 0;
        }

        NetworkManager2.getInstance().getRelatedUsers(
                type, requestedUserId, oldestUserId, oldestFollowTime, new ResponseCallback<String>() {
                    @Override
                    public void onError(VolleyError result) {
                        resultJson = null;
                        Message msg = new Message();
                        msg.what = MSG_LOAD_COMPLETE;
                        // Both outcomes post the same message, so every request ends with the
                        // handler clearing loading and stopping the refresh animation; a null
                        // resultJson marks the error.
                        msg.arg1 = page;
                        handler.sendMessage(msg);
                        return;
                    }

                    @Override
                    public void onResponse(String result) {
                        resultJson = result;
                        Message msg = new Message();
                        msg.what = MSG_LOAD_COMPLETE;
                        msg.arg1 = page;
                        handler.sendMessage(msg);
                        return;
                    }
                }
        );
    }
}
