/*
 * Shows another user's profile page: the User passed under the intent extra "USER" is drawn at
 * once, then the full profile and recent posts are fetched by user id and drawn over it.
 * requestUserInfo shows a progress dialog and hands a UserInfoListener to the network call. Both
 * outcomes store the shared response field and call handleUserInfoResponse, which dismisses the
 * dialog, parses the reply and passes the User to showUser. showUser fills every view and wires
 * click handlers to that user, so initViews must have bound the views before any reply arrives.
 */
package com.lorvifen.homework.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.adapter.QuestionSquareListAdapter;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.basicclass.User;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.view.ConstellationImageView;
import com.lorvifen.homework.view.CustomScrollView;
import com.lorvifen.homework.view.FcloverView;
import com.lorvifen.homework.view.FollowImageButton;
import com.lorvifen.homework.view.SexualImageView;
import com.lorvifen.homework.view.VView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.FollowTask;
import unnamed.StatusDecoder;
import unnamed.NetworkManager;
import unnamed.ResultListener;
import unnamed.NetworkManager2;
import unnamed.AvatarLoader;
import unnamed.LogUtils;
import unnamed.ToastUtil;

public class PersonalityOthersActivity extends BackActionBarActivity {

    private static final String logTag = "PersonalityOthersActivity";

    // regular
    private SexualImageView sexualView;
    private VView avatarView;
    private FollowImageButton followButton;
    private TextView fansNumText, followsNumText, userNameText;
    private FcloverView fcloverView;

    // right
    private TextView accountBalanceText, ageText, gradeText;
    private ConstellationImageView constellationView;
    private TextView totalQuestionsText, totalPostsText, totalAcceptsText, totalReplyText,
        totalAcceptedReplyText;
    private TextView actionBarTitleText;

    // bottom
    private LinearLayout newsRelatedLayout, seeAllNewsLayout;
    private ListView postsListView;
    private LinearLayout friendsLayout, friendsSection;

    // special
    User user;
    /**
     * Raw reply text shared between UserInfoListener and handleUserInfoResponse; null means the
     * request failed.
     */
    private String response;
    private QuestionSquareListAdapter postsAdapter;

    // message handler
    private boolean loadPending = false;
    private static final String placeholderText = "未知";
    private static final int loadMessageId = 1814;
    /**
     * The only case handled is loadMessageId. It runs the same handleUserInfoResponse path as the network
     * listener.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case loadMessageId:
                    handleUserInfoResponse();
                    break;
                default:
                    break;
            }
        }
    };

    // listener for loading respond
    class UserInfoListener extends ResultListener<String> {

        @Override
        public void onSuccess(String res) {
            // Stores the raw response so handleUserInfoResponse can parse it. Success and failure both
            // end in handleUserInfoResponse, which is also what dismisses the progress dialog.
            response = res;
            handleUserInfoResponse();
        }

        @Override
        public void onFailure(VolleyError err) {
            // Logs the error and whatever NetworkManager holds cached under the other-user-info
            // URL; the cached text is only logged, never parsed.
            LogUtils.d(logTag, "Failure listener : " + err);
            LogUtils.d(logTag, "Fialure listener by url : "
                + NetworkManager.getInstance().getCachedString(LejentUtils.SERVER_URL + "/get_other_user_info/"));
            // A null response makes handleUserInfoResponse show the load-failure toast instead of
            // parsing.
            response = null;
            handleUserInfoResponse();
        }
    }

    /**
     * Reads the reply as a JSON array: element 1 is the user object text and element 2, when
     * present, the array of post object texts. For example, a three-element reply whose third
     * element holds two posts builds two Post objects, sets the list adapter and shows the news
     * section. A two-element reply shows the profile with no post list. Any parse error is logged
     * and skips the remaining steps, so friendsSection is left as it was.
     */
    private void handleUserInfoResponse() {
        LogUtils.d(logTag, response + "");
        // Dismissed first so the dialog closes on every path, including the failure toast and the
        // status return below.
        dismissProgress();
        if (response == null) {
            ToastUtil.showMessage("加载失败");
            return;
        }
        // A nonzero first status ends here silently, with no toast and no view changes.
        if (StatusDecoder.getFirstStatus(response) != 0)
            return;
        try {
            JSONArray arr = new JSONArray(response);
            String str = arr.getString(1);
            JSONObject obj = new JSONObject(str);
            user = new User(obj);
            showUser(user);
            if (arr.length() > 2) {
                str = arr.getString(2);
                JSONArray postArr = new JSONArray(str);
                // An empty post array leaves the adapter and newsRelatedLayout untouched.
                if (postArr.length() > 0) {
                    ArrayList<Post> posts = new ArrayList<>();
                    for (int i = 0; i < postArr.length(); i++) {
                        obj = new JSONObject(postArr.getString(i));
                        posts.add(new Post(obj));
                    }
                    postsAdapter = new QuestionSquareListAdapter(posts, this);
                    postsListView.setAdapter(postsAdapter);
                    newsRelatedLayout.setVisibility(View.VISIBLE);
                }
            }
            friendsSection.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            LogUtils.error(logTag, "processResult, error: " + e.toString());
        }
    }

    /**
     * Called only from onCreate with a non-negative id; the dialog stays up until
     * handleUserInfoResponse runs.
     */
    private void requestUserInfo(int userId) {
        showProgress("加载中..");
        NetworkManager2.getInstance().getOtherUserInfo(userId, new UserInfoListener());
    }

    /**
     * Hides the view when the value is null or contains 未, and otherwise sets the text. It never
     * makes a view visible again, so a view hidden once stays hidden if showUser runs a second
     * time.
     */
    private void setTextOrHide(TextView view, String res) {
        if (res == null || res.contains("未")) view.setVisibility(View.GONE);
        else view.setText(res);
    }

    /**
     * Repeats the name, avatar and level that onCreate set from the passed user, now using the
     * fetched one.
     */
    private void showUser(final User user) {
        if (user == null) return;
        LogUtils.d("test", "user info: fun:" + user.getFanNum() + ", " + user.getAttentionNum());
        AvatarLoader.loadAvatar(avatarView, user.iconURL, user.getCertify());

        // set text
        accountBalanceText.setText(user.getAccount_balance() + getResources().getString(R.string.price_unit));
        setTextOrHide(ageText, user.getAge());
        setTextOrHide(gradeText, user.getGrade());
        setTextOrHide(userNameText, user.getUserName());
        LogUtils.d("constellation", user.getStar_sign());
        constellationView.setConstellation(user.getStar_sign());

        setTextOrHide(totalQuestionsText, user.getNum_search());
        setTextOrHide(totalPostsText, user.getNum_post());
        setTextOrHide(totalAcceptsText, user.getNum_accepting());
        setTextOrHide(totalReplyText, user.getNum_reply());
        setTextOrHide(totalAcceptedReplyText, user.getNum_accepted());

        // Concatenation turns the counts into strings, so they are never null and are hidden only
        // if the text contains 未.
        setTextOrHide(followsNumText, user.getAttentionNum() + "");
        setTextOrHide(fansNumText, user.getFanNum() + "");

        // set sextual and follow
        sexualView.setSexual(user.getSextual());
        followButton.setRelationType(user.getRelationType());

        // Listeners are replaced on each call, so they always act on the latest user shown.
        setupClickListeners(user);

        fcloverView.setLevel(user.getFcloverLevel(), null);
    }

    // set click listeners
    private void setupClickListeners(final User user) {
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new FollowTask is created and started on every click, with the button and user
                // handed to it.
                FollowTask task = new FollowTask(followButton, user, PersonalityOthersActivity.this);
                task.start();
            }
        });

        friendsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PersonalityOthersActivity.this, ViewFriendsActivity.class);
                i.putExtra("USER", user);
                startActivity(i);
            }
        });

        seeAllNewsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PersonalityOthersActivity.this, ViewPostsOfACertainUserActivity.class);
                i.putExtra("USER", user);
                startActivity(i);
            }
        });
    }

    /**
     * Binds every view on the page. It must run before anything in onCreate
     * touches those fields.
     */
    private void initViews() {
        // find views
        avatarView = (VView) findViewById(R.id.imbPersonalityOthersDetailAvator);
        followButton = (FollowImageButton) findViewById(R.id.ibPersonalityRelationFollow);
        sexualView = (SexualImageView) findViewById(R.id.ivPersonalityOthersSexual);
        accountBalanceText = (TextView) findViewById(R.id.tvPersonalityOthersAccountBalance);
        ageText = (TextView) findViewById(R.id.tvPersonalityOthersAge);
        gradeText = (TextView) findViewById(R.id.tvPersonalityOthersGrade);
        constellationView = (ConstellationImageView) findViewById(R.id.ivPersonalityOthersConstellation);
        totalAcceptedReplyText = (TextView) findViewById(R.id.tvPersonalityOthersTotalAcceptedReply);
        totalAcceptsText = (TextView) findViewById(R.id.tvPersonalityOthersTotalAccepts);
        totalPostsText = (TextView) findViewById(R.id.tvPersonalityOthersTotalPosts);
        totalQuestionsText = (TextView) findViewById(R.id.tvPersonalityOthersTotalQuestions);
        totalReplyText = (TextView) findViewById(R.id.tvPersonalityOthersTotalReply);
        userNameText = (TextView) findViewById(R.id.tvPersonalityOthersUserName);
        followsNumText = (TextView) findViewById(R.id.tvPersonalityOthersFollowsNum);
        fansNumText = (TextView) findViewById(R.id.tvPersonalityOthersFansNum);

        postsListView = (ListView) findViewById(R.id.lvPersonalityOthersPosts);

        friendsLayout = (LinearLayout) findViewById(R.id.linearLayoutPersonalityOthersFriends);
        newsRelatedLayout = (LinearLayout) findViewById(R.id.llPersonalityNewsRelated);
        seeAllNewsLayout = (LinearLayout) findViewById(R.id.llPersonalityOthersSeeAllNews);
        friendsSection = (LinearLayout) findViewById(R.id.llPersonalityOthersFriendsSection);

        fcloverView = (FcloverView) findViewById(R.id.ivFclover);
        actionBarTitleText = (TextView) findViewById(R.id.tv_actionbar_otherperson);
        setStatusBarHoldView(findViewById(R.id.statusbar_otherperson));
        setStatusBarHoldView(findViewById(R.id.statusbar_otherperson2));

        CustomScrollView scrollView = (CustomScrollView) findViewById(R.id.scrollview_person_others);
        final LinearLayout headView = (LinearLayout) findViewById(R.id.ll_person_other_head);
        // The compact bar appears once the scroll passes the header height minus the action bar
        // height. With a 600px header and a 150px bar, it shows when scrollY exceeds 450 and hides
        // again at 450 or less, clearing the title.
        scrollView.setOnScrollListener(new CustomScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(CustomScrollView scrollView, int scrollX, int scrollY, int oldX, int oldY) {
                if (scrollY > headView.getHeight() - getActionBarHeight()) {
                    findViewById(R.id.view_actionbar_otherperson).setVisibility(View.VISIBLE);
                    // The title is set only when a non-empty user name exists; otherwise the bar
                    // shows with its title unchanged.
                    if (user != null && !TextUtils.isEmpty(user.getUserName())) {
                        actionBarTitleText.setText(user.getUserName() + "");
                    }
                } else {
                    findViewById(R.id.view_actionbar_otherperson).setVisibility(View.GONE);
                    actionBarTitleText.setText("");
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personality_others;
    }

    public void onClickBack(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideActionBar();
        // Returning here skips initViews, so no view field is bound and no request is made.
        user = getIntent().getParcelableExtra("USER");
        // no user passed, nothing to show
        if (user == null) {
            ToastUtil.showToast("无法查看");
            return;
        }

        // Views are bound only after the user check, since every line below writes to them.
        initViews();

        // set initial user by passed value
        userNameText.setText(user.getUserName());
        AvatarLoader.loadAvatar(avatarView, user.iconURL, user.getCertify());
        fcloverView.setLevel(user.getFcloverLevel(), null);
        int userId = user.getUserId();
        // A negative id gives the same toast as a missing user, and no request is sent.
        if (userId >= 0) requestUserInfo(userId);
        else ToastUtil.showToast("无法查看");
    }
}
