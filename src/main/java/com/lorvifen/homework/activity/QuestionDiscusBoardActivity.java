/*
 * Shows one post's discussion thread as a pull-to-refresh comment list, with a reply bar, a
 * share/adopt dialog and a report action. onCreate reads the post, or only its id, from the
 * launching Intent. loadPostAndComments then either fetches the post through PostDetailListener,
 * whose outcome reaches the UI through messageHandler, or goes straight to loadComments. Each
 * comment request is keyed by the first and last loaded comment ids; CommentsListener stores the
 * raw response in commentsJson, and onCommentsLoaded parses it into the comments list that
 * commentAdapter displays. The loading and loadingMore flags stop the scroll and pull listeners
 * from stacking requests.
 */
package com.lorvifen.homework.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.utils.UserInfo;
import com.lorvifen.homework.view.ReplyView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AdoptDialog;
import unnamed.AnalyticsFacade;
import unnamed.AppLog;
import unnamed.CacheCleaner;
import unnamed.Comment;
import unnamed.CommentAdapter;
import unnamed.LocalDatabase;
import unnamed.NetworkManager2;
import unnamed.PostUtils;
import unnamed.PrefsHelper;
import unnamed.ReportPlayerDialog;
import unnamed.ResultListener;
import unnamed.ShareContent;
import unnamed.SocialShareTracker;
import unnamed.StatusDecoder;
import unnamed.ToastUtil;
import unnamed.WxResponseEvent;

public class QuestionDiscusBoardActivity extends BackActionBarActivity {
    private static final String LOG_TAG = "QuestionDiscusBoardActivity";

    /**
     * The two message codes tell messageHandler whether the post fetch succeeded or failed. The
     * two mode values are sent to the server as the request type, and they also decide whether
     * onCommentsLoaded replaces the list or appends to it.
     */
    private static final int MSG_POST_LOADED = 8285206;
    private static final int MSG_LOAD_FAILED = 8285764;
    private static final int MODE_REFRESH = 1;
    private static final int MODE_LOAD_MORE = 2;
    /**
     * onActivityResult forwards a successful result to replyView only when it carries this request
     * code.
     */
    public static final int REPLY_PICTURE_REQUEST_CODE = 0xc4;
    private static final int LEGACY_CODE = 0x7163;
    
    private Context context;
    private Post post;
    /**
     * Raw body of the last successful comments response. CommentsListener writes it just before
     * calling onCommentsLoaded, and parseComments reads it.
     */
    private String commentsJson;
    private long postId;

    private boolean filtered = false;
    /**
     * Set by loadComments and cleared by onCommentsLoaded or showLoadFailed; while it is set, the
     * pull listeners and the scroll trigger send no new request.
     */
    private boolean loading;
    /**
     * Set by the scroll listener when it triggers load-more, and cleared only inside parseComments
     * when a page holds at least one comment.
     */
    private boolean loadingMore = false;
    /**
     * Set by the global-layout listener when the window shrinks by at least 15 percent, and
     * cleared by hideReplyInput.
     */
    private boolean keyboardVisible = false;

    private boolean backPressedPending = false;
    
    private PullToRefreshListView pullToRefreshList;
    private ReplyView replyView;
    private Button replyAgainButton;
    private ImageButton notFoundButton;
    private View footerView;
    /**
     * Footer height in dp. It starts at 6; updateFooterState raises it to 90 and then applies 90 -
     * 30 = 60 dp.
     */
    private int footerHeight;
    /**
     * Kept across instance-state save and restore, and reset on a non-OK activity result.
     */
    private String generatedImagePath;

    /**
     * The same list instance is handed to every CommentAdapter; a refresh clears and refills it in
     * place so that notifyDataSetChanged is enough to show the change.
     */
    private ArrayList<Comment> comments;
    private CommentAdapter commentAdapter;

    /* 显示在分享板上的文字 */
    private String shareText;
    /* 字分享的描述 */
    private String shareDescription;

    private String shareUrl;
	private ShareContent.ShareInfoBuilder shareBuilder;
    private ImageView shareButton;
    
    /* 是否可分享当前发言 */
    private boolean shareable;
    
    /* 最新的分享的url */
    private String sharedUrlFromLatest;
    /* 是否打开键盘 */
	private boolean showKeyboard;
	private AdoptDialog adoptDialog;
	private int activityId;
	private long messageId;
	private int shareFrom;
	
    /**
     * Receives the post-fetch outcome from PostDetailListener. On success it logs an analytics
     * event tagged "_top_" for post type 1 and "_general_" otherwise, builds the share data, then
     * drops the adapter and reloads the comments. On failure it shows the retry state.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_POST_LOADED:
                // Takes the same lock that PostDetailListener.onSuccess holds while it assigns
                // post.
                synchronized (QuestionDiscusBoardActivity.this) {
                    if(post != null){
                    	if(post.getPostType() == 1){
                    		AnalyticsFacade.trackEvent(context.getResources().getString(R.string.umeng1_enter_post) + "_top_" + post.getPostId(),QuestionDiscusBoardActivity.this);

                    	}else{
                    		AnalyticsFacade.trackEvent(context.getResources().getString(R.string.umeng1_enter_post) + "_general_" + post.getPostId(),QuestionDiscusBoardActivity.this);

                    	}
                    	setupShareData();
                    }
                }
                // With the adapter null, the next onCommentsLoaded builds a new CommentAdapter
                // around the freshly fetched post instead of notifying one built without it.
                commentAdapter = null;
                loadComments(MODE_REFRESH);
                break;
            case MSG_LOAD_FAILED:
                dismissProgress();
                // A null adapter makes showLoadFailed swap the reply bar for the not-found retry
                // button.
                commentAdapter = null;
                showLoadFailed();
                break;
            default:
                break;
            }
        }
    };

	/**
	 * Does nothing unless the SHOW_KEYBOARD extra was true. The 300 ms delay is posted on
	 * messageHandler.
	 */
	private void scheduleKeyboardShow() {
		if (showKeyboard) {
			messageHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					replyView.showKeyboard();
				}
			}, 300);
		}
	}

    /**
     * Expects a JSON array whose element 1 is a string that itself parses as an array of comment
     * JSON strings. Any exception is only logged, and whatever was parsed before it is returned,
     * so a bad response gives a partial or empty list rather than null. For posts with target 2,
     * every parsed comment also starts a MarkReadTask with the post id and the commenter's user
     * id.
     */
    private ArrayList<Comment> parseComments() {
        ArrayList<Comment> comments = new ArrayList<Comment>();
        try {
            JSONArray data = new JSONArray(commentsJson);
            String dataString = data.getString(1);
            data = new JSONArray(dataString);
            int len = data.length();
            // A non-empty page re-arms the scroll trigger in setupPullToRefresh. An empty page
            // leaves loadingMore set, so scrolling to the end no longer fires another load-more.
            if(len>0){
            	loadingMore = false;

            }
            for (int i = 0; i < len; ++i) {
                String commentJsonString = data.getString(i);
                JSONObject commentJson = new JSONObject(commentJsonString);
                Comment comment = new Comment(commentJson);
                comments.add(comment);
                if(post!=null && post.getPostTarget() == 2){
                    new MarkReadTask().execute(Long.valueOf(post.getPostId()), Long.valueOf(comment.getUser().getUserId()));
                }
            }
        } catch (Exception e) {
            AppLog.e(LOG_TAG, e.toString());
        }

        return comments;
    }

    /**
     * Hides the reply bar only when the reply is empty, so typed text stays on screen. It also
     * clears the adapter's selected row.
     */
    private void hideReplyInput() {
    	 AppLog.d(LOG_TAG, "reply is empty " + replyView.isEmpty());

        if (replyView != null && replyView.isEmpty()) {
            if (commentAdapter != null) {
                commentAdapter.setSelectedPosition(ListView.INVALID_POSITION);
            }
            replyView.hide();
            keyboardVisible = false;
        }
    }

    /**
     * Opens a report for the whole post, with -1 as the comment id. Posts with target 2 use report
     * type 4; all others use type 1.
     */
    private void startPostAction() {
        ReportPlayerDialog reportPlayerDialog;
        if (post.getPostTarget() == 2) {
            reportPlayerDialog = new ReportPlayerDialog(
                    QuestionDiscusBoardActivity.this, post.getPostId(), -1L,
                    4);
        } else {
            reportPlayerDialog = new ReportPlayerDialog(
                    QuestionDiscusBoardActivity.this, post.getPostId(), -1L,
                    1);
        }

        reportPlayerDialog.startReport();
    }

	/**
	 * Needs shareBuilder, which setupShareData creates, and turns on the adopt option before
	 * building the content. A successful share shows a toast and sends a tracker record of type 3
	 * with the post, message and activity ids, the share source and the chosen target.
	 */
	private void showAdoptDialog() {

	    shareBuilder.setAdoptEnabled(true);
	    ShareContent mShareContent = shareBuilder.build();
	    adoptDialog = new AdoptDialog(QuestionDiscusBoardActivity.this, mShareContent, new AdoptDialog.AdoptDialogListener() {
			
			@Override
			public void onShareStart() {

			}
			
			@Override
			public void onShareSuccess(int shareToWhich) {
				ToastUtil.show("转发成功");
				new SocialShareTracker(3, postId, messageId, activityId, shareFrom, shareToWhich).send();
			}

			@Override
			public void onShareFinish() {
			}
		});
		adoptDialog.setShareText(shareText);
		String allText = "   "+getResources().getString(R.string.umeng_pannel_adopted);
		SpannableString ss = new SpannableString(allText);
		ss.setSpan(new ForegroundColorSpan(Color.RED), 18, 23, 0);
		adoptDialog.setMessage(allText);
		adoptDialog.show();
	}

    /**
     * Uses the URL from SHARED_URL_FROM_LATEST_ACTIVITY when the SHARE_ABLE extra is set and that
     * URL is non-empty; otherwise it uses the post's own shared URL. Both the share text and the
     * description are the question text. Without a share image URL it falls back to a bundled
     * drawable. post must be non-null here.
     */
    private void setupShareData() {
        
        if (shareable && !TextUtils.isEmpty(sharedUrlFromLatest)) {
            shareUrl = sharedUrlFromLatest;
        } else {
            shareUrl = post.getShared_url();
        }

        shareText = post.getQuestionInformation();
        shareDescription = post.getQuestionInformation();
		shareBuilder = new ShareContent.ShareInfoBuilder(shareUrl, shareText, shareDescription);
        
        if (TextUtils.isEmpty(post.getShareImageUrl())) {
            shareBuilder.setImageRes(R.drawable.question_user_icon);
        } else  {
        	shareBuilder.setImageUrl(post.getShareImageUrl());
        }
        
		shareBuilder.setPostId(post == null? 0L:post.getPostId());
        shareBuilder.setActivityId(activityId);
        shareBuilder.setMessageId(messageId);
        shareBuilder.setShareFrom(shareFrom);
        
        updateShareButtonVisibility();
	}
    
    

    /**
     * Detects the soft keyboard from the gap between the window's root view and this layout.
     * Example: with a 1920 px root, the threshold is 288 px. A 1500 px layout gives a gap of 420,
     * which counts as the keyboard being open; 1850 gives 70, which counts as closed. In the
     * closed case, if the keyboard was open before and an adapter exists, the reply bar is hidden.
     */
    private void setupKeyboardListener() {
    	
        final View root = findViewById(R.id.relativeLayoutActivityQuestionDiscusBoardRoot);
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				int heightDiff = root.getRootView().getHeight()
						- root.getHeight();
				AppLog.d(LOG_TAG,"HEIGHT: "+ root.getRootView().getHeight() + " :: "+root.getHeight());
				if (heightDiff < (int) (root.getRootView().getHeight() * 0.15)) {
					if (commentAdapter != null) {
						if(keyboardVisible)
						hideReplyInput();
					}
				}else{
					keyboardVisible = true;
				}
			}
		});
    }

    /**
     * latestId and oldestId stay 0 when nothing is loaded. oldestId comes from the last comment,
     * and latestId from the first, except on answer posts where both use the last. Example: with
     * ids [50, 42, 30], a normal post sends latest 50 and oldest 30, while an answer post sends
     * 30. The oldest id is added only for load-more.
     */
    private void loadComments(int mode) {
        loading = true;
        long latestId = 0, oldestId = 0;
        boolean answerPost = PostUtils.isAnswerPost(post);
        if (comments != null && comments.size() > 0) {
            oldestId = comments.get(comments.size() - 1).getId();
            latestId = answerPost ? oldestId : comments.get(0).getId();
        }
        
        if (answerPost) {
            NetworkManager2.getInstance().getCommentsByUser(postId, mode, latestId, 
                    new CommentsListener(mode));
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", String.valueOf(mode));
            params.put("post_id", String.valueOf(postId));
            params.put("latest_comment_id", String.valueOf(latestId));
            if (mode == MODE_LOAD_MORE) {
                params.put("oldest_comment_id", String.valueOf(oldestId));
            }
            NetworkManager2.getInstance().getPostComments(params, new CommentsListener(mode));
        }
    }

    /**
     * Both branches pass the post id, zero and the author's audio-support flag. It runs once from
     * setupReplyViewAndButtons and again after a fetched post arrives, and it needs post.getUser()
     * to be non-null.
     */
    private void initReplyView(Post post) {
        if (replyView != null && post != null) {
            if (PostUtils.isAnswerPost(post)) {
               replyView.setup(post.getPostId(), 0,post.getUser().isAudioSupported());
            } else {
               replyView.setup(post.getPostId(), 0L,post.getUser().isAudioSupported());
            }
            AppLog.d(LOG_TAG, "POSTID " + post.getPostId());
        }
    }

  

    
    /**
     * Load-more starts when the last row is visible, the list is not scrolled to its top and
     * loadingMore is clear. The firstVisibleItem check keeps a short list that fits on screen from
     * firing. loadingMore is set even when a request in flight means none is sent. Any
     * scroll-state change hides the soft keyboard.
     */
    private void setupPullToRefresh(){
		pullToRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
		pullToRefreshList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (((firstVisibleItem + visibleItemCount) >= totalItemCount)
						&& !loadingMore
						&& firstVisibleItem != 0) {
					pullToRefreshList.setRefreshing();
					if (!loading) loadComments(MODE_LOAD_MORE);
					loadingMore = true;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});
		pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!loading)
					loadComments(MODE_REFRESH);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling up on an empty list falls back to a refresh, because there is no oldest
				// id to page from.
				if (!loading) {
					if (comments != null && comments.size() > 0){
						loadComments(MODE_LOAD_MORE);
					}else
						loadComments(MODE_REFRESH);
				}
			}
		});
    }
    
    /**
     * A refresh replaces the list contents, and load-more appends the parsed page; an empty
     * load-more page shows the no-more-comments toast instead. The reply bar is shown unless the
     * reply-again button is visible. The footer state and the end of the refresh animation are
     * handled last, after the adapter is updated.
     */
    private void onCommentsLoaded(int mode) {
        loading = false;

        notFoundButton.setVisibility(View.GONE);
        if (replyAgainButton == null
                || replyAgainButton.getVisibility() != View.VISIBLE) {
            replyView.setVisibility(View.VISIBLE);
            replyView.show();
        }

        if (mode == MODE_REFRESH) {
            if (comments == null) {
            	comments = parseComments();
				commentAdapter = new CommentAdapter(post, comments, replyView, QuestionDiscusBoardActivity.this);

                 pullToRefreshList.setAdapter(commentAdapter);
            } else {
                // Clearing and refilling keeps the list instance the adapter already holds.
                comments.clear();
                comments.addAll(parseComments());
                if (commentAdapter == null) {
					commentAdapter = new CommentAdapter(post, comments, replyView, QuestionDiscusBoardActivity.this);
					pullToRefreshList.setAdapter(commentAdapter);
                } else {
                    commentAdapter.notifyDataSetChanged();
                }
            }
        } else if (mode == MODE_LOAD_MORE) {
        	if (comments == null) {
            	comments = parseComments();
				commentAdapter = new CommentAdapter(post, comments, replyView, QuestionDiscusBoardActivity.this);

                 pullToRefreshList.setAdapter(commentAdapter);
            } else {
                ArrayList<Comment> olderComments = parseComments();

                if (olderComments != null) {
                    if (olderComments.size() > 0) {
                        comments.addAll(olderComments);
                        if (commentAdapter == null) {
							commentAdapter = new CommentAdapter(post, comments, replyView, QuestionDiscusBoardActivity.this);
                             pullToRefreshList.setAdapter(commentAdapter);
                        } else {
                            commentAdapter.notifyDataSetChanged();
                        }
                    } else {
                        ToastUtil.showInfo(getResources().getString(R.string.no_more_comments));
                    }
                }
            }
        }

     // 底部回答栏是否固定
        ensureFooterView();

        pullToRefreshList.onRefreshComplete();
    }

    private void setupReplyViewAndButtons() {
        initReplyView(post);       

        replyView.setOnSendListener(new ReplyView.SendListener() {

            @Override
            public void onSendStart() {
                showProgress("正在提交...");
            }

			@Override
            public void onSendSuccess(long messageId) {
                // When the current user is not the post's author, the reply and an incremented
                // reply count are stored in the local database. The list reloads only when fewer
                // than 10 comments are loaded: 9 triggers a refresh, 10 does not.
                if (post.getUser().getUserId() != UserInfo.getInstance().userID) {
                    LocalDatabase database = LocalDatabase.getDatabase(getApplicationContext(),
                            getResources().getString(R.string.db_name),
                            UserInfo.getInstance().userID);
                    database.savePostReply(post,messageId);
                    int repliesCount = post.getReplysCount()+1;
                    post.setReplysCount(repliesCount);
                    database.updatePost(post);
                    database.close();
                }
                
                if (comments == null || comments.size() < 10) {
                    loadComments(MODE_REFRESH);
                }
            }

            @Override
            public void onSendFinish() {
                dismissProgress();
            }
        });

        // Brings back the reply bar that updateFooterState hid.
        replyAgainButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                replyAgainButton.setVisibility(View.GONE);
                replyView.setVisibility(View.VISIBLE);
                replyView.show();
            }
        });

        // Retry after a failed load; it refetches the post as well if none is held yet.
        notFoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress("加载中...");
                loadPostAndComments();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAdoptDialog();
			}
		});
    }

	/**
	 * && binds before ||, so the button shows when the post is type 1 with a non-empty shared URL,
	 * or whenever sharing is enabled. With a null post, the visibility is left unchanged.
	 */
	private void updateShareButtonVisibility() {
		if (post != null) {
			if (post.getPostType() == 1 && !TextUtils.isEmpty(post.getShared_url()) || shareable) {
				shareButton.setVisibility(View.VISIBLE);
			} else {
				shareButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * A post opened from a message has only an id, so it is fetched first; its comments then load
     * from messageHandler.
     */
    private void loadPostAndComments() {
        if (post != null) {
            loadComments(MODE_REFRESH);
        } else {
            // post被一些消息打开，需要自己去拿。
            fetchPost();
        }
    }

    private void fetchPost() {
        NetworkManager2.getInstance().getPost(postId, new PostDetailListener());
    }

    /**
     * With no adapter yet, nothing is on screen, so the reply bar gives way to the retry button.
     * With a list already shown, the list and the reply bar stay.
     */
    private void showLoadFailed() {
        loading = false;

        if (commentAdapter == null) {
            notFoundButton.setVisibility(View.VISIBLE);
            replyView.setVisibility(View.GONE);
        } else {
            replyView.show();
            notFoundButton.setVisibility(View.GONE);
        }
        
        ToastUtil.show("加载失败");
    }

/**
 * The footer is inflated and added once; 6 dp is converted to pixels for its height. It is
 * disabled so that taps on it do nothing. The footer state is re-evaluated after every load.
 */
private void ensureFooterView() {
   	if (footerView == null) {
   		footerView = LayoutInflater.from(this).inflate(R.layout.question_history_footer_view, null);
           footerHeight = 6;
           int heightDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, footerHeight, getResources().getDisplayMetrics());
           AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, heightDp);
           footerView.setLayoutParams(param);
           footerView.setEnabled(false);
           pullToRefreshList.getRefreshableView().addFooterView(footerView);
   	}
       updateFooterState();
   }

    /**
     * For answer posts where the current user already has a comment in the list, it hides the
     * reply bar, sets the footer to 60 dp and shows the reply-again button instead. In every other
     * case it may open the keyboard through scheduleKeyboardShow.
     */
    private void updateFooterState() {
        boolean needShowKeyboard = true;
        if (PostUtils.isAnswerPost(post)) {
            if (comments != null) {
                for (Comment comment : comments) {
                    if (comment.getUser().getUserId() == UserInfo
                            .getInstance().getUserId()) {
                        needShowKeyboard = false;
                        break;
                    }
                }
                if (!needShowKeyboard) {
                	replyView.setVisibility(View.GONE);
                    if (footerHeight <= 90) {
						footerHeight = 90;
						int heightDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, footerHeight - 30, getResources().getDisplayMetrics());
						AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, heightDp);
						footerView.setLayoutParams(param);
					}
                    replyAgainButton.setVisibility(View.VISIBLE);
                }
            }
        }
        if (comments == null || needShowKeyboard) {
        	AppLog.d(LOG_TAG,"Does show keyboard. Discussion array null."+showKeyboard);
        	scheduleKeyboardShow();
        } 
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == RESULT_OK) {
    		AppLog.d(LOG_TAG, "get processReplayPicture "+requestCode);
    	    if (requestCode == REPLY_PICTURE_REQUEST_CODE && replyView != null) {
    	        replyView.handlePictureResult(requestCode, resultCode, data);
    	    }
    	} else {
    		// For any other failed request code, the remembered image path is dropped.
    		if (requestCode != 64) {
    			generatedImagePath = null;
    		}
    	}
    }


    /**
     * Reads the launch extras, marks the post read when opened from a notification, and shows
     * progress. It then binds the views and starts loading. A POST extra overrides POST_ID.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		applyStatusBarStyle();
        context = this;

        setTitle("主题");

        postId = getIntent().getLongExtra("POST_ID", 0);

        Post postLaunchWith = getIntent().getParcelableExtra(
                "POST");
        boolean isFromNotification = getIntent().getBooleanExtra(
                "IS_FROM_NOTIFICATION", false);

        if (isFromNotification) {

        	int notification_id = getIntent().getIntExtra(
                    "NOTIFICATION_ID", 0);
            String type = "default";
            // Notification ids of 100 or more are tagged "post" in the analytics event; lower ids
            // are tagged "default".
            if(notification_id>= 100){
                type = "post";
            }
            LocalDatabase.getInstance().markPostRead(postId, -1L);
            new MarkReadTask().execute(Long.valueOf(postId), Long.valueOf(UserInfo.getInstance().getUserId()));
            AnalyticsFacade.trackEvent("enter_QuestionDiscussBoard_from_notification_"+type,this);

        }
        
        this.filtered = getIntent().getBooleanExtra("FLAG_FILTERED",
                false);
        shareable = getIntent().getBooleanExtra(
                "SHARE_ABLE", false);
        sharedUrlFromLatest = getIntent().getStringExtra(
                "SHARED_URL_FROM_LATEST_ACTIVITY");
        activityId = getIntent().getIntExtra("ACTIVITY_ID", 0);
        shareFrom = getIntent().getIntExtra("SHARE_FROM",0);
        messageId = getIntent().getLongExtra("MESSAGE_ID",0);
        showKeyboard = getIntent().getBooleanExtra(
        		"SHOW_KEYBOARD", false);
        if (postLaunchWith != null) {
            post = postLaunchWith;
            postId = post.getPostId();
        }
        
        AppLog.d(LOG_TAG,"post id is "+postId);
        

        showProgress("加载中...");
        if (post != null) {
            long postIdLong = post.getPostId();
            LocalDatabase db = LocalDatabase.getDatabase(context, "video_storage", UserInfo.getInstance().userID);
            AppLog.i(LOG_TAG, "query db get somthing...");
            boolean ifAcceptedPost = db.hasPost(postIdLong);
            // If the post is in the local store, it writes "is_first" under the user id plus
            // FIRST_ADOPTED, but only while that key still holds its default "init".
            if(ifAcceptedPost){
                String userId = PrefsHelper.getInstance().getFirstString("USER_ID", "");
                String HasAdoptedToNoteString = PrefsHelper.getInstance().getFirstString(userId+"FIRST_ADOPTED", "init");

                if(HasAdoptedToNoteString.equals("init")){
                    PrefsHelper.getInstance().putFirstString(userId+"FIRST_ADOPTED","is_first").commit();

                }
            }
        }

        setupKeyboardListener();

        pullToRefreshList = ((PullToRefreshListView)findViewById(R.id.lvQuestionDiscusBoard)); 
        replyView = (ReplyView) findViewById(R.id.replyViewQuestionDiscusboard);
        replyAgainButton = (Button) findViewById(R.id.btnQuestionDiscusBoardReplyAgain);
        notFoundButton = (ImageButton) findViewById(R.id.imbQuestionDiscusBoardNotFound);
        shareButton = (ImageView) findViewById(R.id.ib_topicShare);
        
        // loadPostAndComments runs before the listeners and reply view are wired. The load is
        // asynchronous, so its result is handled only after onCreate returns.
        loadPostAndComments();
        setupPullToRefresh();
        setupReplyViewAndButtons();
        
        if(post!=null)
        setupShareData();

        // Only posts that are not type 1 and were written by someone else get the report action,
        // which onRight1Click opens.
        if (post != null) {
            if (post.getPostType() != 1 && post.getUser() != null
                    && post.getUser().getUserId() != UserInfo.getInstance().getUserId()) {
            	setRightText("举报");
            }
        }
       
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_question_discus_board;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
       
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        CacheCleaner.clear();
    }
    
	/**
	 * Passes share response events to the adopt dialog, which exists only after showAdoptDialog
	 * has run.
	 */
	public void onEvent(WxResponseEvent event) {
		if (adoptDialog != null) {
			adoptDialog.onEvent(event);
		}
	}

    /**
     * When the flag is set, replyView handles back once and the flag is cleared; the key is still
     * passed on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && backPressedPending) {
            backPressedPending = false;
            
            if (replyView != null) {
                replyView.handleBack();
            }
        }
        
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRight1Click() {
        startPostAction();
    }

    /**
     * Saves the reply draft whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (replyView != null) {
            replyView.saveDraft();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        generatedImagePath = savedInstanceState.getString("GENERATED_IMAGE_PATH");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("GENERATED_IMAGE_PATH", generatedImagePath);
    }

    /**
     * Closes any open progress dialog so it does not remain after the screen is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        dismissProgress();
    }


    /**
     * 获取回答详情的Listener.
     */
    class PostDetailListener extends ResultListener<String> {

        @Override
        public void onError(VolleyError error) {
            messageHandler.sendEmptyMessage(MSG_LOAD_FAILED);
        }

        @Override
        public void onSuccess(String response) {
            try {
                JSONArray allParams = new JSONArray(response);
                String statusJson = allParams.getString(0);
                if (StatusDecoder.getStatus(statusJson) == 0) {
                     synchronized (QuestionDiscusBoardActivity.this) {
                         JSONObject postJson = new JSONObject(allParams.getString(1));
                         post = new Post(postJson);
                         initReplyView(post);
                     }
                    Message message = new Message();
                    message.what = MSG_POST_LOADED;
                    message.obj = post;
                    messageHandler.sendMessage(message);
                } else {
                    messageHandler.sendEmptyMessage(MSG_LOAD_FAILED);
                }
            } catch (Exception e) {
                AppLog.e("MessageAdapterMyQuestion", "error,"+e);
                messageHandler.sendEmptyMessage(MSG_LOAD_FAILED);
            }
        }
    }

    /**
     * Keeps the request mode so that onCommentsLoaded can merge the response correctly. A non-zero
     * status clears commentsJson and reports failure without parsing.
     */
    class CommentsListener extends ResultListener<String> {

        int commentType;

        public CommentsListener(int commentType) {
            this.commentType = commentType;
        }

        @Override
        public void onError(VolleyError error) {
            dismissProgress();
            showLoadFailed();
            pullToRefreshList.onRefreshComplete();
        }

        @Override
        public void onSuccess(String response) {
            dismissProgress();
            if (StatusDecoder.getFirstStatus(response) == 0) {
                commentsJson = response;
                onCommentsLoaded(commentType);
            } else {
                commentsJson = null;
                showLoadFailed();
            }
        }
    }
    
    /**
     * Runs on a background thread. Argument 0 is the post id and argument 1 is a user id; it opens
     * the database named by db_name for the current user and records the read status.
     */
    class MarkReadTask extends AsyncTask<Long, Void, Void>{

        protected Void markRead(Long... ids) {
            LocalDatabase db = LocalDatabase.getDatabase(getApplicationContext(), getApplicationContext().getResources().getString(R.string.db_name),UserInfo.getInstance().getUserId());
            db.setReadStatus(ids[0], ids[1]);
            return null;
        }

        @Override
        protected Void doInBackground(Long... params) {
            return markRead(params);
        }
    }
}
