/*
 * Shows the current user's stored questions and posts as a paged list read from a local database,
 * and lets the user select and delete entries in an edit mode. onCreate sets up the title bar and
 * views, loads the first page and registers a broadcast receiver. Broadcasts insert, update or
 * replace rows, and scrolling to the bottom appends later pages. The lists items and selectedFlags
 * stay index-aligned: each insert, removal or page append touches both, and the adapter is built
 * from both and refreshed after each change. Deletion runs in an AsyncTask that gathers the chosen
 * rows on the UI thread, deletes them on a worker thread, then reloads the first page and leaves
 * edit mode.
 */
package com.lorvifen.homework.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.basicclass.Question;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;

import java.util.ArrayList;

import unnamed.ActivityResultEvent;
import unnamed.AnalyticsFacade;
import unnamed.LocalDatabase;
import unnamed.Logger;
import unnamed.QuestionAdapter;
import unnamed.SimpleDialog;
import unnamed.ToastUtil;

/**
 * Activity holding the list, its parallel selection flags and the edit-mode state that the title
 * bar, back key, select-all box and delete button all read or change.
 */
public class QuestionHistoryActivity extends BackActionBarActivity {

    /** The log tag. */
    private final static String TAG = "QuestionHistoryActivity";

    /** Receives answer broadcasts and updates the list. */
    class QuestionReceiver extends BroadcastReceiver {
        /**
         * Turns a broadcast into one of three list updates, depending on which of the question and
         * post objects and ids the intent carries.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG + ":QuestionBroadcastReceiver",
                    "~~~~~~~~~~~~~~~~~~~~~~~~receive question solution~~~~~~~~~~~~~~~~~~");
            // Both action strings are accepted here, though registerAnswerReceiver adds only
            // ANSWER_GOT_ACTION to its filter.
            if (intent.getAction().equals(ANSWER_GOT_ACTION)
                    || intent.getAction()
                            .equals("com.lorvifen.homework.PRE_GET_ANSWER")) {
                // A missing id extra reads as 0, and 0 is treated below as "no id".
                long questionId = intent.getLongExtra("QUESTION_ID", 0);
                long postId = intent.getLongExtra("POST_ID", 0);

                Question question = intent.getParcelableExtra("QUESTION");
                Post post = intent.getParcelableExtra("POST");

                // An explicit POST_ID extra wins; the parcelable post's own id is used only when
                // that extra was missing or 0.
                if(post != null && postId == 0) {
                    postId = post.getPostId();
                }
                // A nonzero QUESTION_ID makes the database copy replace any question carried in
                // the intent; if the lookup returns null, the post-only branches below apply
                // instead.
                if(questionId != 0) {
                    question = LocalDatabase.open(getApplicationContext()
                                , "video_storage", UserInfo.getInstance().userID)
                                    .getQuestion(questionId);
                }

                try {
                    // Both objects present swaps the question row for the post; only a question
                    // inserts or updates it by key; neither object but a nonzero post id reloads
                    // that post from the database. For example, an intent carrying only POST_ID=7
                    // ends in refreshPost(7).
                    if (question == null || post == null) {
                        if(question != null) {
                            addOrUpdateQuestion(question);
                        }else if(postId != 0) {
                            refreshPost(postId);
                        }
                    }else {
                            replaceQuestionWithPost(question, post);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** The list view. */
    private ListView listView;

    /** The adapter. */
    private QuestionAdapter adapter;

    /** The number of items loaded per page. */
    private static final int PAGE_SIZE = 10;

    /** The new question button. */
    private ImageButton newQuestionButton;

    /** The number of stored questions. */
    int questionCount = 0;

    /** The new items. */
    private ArrayList<Object> newItems = new ArrayList<Object>();

    /** The edit panel. */
    private RelativeLayout editPanel;

    /** The select-all check box. */
    private CheckBox selectAllBox;

    /** Shows how many questions are selected. */
    private TextView selectedCountText;

    /** The delete button. */
    private Button deleteButton;

    /** The time text. */
    private TextView timeText;

    /** The empty button. */
    private ImageButton emptyButton;

    /** Whether all pages have been loaded. */
    boolean noMoreData;

    /** The items. */
    private ArrayList<Object> items;

    /** The selected flags. */
    private ArrayList<Boolean> selectedFlags;

    /** The type counts. */
    private ArrayList<Integer> typeCounts;

    /** The state text. */
    private TextView stateText;

    /** The star button. */
    private ImageView starButton;

    /** The del icon. */
    private ImageView deleteIcon;

    /** The receiver, context. */
    private QuestionReceiver receiver;
    /**
     * Set to the activity in onCreate and used by openFavoriteGuide for the login check.
     */
    private Context context;

    /** The edit mode boolean. */
    private boolean editing = false;

    /** The is all selected boolean. */
    public boolean allSelected = false;

    /** The select all checked. */
    public boolean selectAllChecked = false;

    /** The Constant ANSWER_GOT_ACTION,ITEM_TYPE_COUNT. */
    private static final String ANSWER_GOT_ACTION = "com.lorvifen.homework.ANSWER_GOT";

    /**
     * Equal to the number of zero counters that typeCounts is seeded with before each first-page
     * fetch.
     */
    public static int ITEM_TYPE_COUNT = 3;

    /** The cancel text. */
    private TextView cancelText;

    /**
     * This method updates new question item.
     *
     * @param question
     *            the question
     * @throws IndexOutOfBoundsException
     *             the index out of bounds exception
     */
    public void addOrUpdateQuestion(Question question)
            throws IndexOutOfBoundsException {
        // Linear search by question key. On a match the row is replaced in place, so its index and
        // its selection flag stay unchanged.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Question) {
                Question item = (Question) items.get(i);
                // A question whose key is null never matches, so it always falls through and is
                // inserted as a new row.
                if (question.getQuestionKey() != null
                        && TextUtils.equals(question.getQuestionKey(),
                        item.getQuestionKey())) {
                    items.set(i, question);
                    if (adapter != null) {
                        refreshList();
                    }
                    return;
                }
            }
        }
        // New questions go to the top, and the flag is inserted at the same index to keep both
        // lists aligned. The new flag copies allSelected, so a row arriving during an active
        // select-all starts selected.
        items.add(0, question);
        selectedFlags.add(0, allSelected);
        if (adapter != null) {
            refreshList();
        }
    }

    /**
     * This method enters in edit mode.
     */
    private void enterEditMode() {
        // Replaces the delete icon with the cancel text and hides the new-question button, so the
        // same title-bar slot now leaves edit mode.
        cancelText.setText("取消");
        deleteIcon.setVisibility(View.GONE);
        cancelText.setVisibility(View.VISIBLE);
        newQuestionButton.setVisibility(View.GONE);
        if (adapter != null) {
            adapter.setEditMode(true);
            refreshList();
        }
        editPanel.setVisibility(View.VISIBLE);
        // onRight1Click, onBackPressed and onResume branch on this flag, so it must follow the
        // panel's visibility.
        editing = true;
    }

    /**
     * Registered once in onCreate and unregistered in onDestroy.
     */
    private void registerAnswerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ANSWER_GOT_ACTION);
        receiver = new QuestionReceiver();
        registerReceiver(receiver, filter);
    }

    /**
     * This method notifies the adapter that the data changed.
     */
    private void refreshList() {
        Logger.d("AnswerFeedback", "QuestionAdapter notifyAllIn");
        // Does not check for a null adapter itself; the callers do that wherever the adapter may
        // not exist yet.
        adapter.notifyDataSetChanged();
    }

    /**
     * This method applies the feedback.
     *
     * @param event
     *            the event
     * @return true, if successful
     */
    private boolean applyFeedback(ActivityResultEvent event) {
        // For request code 1, finds the first question whose search result id equals SEARCH_ID and
        // copies whichever feedback extras are present; extras that are absent leave those fields
        // as they were.
        int requestCode = event.getRequestCode();
        Intent data = event.getData();

        // The data is read before the request code is checked, so every event passed in needs
        // non-null data.
        long searchId = data.getLongExtra("SEARCH_ID", 0);
        if (requestCode == 1) {
            for (Object item : items) {
                if (item instanceof Question) {
                    Question question = (Question) item;
                    // A missing SEARCH_ID reads as 0, which would match the first question whose
                    // search result id is also 0.
                    if (question.getSearchResultQuestionId() == searchId) {
                        if (data.hasExtra("FEEDBACK_TYPE")) {
                            question.setFeedbackType(data.getIntExtra(
                                    "FEEDBACK_TYPE", 0));
                        }
                        if (data.hasExtra("FEEDBACK_ANSWER_INFO")) {
                            question.setFeedbackAnswerInfo(data
                                    .getStringExtra("FEEDBACK_ANSWER_INFO"));
                        }
                        break;
                    }
                }
            }
            // Returns true for request code 1 even when no question matched; other codes return
            // false without changing anything.
            return true;
        }
        return false;
    }

    /**
     * This method init the title bar.
     *
     * @param string
     *            the string
     */
    private void initTitleBar(String string) {
        // Hides the standard action bar and wires the layout's own title bar instead.
        hideActionBar();
        TextView title = (TextView) findViewById(R.id.title);

        starButton = (ImageView) findViewById(R.id.ivStar);
        starButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openFavoriteGuide();
            }
        });

        deleteIcon = (ImageView) findViewById(R.id.ivDel);
        // The delete icon and the cancel text both call onRight1Click; only one of them is visible
        // at a time, so the shared handler toggles edit mode.
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onRight1Click();
            }
        });

        cancelText = (TextView) findViewById(R.id.tvCancel);
        cancelText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onRight1Click();
            }
        });

        title.setText(string);

        // The back arrow and the title text both go through onBackPressed, so in edit mode they
        // leave edit mode instead of closing the screen.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        title.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        final View holder = findViewById(R.id.statusbar_questionhistory);
        setStatusBarHoldView(holder);
    }

    /**
     * This method finds the views and loads the next page on scrolling to the bottom.
     */
    private void initViews() {
        // Only finds views and attaches paging; loadQuestions later fills the list and sets the
        // adapter.
        listView = (ListView) findViewById(R.id.question_history_listview);
        newQuestionButton = (ImageButton) findViewById(R.id.imbNewQuestionQuestionHistory);
        editPanel = (RelativeLayout) findViewById(R.id.rlEditPanel);
        selectAllBox = (CheckBox) findViewById(R.id.cbSelectAll);
        selectedCountText = (TextView) findViewById(R.id.tvSelectedQestionCount);
        deleteButton = (Button) findViewById(R.id.btDelete);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // 位于列表顶部时不加载
                if (firstVisibleItem == 0) {
                    return;
                }
                // 判断是否滚动到底部
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // Once fetchPage has reported the end, later scroll callbacks return here
                    // without opening the database.
                    if (noMoreData) {
                        return;
                    }
                    LocalDatabase db = LocalDatabase.open(getApplicationContext()
                            , "video_storage", UserInfo.getInstance().userID);
                    // fetchPage fills newItems and advances typeCounts, which persist between
                    // calls. Its return value becomes noMoreData and stops further paging.
                    noMoreData = db.fetchPage(newItems, typeCounts, PAGE_SIZE);
                    items.addAll(newItems);
                    // Adds one flag per appended row, each set to allSelected, so a page loaded
                    // during select-all arrives selected and the lists stay aligned.
                    for (int i = 0; i < newItems.size(); i++) {
                        selectedFlags.add(allSelected);
                    }
                    refreshList();
                }
            }
        });
    }

    /**
     * This method loads question.
     */
    private void loadQuestions() {
        // Reads the database total. The select-all count text and getQuestionCount use this number
        // rather than the number of rows loaded.
        questionCount = queryQuestionCount();
        selectedFlags = new ArrayList<Boolean>();
        newQuestionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disables itself on click so a quick second tap cannot start the camera twice;
                // onResume enables it again.
                v.setEnabled(false);
                Intent it = new Intent(getApplicationContext(),
                        CameraActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                it.putExtra("SOURCE", "question_history");
                // Request code 10. onActivityResult only calls super, so nothing comes back to
                // this list through that path.
                startActivityForResult(it, 10);
            }
        });

        // Items, counters and the adapter are created only when the list view was found.
        if (listView != null) {
            items = new ArrayList<Object>();
            typeCounts = new ArrayList<Integer>();
            // Three zero counters are passed to fetchPage for the first page.
            typeCounts.add(0);
            typeCounts.add(0);
            typeCounts.add(0);
            noMoreData =  LocalDatabase.open(getApplicationContext()
                    , "video_storage", UserInfo.getInstance().userID)
                    .fetchPage(newItems, typeCounts, PAGE_SIZE);

            items.addAll(newItems);
            int size = items.size();
            // Rows on the first page start unselected.
            for (int i = 0; i < size; i++) {
                selectedFlags.add(false);
            }

            // Both branches build the same adapter and differ only in which of the empty view and
            // the list is shown.
            if (items == null || items.isEmpty()) {
                setEmptyViewVisible(true);
                setListVisible(false);
                adapter = new QuestionAdapter(items, selectedFlags,
                        selectedCountText, QuestionHistoryActivity.this);
                adapter.setSelectAllBox(selectAllBox);
                listView.setAdapter(adapter);
            } else {
                setEmptyViewVisible(false);
                setListVisible(true);
                adapter = new QuestionAdapter(items, selectedFlags,
                        selectedCountText, QuestionHistoryActivity.this);
                adapter.setSelectAllBox(selectAllBox);
                listView.setAdapter(adapter);
            }
        }
    }

    /**
     * This method reloads questions.
     */
    private void reloadQuestions() {
        // 重新读取数据库，刷新查询列表
        typeCounts = new ArrayList<Integer>();
        typeCounts.add(0);
        typeCounts.add(0);
        typeCounts.add(0);
        // Fetches the first page again with fresh counters, after a delete has changed the stored
        // data.
        noMoreData =  LocalDatabase.open(getApplicationContext(), "video_storage"
                        , UserInfo.getInstance().userID)
                        .fetchPage(newItems, typeCounts, PAGE_SIZE);
        // items and selectedFlags are cleared and refilled in place rather than reassigned, so
        // they stay the lists handed to the adapter's constructor. Every flag is reset to false,
        // which drops any previous selection.
        items.clear();
        selectedFlags.clear();
        for (int i = 0; i < newItems.size(); i++) {
            selectedFlags.add(false);
        }
        items.addAll(newItems);
        if (items == null || items.isEmpty()) {
            setEmptyViewVisible(true);
            setListVisible(false);
        } else {
            setEmptyViewVisible(false);
            setListVisible(true);
            // The adapter is created here only if none exists yet; otherwise the existing one is
            // notified.
            if (adapter == null) {
                adapter = new QuestionAdapter(items, selectedFlags,
                        selectedCountText, QuestionHistoryActivity.this);
                adapter.setSelectAllBox(selectAllBox);
                listView.setAdapter(adapter);
            } else {
                refreshList();
            }
        }
    }

    /**
     * This method exits edit mode.
     */
    private void exitEditMode() {
        // Undoes enterEditMode and resets the select-all state: checkbox, allSelected and
        // selectAllChecked are all cleared before the adapter drops its selection.
        deleteIcon.setImageResource(R.drawable.delete_icon);
        deleteIcon.setVisibility(View.VISIBLE);
        cancelText.setVisibility(View.GONE);
        selectAllBox.setChecked(false);
        allSelected = false;
        selectAllChecked = false;
        newQuestionButton.setVisibility(View.VISIBLE);
        if (adapter != null) {
            adapter.setEditMode(false);
            adapter.clearSelection();
            refreshList();
        }
        editPanel.setVisibility(View.GONE);
        editing = false;
    }

    /**
     * This method reads the number of stored questions.
     *
     * @return the question count
     */
    public int queryQuestionCount() {
        // Opens the per-user database on every call; it is called from load, resume and after
        // delete.
        return LocalDatabase.open(getApplicationContext(), "video_storage"
                        , UserInfo.getInstance().userID).countQuestions();

    }

    /**
     * This method updates new post item.
     *
     * @param postId
     *            the post id
     * @throws IndexOutOfBoundsException
     *             the index out of bounds exception
     */
    public void refreshPost(long postId) throws IndexOutOfBoundsException {
        // Finds the first post row with this id and replaces it with a fresh copy from the
        // database. Unlike addOrUpdateQuestion, an unmatched id adds nothing. The flag list is
        // untouched because the index does not change.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Post) {
                Post post = (Post) items.get(i);
                if (post.getPostId() == postId) {
                    Post newPost = LocalDatabase.open(getApplicationContext()
                            , "video_storage", UserInfo.getInstance().userID)
                                .getPost(postId);
                    items.set(i, newPost);
                    if (adapter != null) {
                        refreshList();
                    }
                    break;
                }
            }
        }
    }

    /**
     * This method replaces the matching question with the post.
     *
     * @param question
     *            the question
     * @param post
     *            the post
     */
    public void replaceQuestionWithPost(Question question, Post post) {
        // A row matches by a non-null equal question key, or by an equal positive search result
        // id, since && binds tighter than ||.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Question) {
                Question item = (Question) items.get(i);
                if (item.getQuestionKey() != null
                        && TextUtils.equals(item.getQuestionKey(),
                                question.getQuestionKey())
                        || item.getSearchResultQuestionId() > 0
                        && item.getSearchResultQuestionId() == question
                                .getSearchResultQuestionId()) {
                    // The matched row and its flag are removed together, then the post and a new
                    // flag go in at index 0. For example, a match at index 3 moves the post to the
                    // top and shifts rows 0 to 2 down to 1 to 3; the old row's selection is lost
                    // and the new top row takes allSelected. If nothing matches, the post is not
                    // added.
                    items.remove(i);
                    selectedFlags.remove(i);
                    items.add(0, post);
                    selectedFlags.add(0, allSelected);
                    if (adapter != null) {
                        refreshList();
                    }
                    break;
                }
            }
        }
    }

    /**
     * This method shows or hides the empty view.
     */
    public void setEmptyViewVisible(boolean flag) {
        // The empty-state button is looked up lazily on first use, because this can run before any
        // other code touches it.
        if (emptyButton == null) {
            emptyButton = (ImageButton) findViewById(R.id.imbNoQuestionQuestionHistory);
        }
        if (flag) {
            emptyButton.setVisibility(View.VISIBLE);
        } else {
            emptyButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_question_history;
    }

    /**
     * This method sets the list visible.
     *
     * @param flag
     *            the new list visible
     */
    public void setListVisible(boolean flag) {
        // Always called alongside setEmptyViewVisible with the opposite flag, so exactly one of
        // the list and the empty view shows.
        if (flag) {
            listView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the stored database total, refreshed on load, on resume and after a delete.
     */
    public int getQuestionCount() {
        return questionCount;
    }

    @Override
    protected void onRight1Click() {
        // With an empty loaded list, outside edit mode, a toast is shown and edit mode is not
        // entered. Otherwise the click toggles edit mode. A null items list skips the toast and
        // enters edit mode.
        if (items != null && items.size() == 0 && !editing) {
            ToastUtil.show("错题本没有题目");
            return;
        } else if (editing) {
            exitEditMode();
        } else {
            enterEditMode();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode,
            final Intent returnData) {
        // Only delegates; camera results do not change the list here.
        super.onActivityResult(requestCode, resultCode, returnData);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // In edit mode the first back press only leaves edit mode; a second one closes the screen
        // with RESULT_OK.
        if (editing) {
            exitEditMode();
        } else {
            setResult(RESULT_OK);
            super.onBackPressed();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: initViews must find the list and buttons before loadQuestions uses
        // them, and the receiver is registered only after items and selectedFlags exist for it to
        // update.
        super.onCreate(savedInstanceState);

        context = this;
        setTitle(getResources().getString(R.string.activity_question_history));
        initTitleBar("错题本");
        // When opened from a notification, logs an analytics event: notification id 2 gets the
        // question_hint suffix, and any other id gets default.
        boolean fromNotification = getIntent().getBooleanExtra("IS_FROM_NOTIFICATION", false);
        if(fromNotification) {
            int notificationId = getIntent().getIntExtra("NOTIFICATION_ID", 0);
            String idString = "default";
            if(notificationId == 2) {
                idString = "question_hint";
            }
            String label = "enter_QuestionHistoryActivity_from_notification_"
                    + idString;
            AnalyticsFacade.trackEvent(label
                    , this);
        }

        // Sets the shared database instance's mode before any page is fetched below.
        LocalDatabase.getInstance().setMode(2);

        initViews();
        loadQuestions();
        registerAnswerReceiver();

        // Returning true consumes every touch on the edit panel, so taps there do not reach the
        // list beneath it.
        editPanel.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        selectAllBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                boolean checked = selectAllBox.isChecked();
                // allSelected goes true only on a check and is cleared only when the box is
                // unchecked after an earlier check; unchecking without selectAllChecked leaves it
                // unchanged.
                if(selectAllChecked) {
                    allSelected = false;
                }
                if (checked) {
                    allSelected = true;
                    selectAllChecked = true;
                }
                // Every loaded row's flag is set to the box state.
                int size = selectedFlags.size();
                for (int i = 0; i < size; i++) {
                    selectedFlags.set(i, checked);
                }
                if (adapter != null) {
                    // The count shown and passed to the adapter is questionCount from the
                    // database, not the loaded row count; with 25 stored and 10 loaded, it shows
                    // 25.
                    if(checked) {
                        selectedCountText.setText("已选" + questionCount + "题");
                        adapter.setSelectedCount(questionCount);
                    }else {
                        selectedCountText.setText("已选0题");
                        adapter.setSelectedCount(0);
                    }
                    refreshList();
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean hasSelected = false;
                // The confirm dialog opens only when at least one loaded row is flagged; otherwise
                // a tip is shown. This also covers select-all after the user has unchecked every
                // loaded row.
                for (Boolean item : selectedFlags) {
                    if (item) {
                        hasSelected = true;
                        break;
                    }
                }
                if(hasSelected) {
                    showDeleteDialog();
                }else {
                    ToastUtil.showTip("没有要删除的题");
                }
            }
        });

        // These two views are looked up here but not used elsewhere in this class.
        stateText = (TextView) findViewById(R.id.tv_state);
        timeText  = (TextView) findViewById(R.id.tv_time);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
        adapter = null;
    }

    /**
     * Passes the event to applyFeedback and ignores whether it handled it.
     */
    public void onEvent(ActivityResultEvent event) {
        applyFeedback(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 设置Camera按钮可用
        if (newQuestionButton != null && !editing) {
            newQuestionButton.setVisibility(View.VISIBLE);
            newQuestionButton.setEnabled(true);
        }
        if (adapter != null) {
            refreshList();
        }
        // Recomputes which of the list and the empty view shows from the loaded rows, then
        // refreshes the stored total.
        if (items == null || items.isEmpty()) {
            setEmptyViewVisible(true);
            setListVisible(false);
        } else {
            setEmptyViewVisible(false);
            setListVisible(true);
        }
        questionCount = queryQuestionCount();
    }

    public void initAppOnce() {

    }

    protected void openFavoriteGuide() {
        // Opens the favorite guide only for a logged-in user; otherwise the click does nothing.
        boolean isLogined = LejentUtils.isLoggedIn(context);
        if(isLogined) {
            startActivity(new Intent(this, NewFavoriteGuideActivity.class));
        }
    }

    public void showDeleteDialog() {
        // Shows a confirm dialog that a touch outside cannot cancel. Cancel only dismisses it, and
        // confirm dismisses it and starts DeleteTask.
        SimpleDialog builder = new SimpleDialog(this);
        builder.setTitle("确定删除选中的题？");
        AlertDialog alertDialog = builder.createDialog();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        builder.setNegativeButton("取消",
                new SimpleDialog.ButtonCallback() {

                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton("确定",
                new SimpleDialog.ButtonCallback() {

                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();

                        new DeleteTask().execute();
                    }
                });
    }

    /**
     * Collects the rows to delete in onPreExecute on the UI thread, deletes them on a worker
     * thread, then rebuilds the list on the UI thread.
     */
    class DeleteTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled only in onPreExecute, then read in doDelete.
         */
        ArrayList<Question> questions = new ArrayList<Question>();
        ArrayList<Post> posts = new ArrayList<Post>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("正在删除...");

            // Without select-all, only flagged rows are collected. With select-all, the unflagged
            // rows are collected instead, and the same allSelected flag goes to both delete calls.
            // For example, with all selected and 10 rows loaded, unchecking row 4 leaves only row
            // 4 in these lists.
            if(!allSelected) {
                int length = selectedFlags.size();
                for (int i = 0; i < length; i++) {
                    if (selectedFlags.get(i)) {
                        Object temp = items.get(i);
                        if (temp instanceof Question) {
                            Question q = (Question) temp;
                            questions.add(q);
                        } else if (temp instanceof Post) {
                            Post post = (Post) temp;
                            posts.add(post);
                        }
                    }
                }
            }else {
                for (int i = 0; i < selectedFlags.size(); i++) {
                    if (!selectedFlags.get(i)) {
                        Object temp = items.get(i);
                        if (temp instanceof Question) {
                            Question q = (Question) temp;
                            questions.add(q);
                        } else if (temp instanceof Post) {
                            Post post = (Post) temp;
                            posts.add(post);
                        }
                    }
                }
            }
        }

        /**
         * Called from doInBackground, so this database work runs off the main thread.
         */
        protected Void doDelete(Void... arg0) {
            LocalDatabase db = LocalDatabase.open(getApplicationContext(), "video_storage"
                                        , UserInfo.getInstance().userID);
            db.deleteQuestions(questions, allSelected);
            db.deletePosts(posts, allSelected);
            return null;
        }

        /**
         * Runs from onPostExecute on the UI thread. The count is refreshed first, then the
         * progress is hidden, the first page reloaded and edit mode left, which also clears the
         * select-all state.
         */
        protected void onDeleteFinished(Void result) {
            super.onPostExecute(result);
            questionCount = queryQuestionCount();
            dismissProgress();
            reloadQuestions();
            exitEditMode();
            ToastUtil.show("删除成功");
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            return doDelete(arg0);
        }

        @Override
        protected void onPostExecute(Void result) {
            onDeleteFinished(result);
        }
    }
}
