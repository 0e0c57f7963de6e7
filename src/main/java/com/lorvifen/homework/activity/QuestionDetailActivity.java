/*
 * Shows one homework question or forum post with its answer and comments in a pull-to-refresh
 * list, and lets the user collect it to the notebook, share it, reply, or ask a mate, a teacher or
 * a tutor for help. onCreate restores the question and post from saved state, the intent or its
 * data URI, builds the list adapter, registers AnswerReceiver and starts the comment and seek-help
 * requests. Network replies come back through callbacks: comment pages are stored in answerJson
 * and turned into the list by showComments, while collect requests run on TaskExecutor and return
 * through handler as MSG_COLLECT_RESULT. question, post, comments, adapter, collectState and the
 * seek-help fields are shared by the receiver, the callbacks and the click handlers, all on the
 * main thread.
 */
package com.lorvifen.homework.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.adapter.QuestionDetailListAdapter;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.basicclass.Collection;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.basicclass.Question;
import com.lorvifen.homework.basicclass.User;
import com.lorvifen.homework.basicclass.WhiteBoardExtraData;
import com.lorvifen.homework.entity.MutableDocEntity;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;
import com.lorvifen.homework.view.ReplyView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.TabIndexHelper;
import unnamed.SocialShareTracker;
import unnamed.StatusDecoder;
import unnamed.StatusResult;
import unnamed.NetworkManager;
import unnamed.GsonRequest;
import unnamed.DeviceInfo;
import unnamed.TipsResponse;
import unnamed.ResponseCallback;
import unnamed.NetworkManager2;
import unnamed.ShareContent;
import unnamed.AdoptDialog;
import unnamed.PostUtils;
import unnamed.LocalDatabase;
import unnamed.LogUtils;
import unnamed.DisplayUtils;
import unnamed.PrefsHelper;
import unnamed.SimpleDialog;
import unnamed.ToastUtil;
import unnamed.ViewUtils;
import unnamed.ImageLoader3;
import unnamed.TouchUtils;
import unnamed.TaskExecutor;
import unnamed.AppState;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import unnamed.GuidePagerAdapter;
import unnamed.CacheCleaner;
import unnamed.AnalyticsFacade;
import unnamed.AppFirstRunManager;
import unnamed.Comment;
import unnamed.SeekHelpTips;
import unnamed.QuestionRepository;
import unnamed.CollectionRepository;
import unnamed.RefreshEvent;
import unnamed.WxResponseEvent;
import unnamed.WhiteboardEvent;
import unnamed.QuestionUploader;
import unnamed.ImageSearchParams;

public class QuestionDetailActivity extends BackActionBarActivity implements View.OnClickListener,
		AbsListView.OnScrollListener, QuestionDetailListAdapter.LayoutCallback {
	
	/**
	 * handler treats this message's arg1 as the fetch mode and reads the result from answerJson
	 * rather than from the message.
	 */
	private static final int MSG_LOAD_DONE = 1814;
	private static final int REQUEST_CODE_OTHER = 0x07163;
	/**
	 * Posted by CollectTask's callbacks. obj holds the response string, or null when the request
	 * failed, and arg1 holds the collect mode.
	 */
	private static final int MSG_COLLECT_RESULT = 3;
	public static final String EXTRA_QUESTION = "QUESTION";
	private static final String TAG = "QuestionDetailActivity";
	private static final String ACTION_ANSWER_GOT = "com.lorvifen.homework.ANSWER_GOT";
	/**
	 * Set true by onScroll when a fetch of older comments starts. parseComments sets it back to
	 * false only when a page holds at least one comment, so onScroll does not start a second fetch
	 * while one is in flight.
	 */
	private boolean loadingMore = false;
	/**
	 * Set by the root layout listener once the root frame has shrunk by 15% or more. Cleared only
	 * by hideReplyBox, so the reply input is closed once per keyboard hide.
	 */
	private boolean keyboardShown = false;
	/**
	 * 0 means not collected and 1 means collected. The same value is passed to CollectTask as the
	 * mode: 1 removes the entry, 0 adds it. After a success setCollectState(1 - mode) flips it.
	 */
	private int collectState = 0;
	private ImageButton fakeImageButton ;
	ShareContent shareInfo ; 
	private AdoptDialog shareDialog;
	private View askPopupView ;
	private View askGroup;
	
	private PullToRefreshListView mListView;
	private GuidePagerAdapter guidePagerAdapter;
	/**
	 * At least one of question and post is expected to be set. When only a post arrives, onCreate
	 * looks up its question in QuestionRepository.
	 */
	private Question question;
	private Post post;
	private QuestionDetailListAdapter adapter;
	/**
	 * Kept in the order the server returned the pages. requestComments uses the first and last ids
	 * as paging cursors, and older pages are appended at the end.
	 */
	private ArrayList<Comment> comments;
	private ReplyView replyView;
	private Context appContext ;
	private Dialog dialog;
	private AlertDialog timeoutDialog;
	private TextView guideCloseView ;
	private ViewPager photoPagerGuide ;
	private LinearLayout guideLayout ;
	private TextView titleView;
	private ImageView shareButton;
	private ImageView collectButton;

	private View footerView;
	private AnswerReceiver answerReceiver;
	/**
	 * Kept across recreation by onSaveInstanceState and onRestoreInstanceState. onActivityResult
	 * clears it on any non-OK result except request code 64.
	 */
	private String generatedImagePath;
	
	/**
	 * Raw body of the last comment response whose status was 0. parseComments reads this field, so
	 * it must be set before showComments runs.
	 */
	private String answerJson;
	private ImageButton notFoundButton;
	/**
	 * Both values are sent to the server as the "type" parameter and double as the CommentCallback
	 * mode, which tells showComments whether to replace the list or append to it.
	 */
	private final static int FETCH_LATEST = 1;
	private final static int FETCH_OLDER = 2;
	private final static int REQUEST_REPLY = 196;
	/**
	 * Set in AnswerReceiver when a received search status is 0 or lower, and cleared when a later
	 * broadcast moves the status above 0.
	 */
	private boolean searchCompleted = false;
	/**
	 * Read from the FROM_WHERE extra. 17 enables the thumbnail fly-in and the scroll to the
	 * thumbnail. 18 hides the option bar and the share button and skips the seek-help request.
	 */
	private int fromWhere;
	private FrameLayout mFrameLayoutRoot;
	private LinearLayout optionsLayout;
	private boolean questionLoaded = false;
	private boolean postLoaded = false;
	private RelativeLayout showLayout ;
	private LinearLayout notShowLayout;

	private String teacherText;
	private View thumbView;
	private int thumbWidth;
	private int thumbHeight;
	private String onlineText;
	private String mateText;
	private String tutorialText;
	private LinearLayout askTeacherLayout;
	private Button askTeacher ;
	private Button askMate;
	private Button askHelpSecondButton;
	private Button askHelp;
	private Button tutorialsButton ;
	private ScrollToThumbTask scrollToThumbTask;
	/**
	 * Toggled by onAskForHelp. While it is true, dispatchTouchEvent handles a finger-up for which
	 * TouchUtils.isTouchOutside reports false for askPopupView.
	 */
	private boolean seekHelpVisible = false;
	/**
	 * In-flight flag for the seek-help request, reset in both of its callbacks. Calls made without
	 * force are skipped while it is true.
	 */
	private boolean queryingSeekHelp;
	/**
	 * Last tips returned by the server. updateOptionsLayout shows the option buttons only when
	 * this is non-null and isAvailable() is true.
	 */
	private SeekHelpTips mSeekHelpTips;
	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates the activity. That lets CollectTask, which runs on TaskExecutor, deliver results
	 * that touch views.
	 */
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DONE:
				dismissProgress();
				
				// Both a missing body and a non-zero status show the load error. Only status 0
				// goes on to showComments.
				if(answerJson == null){
					showLoadError();
				} else {
					int status = StatusDecoder.getStatus(answerJson);
					if(status != 0) {
						showLoadError();
					} else {
						showComments(msg.arg1);
					}
				}
				// The pull-to-refresh spinner is stopped on both paths, so a failed load does not
				// leave it spinning.
				if(mListView != null) {
					mListView.onRefreshComplete();
				}
				
				
				break;
			case MSG_COLLECT_RESULT:
				handleCollectResult(msg);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Remembers that a disconnect was seen, so the adapter gets the "restored" state only once per
	 * reconnect and not on every connectivity broadcast.
	 */
	private boolean networkUnavailable = false;
	/**
	 * Height of the photo guide, captured in showPhotoGuideOrScroll. animateGuide slides the guide
	 * and the list by it, and ScrollToThumbTask shrinks the list by it.
	 */
	private int slideOffset = 0;
	/**
	 * Duration in ms of the guide's show animation. Hiding it always takes 200 ms.
	 */
	private long slideDuration = 650;
	/**
	 * Mirrors the "photo_guide_show_times" preference. The guide is offered only while this is
	 * below 2, so at most twice.
	 */
	private int guideShowTimes = 0;
	/**
	 * Measured in dp. It is converted to pixels and subtracted from slideOffset, so the list moves
	 * down slightly less than the guide's height.
	 */
	private int mBottomHeight = 8;
	/**
	 * Makes tryScrollToThumb act only once, however many times the adapter reports a layout.
	 */
	private boolean thumbScrolled = false;
	/**
	 * Set 100 ms after the fake thumbnail is hidden. tryScrollToThumb does nothing until then, so
	 * the list does not scroll during the fly-in.
	 */
	private boolean thumbAnimationDone = false;
	
	/**
	 * Scrolls the list down past the question thumbnail. While the photo guide is visible, it
	 * first shrinks the list by slideOffset and scrolls with duration 0; otherwise the smooth
	 * scroll takes 500 ms.
	 */
	class ScrollToThumbTask implements Runnable {
		public ScrollToThumbTask() {
		}

		@Override
		public void run() {
			int scrollDistance = 0;
			int pading = 500 ;
			
			if (guideLayout != null
					&& guideLayout.getVisibility() == View.VISIBLE) {
				int listViewHeight = mListView.getHeight();
				mListView.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, listViewHeight - slideOffset));
				pading = 0 ;
			}
			int paddingTop = ViewUtils.dpToPx(appContext, 20);
			View thumbnailView = findViewById(R.id.imbItemQuestionDiscusBoardQuestionThumb);
			if (thumbnailView != null) {
				// Distance is the thumbnail height plus 20 dp. For example, a 300 px thumbnail at
				// density 2 gives 300 + 40 = 340 px.
				scrollDistance = thumbnailView.getHeight() + paddingTop;
				mListView.getRefreshableView().smoothScrollBy(scrollDistance, pading);
			}
		}
	}
	
	/**
	 * Handles the three actions registered in registerAnswerReceiver. Each action is checked
	 * separately, and each branch updates the shared question, post and adapter and then redraws
	 * the list.
	 */
	class AnswerReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.debug(TAG, "Broadcast received action = " + intent.getAction());
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				boolean connected = AppState.isNetworkConnected();
				// A new connection re-requests seek-help tips only when none are held yet or the
				// held ones are not available.
				if(connected && (mSeekHelpTips == null || !mSeekHelpTips.isAvailable())) {
					requestSeekHelpInfo(false);
				}
				
				// The adapter's network state changes only while the question status is 0 or
				// lower: -1 when the connection drops, 1 when it returns after a drop.
				if (adapter != null && question != null && question.getStatus().questionStatus <= 0) {
					if(!connected){
						LogUtils.debug(TAG, "Network unavailable.");
						networkUnavailable = true;
						adapter.setNetworkState(-1);
						notifyAdapterChanged();
					} else {
						if(networkUnavailable) {
							LogUtils.debug(TAG, "Network available.");
							networkUnavailable = false;
							adapter.setNetworkState(1);
							notifyAdapterChanged();
						}
					}
				}

			}
			if(intent.getAction().equals("com.lorvifen.homework.PRE_GET_ANSWER")){
				Question receivedQuestion = intent.getParcelableExtra("QUESTION");
				// The broadcast is matched to this screen by the question's image path, so
				// progress for other questions is ignored.
				if(adapter == null || question == null || receivedQuestion == null) return;
				String questionTitle = question.getImagePath();
				String receivedQuestionTitle = receivedQuestion.getImagePath();
				if(questionTitle != null && questionTitle.equals(receivedQuestionTitle)){
					if(intent.hasExtra("EXPLAIN")){
						// EXPLAIN carries the new question status, with -2 used when the extra has
						// no int value.
						question.setQuestionStatus(intent.getIntExtra(
								"EXPLAIN", -2));
						LogUtils.debug(TAG, "Qustion status: " + question.getStatus().questionStatus);
					}
					if(intent.hasExtra("DOWNLOAD_SPEED")){
						adapter.setDownloadProgress(intent.getFloatExtra("DOWNLOAD_SPEED", 0.0f));
					}
					
					if(intent.hasExtra("DOWNLAOD_TIME_OUT")){
						int downTime = intent.getIntExtra("DOWNLAOD_TIME_OUT", 0);
						// onNetworkDialog shows the timeout dialog for 1, hides it for -1 and
						// ignores any other value.
						onNetworkDialog(downTime);
					}
					notifyAdapterChanged();
				}

			}
			if(intent.getAction().equals(ACTION_ANSWER_GOT)){
			    Post receivedPost = intent.getParcelableExtra("POST");
				if(question != null) {
                    boolean stateChanged = false;
                    Question receivedQuestion = intent.getParcelableExtra("QUESTION");
					if(receivedQuestion != null) {
						LogUtils.debug(TAG, "ACT question status " + question.getStatus().questionStatus
								+ " parsed question " + receivedQuestion.getStatus().questionStatus);
						LogUtils.debug(TAG, question.getImagePath() + " VS " + receivedQuestion.getImagePath());
						// The broadcast matches when the image paths are equal, or when both
						// questions have the same positive search result id.
						if((question.getImagePath() != null && question.getImagePath().
								equals(receivedQuestion.getImagePath()))||
								(question.getSearchResultQuestionId() > 0 &&
								question.getSearchResultQuestionId() == receivedQuestion.getSearchResultQuestionId())) {
							// The first post to arrive switches the screen to post mode through
							// onPostSubmitted. A screen that already has a post ignores the
							// received one.
							if(post == null && receivedPost != null) {
								onPostSubmitted(receivedPost);
							}
							// A search status of 0 or lower only marks the search as completed.
							// The question counts as changed when its status goes from completed,
							// or from 0 or lower, to above 0, or when the local status was already
							// above 0.
							if(receivedQuestion.getSearchStatus().questionStatus <= 0) {
								searchCompleted = true;
							} else if((searchCompleted || question.getStatus().questionStatus <= 0) &&
									receivedQuestion.getStatus().questionStatus > 0) {
								LogUtils.debug(TAG, "IS search completed.");
								searchCompleted = false;
								stateChanged = true;
							} else if(question.getStatus().questionStatus > 0) {
								stateChanged = true;
							}
							question.setSearchResultQuestionId(receivedQuestion.getSearchResultQuestionId());
							// The local status is overwritten with the received search status, so
							// later checks of getStatus() see the search result.
							question.setQuestionStatus(receivedQuestion.getSearchStatus().questionStatus);
							question.setSearchData(receivedQuestion.getSearchData());
							// A search status of 1 applies the collected flag and, once per user,
							// moves the per-user "FIRST_GET_ANSWER" preference from "init" to
							// "is_first". The key is the user id followed by that suffix.
							if(question.getSearchStatus().questionStatus == 1){
								if(receivedQuestion.getCollectedFlag() == 1){
									setCollectState(1);
								}
								String uuid = PrefsHelper.getInstance()
										.getFirstString("USER_ID", "");
								String photoGuideStatus =
										PrefsHelper
												.getInstance()
												.getFirstString(
														uuid + "FIRST_GET_ANSWER",
														"init");
								if(photoGuideStatus.equals("init")) {
									PrefsHelper.getInstance().putFirstString(uuid + "FIRST_GET_ANSWER", "is_first").commit();
								}
							}
							question.setAnswerData(receivedQuestion.getAnswerData());
							question.setExplainData(receivedQuestion.getExplainData());
							question.setShowPhotoGuide(receivedQuestion.getShowPhotoGuide());
							//用服务器返回的分享地址更新 question 对象
							String guideImageUrl = receivedQuestion.getSharedUrl();
							if(!TextUtils.isEmpty(guideImageUrl)){
								question.setSharedUrl(guideImageUrl);
							}
							question.setResultExtra(receivedQuestion.getResultExtra());
						}
					}
					// Runs for every ANSWER_GOT broadcast while a question is set, matched or not,
					// so the list is always redrawn with the adapter's cached status cleared.
					if(adapter != null) {
						adapter.resetCachedStatus();
						notifyAdapterChanged();
					}
					if(stateChanged) {
						// updateOptionsLayout runs 200 ms later rather than inline, so the adapter
						// change posted just above can apply first.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								updateOptionsLayout();
							}
						}, 200);
						// For spam questions the title bar is rebuilt. That also re-reads the
						// collect state from the local database and shows the title "主题".
						if(question.isSpam()) {
							 initTitleBar("问题详情");
						}
					}
				}
				
				// The post branch runs even when the question branch ran above. A received post
				// that is in the notebook marks the screen collected, and a matching POST_ID
				// triggers the comment refresh and count update.
				if(post != null) {
					LogUtils.debug(TAG, "Received post id is " + intent.getLongExtra("POST_ID", 0) + " comment num is " +
							intent.getIntExtra("COMMENT_NUM", 0) + " , current post id is " + post.getPostId());
					if(receivedPost != null && receivedPost.getInMyNoteBook() == 1) {
						setCollectState(1);
					}
					if(intent.getLongExtra("POST_ID", 0) == post.getPostId()) {
						// Only short lists (under 10 comments) are reloaded, so the user does not
						// lose their place in a long thread.
						if(comments == null || comments.size() < 10){
							requestComments(FETCH_LATEST);
						}
						int commentNum = intent.getIntExtra("COMMENT_NUM", 0);
						LogUtils.debug(TAG, "commentNum is "+ commentNum );
						// A COMMENT_NUM of 0 also stands for a missing extra, so it never resets
						// the reply count.
						if(commentNum != 0) {
							post.setReplysCount(commentNum);
							if(adapter != null){
								notifyAdapterChanged();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Calls the adapter without a null check. Callers that can run before an adapter exists check
	 * it themselves.
	 */
	private void notifyAdapterChanged() {
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs on TaskExecutor. With mode 1 it first finds the local Collection to get the note id to
	 * remove. The question and post ids sent to the server are read when the task runs, and 0 is
	 * sent for a missing one.
	 */
	class CollectTask implements Runnable {
	    
	    private long questionId = 0 ;
	    private int mode = 0 ;
	    
		public CollectTask(long questionId,int mode){
			this.questionId = questionId ;
			this.mode=mode ;
		}

		@Override
		public void run() {
	    	Collection collection = null;
			if(mode == 1){
		    	collection = getCollection(question,post);
			}
	    	long postId = post != null ? post.getPostId() : 0;
	    	long questionId = question != null ? question.getSearchResultQuestionId() : 0;
	    	long noteId = collection != null ? collection.getCollectionId() : 0;
    		NetworkManager2.getInstance().submitNote(questionId,postId,
	    			noteId, mode, new ResponseCallback<String>() {
	    		
				@Override
				public void handleError(VolleyError error) {
					// Errors and responses both go through the main-thread handler as
					// MSG_COLLECT_RESULT with the mode in arg1. A null obj tells
					// handleCollectResult that the request failed.
					Message msg = Message.obtain();
                    msg.obj = null;
                    msg.arg1 = mode;
					msg.what = MSG_COLLECT_RESULT;
					handler.sendMessage(msg);
				}
				@Override
				public void handleResponse(String response) {
					Message msg = Message.obtain();
					msg.obj = response;
					msg.arg1 = mode;
					msg.what = MSG_COLLECT_RESULT;
					handler.sendMessage(msg);
				}
    		});
		}
	}

	/**
	 * Keeps the fetch mode of its request, so showComments can tell a first page or refresh from
	 * an older page.
	 */
	class CommentCallback extends ResponseCallback<String>{
		
		int fetchMode;
		
		public CommentCallback(int mode) {
			fetchMode = mode;
		}

		@Override
		public void handleError(VolleyError e) {
			// On a network error answerJson is left as it was and only the error state and the
			// refresh spinner are updated.
			dismissProgress();
			showLoadError();
			mListView.onRefreshComplete();
		}

		@Override
		public void handleResponse(String response) {
			dismissProgress();
			int status = StatusDecoder.getStatus(response);
			if(status == 0) {
				// The body is stored before showComments because parseComments reads answerJson,
				// not its argument.
				answerJson = response;
				showComments(fetchMode);
			} else {
				answerJson = null;
				showLoadError();
			}
		}
	}

	/**
	 * Each call builds a new dialog and replaces timeoutDialog, so hideTimeoutDialog only
	 * dismisses the most recent one.
	 */
	public void showTimeoutDialog() {
		SimpleDialog builer = new SimpleDialog(this);
		builer.setMessage("网络不给力，下载超时啦！");
		timeoutDialog = builer.createDialog();
		timeoutDialog.show();
	}

	public void hideTimeoutDialog() {
		if(timeoutDialog != null && timeoutDialog.isShowing()){
			timeoutDialog.dismiss();
		}
		
	}

	/**
	 * Forces a new seek-help request even if one is in flight, then redraws the list.
	 */
	public void refreshSeekHelp() {
		requestSeekHelpInfo(true);
		if(adapter != null) {
			notifyAdapterChanged();
		}
	}

	/**
	 * @param force true force call
	 */
	private void requestSeekHelpInfo(final boolean force) {
		if (fromWhere != 18) {
			if(question != null && (post == null || post.getPostId() <= 0)) {
				if (force || !queryingSeekHelp) {
					queryingSeekHelp = true;
					String url = LejentUtils.SERVER_URL + "/post/get_seek_help_info/";
					GsonRequest<TipsResponse, DeviceInfo> request = new GsonRequest<TipsResponse, DeviceInfo>(
							new DeviceInfo(), url,
							new GsonRequest.JsonListener<TipsResponse>() {
								@Override
								public int checkResponse(TipsResponse response) {
									return 1;
								}

								@Override
								public void handleResponse(TipsResponse response) {
									
									queryingSeekHelp = false;
									SeekHelpTips tipsInfo = response.getTipsInfo();
									mSeekHelpTips = tipsInfo;
									updateOptionsLayout();
									LogUtils.debug(TAG, "tips " + mSeekHelpTips.getMode());
								}

								@Override
								public void handleError(VolleyError e) {
									queryingSeekHelp = false;
									LogUtils.error(TAG, "initPostEntranceInfo error ignored. " + e);
								}
							}, TipsResponse.class);
					NetworkManager.getInstance().addToRequestQueue(request);
				}
			}
		}
	}
	
    /**
     * Opens the current user's local database, named by the db_name resource, and finds the
     * collection that matches either the question or the post.
     */
    private Collection getCollection(Question question, Post post) {
        LocalDatabase db = LocalDatabase.getInstance(appContext, appContext
                .getResources().getString(R.string.db_name), UserInfo
                .getInstance().getUserId());
        return db.findCollection(question,post);
    }
    
	/**
	 * A null response means the request failed. A response that cannot be parsed, or has a
	 * non-zero status, also shows the failure toast that fits the mode. On success the local
	 * notebook is updated, the server message is shown and the collect state flips.
	 */
	private void handleCollectResult(Message msg) {
	    
	    String response = (String) msg.obj ;
		int mode = msg.arg1;
	    if(response == null){
	    	if(mode == 1){
	    		ToastUtil.show("移出错题本失败,请检查网络");
	    	}else{
	    		ToastUtil.show("收藏到错题本失败,请检查网络");
	    	}
	        return ;
	    }
	    StatusResult result = StatusDecoder.parseResult(response);
        if (result == null) {
        	if(mode == 1){
        		ToastUtil.show("移出错题本失败,请检查网络");
        	}else{
        		ToastUtil.show("收藏到错题本失败,请检查网络");
        	}
            return;
        }
        int status = result.getStatus();
        String message = result.getMessage();
        if (status == 0) {
        	try {
				// Element 1 of the response array holds the note object. Its times are in seconds
				// and are stored in ms, so a create_time of 1500 becomes 1500000.
				JSONArray array = new JSONArray(response);
				// When the array has fewer than 2 elements, nothing is written locally, but the
				// toast is still shown and the state still flips.
				if(array.length() >= 2){
				    String item = array.getString(1);
				    JSONObject object = new JSONObject(item);
				    long noteId = object.getLong("note_id");
				    long createTime = object.getLong("create_time") * 1000;
				    long updateTime = object.getLong("update_time") * 1000;
				    object.getInt("status");
				    Context context = LorvifenApplication.getInstance();
				    // Mode 1 (remove) marks the existing local entry as deleted with the server
				    // times. Mode 0 builds a new entry with status 2 that is not deleted.
				    if(msg.arg1 == 1){
		                LocalDatabase db = LocalDatabase.getInstance(context,context.getResources().getString(R.string.db_name),UserInfo.getInstance().userID);
		            	Collection collecton = db.findCollectionById(noteId);
		            	if(collecton != null){
		            		collecton.setServerCreateTime(createTime);
		            		collecton.setServerUpdateTime(updateTime);
		            		collecton.setDeleteStatus(1);
		            		CollectionRepository.getInstance().save(collecton);
		            	}
				    }else{
		            	Collection collecton = new Collection();
		            	collecton.setCollectionId(noteId);
		            	collecton.setCreateTime(createTime);
		            	collecton.setUpdateTime(updateTime);
		            	collecton.setServerCreateTime(createTime);
		            	collecton.setServerUpdateTime(updateTime);
		            	collecton.setStatus(2);
		            	collecton.setUser(UserInfo.getInstance());
		            	collecton.setDeleteStatus(0);
                        // Bit 2 is always set and bit 4 is added when a post is shown: 6 with a
                        // post, 2 without.
                        collecton.setSource((post == null ? 0 : 4) | 2);

		            	if(this.question != null){
		            		collecton.setQuestion(this.question);
		            		collecton.setGrade(this.question.getGrade());
		            		collecton.setSubject(this.question.getSubject());
		            	}
		            	// When both exist, the post's grade and subject overwrite the ones taken
		            	// from the question.
		            	if(post != null){
		            		collecton.setPost(post);
		            		collecton.setGrade(post.getGrade());
		            		collecton.setSubject(post.getSubject());
		            	}
		            	CollectionRepository repo = CollectionRepository.getInstance();
		            	repo.save(collecton);
				        }
				}
				ToastUtil.showLong(message);
				setCollectState(1-mode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        } else {
        	if(mode == 1){
        		ToastUtil.show("移出错题本失败,请检查网络");
        	}else{
        		ToastUtil.show("收藏到错题本失败,请检查网络");
        	}
        }
	}
	
	/**
	 * Flies the fake image button from the caller's thumbnail position (x, y) to its own place in
	 * this layout over 1000 ms. It starts rotated, scaled down by 1/scale and translated, then
	 * eases back to its normal state.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void animateThumb(final ImageButton fakeImb, int width, int height,
			float x, float y, float scale, int rotation) {
		// RotateAnimation turns around the view's top-left corner, so a 90° start adds the height
		// to X, and a 270° start (run as -90°) adds the width to Y. For example, x 100, left 16,
		// height 200 and rotation 90 give a tx of 284.
		float translationX = x - fakeImb.getLeft()+(rotation==90?height:0);
		float translationY = y - fakeImb.getTop()+(rotation==270?width:0);
		LogUtils.debug("initPosition", " w " + width + " h " + height + " x "
				+ x + " y " + y + " r " + rotation + " tx " + translationX
				+ " ty " + translationY + " px_h = "
				+ ViewUtils.dpToPx(appContext, 48));
		AnimationSet animationSet = new AnimationSet(true);
		RotateAnimation rotateAnimation = new RotateAnimation(
				rotation == 270 ? -90 : rotation, 0);
		ScaleAnimation scaleAnimation = new ScaleAnimation(1f / scale, 1f, 1f
				/ scale, 1f);
		TranslateAnimation translateAnimation = new TranslateAnimation(
				translationX, 0, translationY, 0);
		animationSet.addAnimation(rotateAnimation);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(translateAnimation);
		animationSet.setInterpolator(new DecelerateInterpolator());
		animationSet.setDuration(1000);
		animationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				fakeImb.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				if (thumbView != null) {
					thumbView.setVisibility(View.VISIBLE);
				}
				// View.post returns false when the runnable cannot be queued. In that case the
				// fake view is hidden right away, so it never stays on screen.
				if (!fakeImb.post(new Runnable() {
					@Override
					public void run() {
						hideView(fakeImb);
					}
				})) {
					hideView(fakeImb);
				}
			}
		});
		fakeImb.startAnimation(animationSet);
	}
	/**
	 * Hides the fake thumbnail and sets thumbAnimationDone 100 ms later. tryScrollToThumb waits
	 * for that flag.
	 */
	private void hideView(View v) {
		v.setVisibility(View.GONE);
		v.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				thumbAnimationDone = true;
			}
		}, 100);
	}
	
	
	/**
	 * The dialog is built lazily, and only when it is asked to show. It sits at the bottom right,
	 * raised by the option bar height. Its root view's clicks go to onClick.
	 */
	private void setSubmitFreeDialogVisible(boolean isShow) {

		if(dialog == null){
			if(!isShow){
				return;
			}
			dialog = new Dialog(this, R.style.TransparentDialog);
			dialog.setCanceledOnTouchOutside(true);
			LayoutInflater inflater = LayoutInflater.from(this);
			View rootView = inflater.inflate(R.layout.dialog_submit_free, null);
			rootView.setOnClickListener(this);
			dialog.setContentView(rootView);
			Window window = dialog.getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
	        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
	        params.x = 0;
	        params.y = getResources().getDimensionPixelSize(R.dimen.question_detail_options_height);
	        window.setAttributes(params);
		}

		if(isShow && !dialog.isShowing()){
			dialog.show();
		}else if(!isShow && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	/**
	 * The question's share URL wins over the post's. Returns true only when a non-empty specific
	 * URL was appended; otherwise the default URL is appended and false is returned.
	 */
	private boolean appendShareUrl(StringBuffer sb) {
		String defaultUrl = getResources().getString(R.string.umeng_share_target_url);
		String url = null;
		if(question != null) {
			url = question.getSharedUrl();
		} else if(post != null) {
			url = post.getShared_url();
		}
		boolean retValue;
		if(TextUtils.isEmpty(url)) {
			sb.append(defaultUrl);
			retValue = false;
		} else {
			sb.append(url);
			retValue = true;
		}
		return retValue;
	}
	
	/*
	 * 分享响应
	 */
	public void onEvent(WxResponseEvent event) {
		if (shareDialog != null) {
			shareDialog.onEvent(event);
		}
	}

	public void onEvent(WhiteboardEvent event) {
		updateOptionsLayout();
	}

	@Override
	public void onEvent(RefreshEvent event) {
		super.onEvent(event);
		refreshSeekHelp();
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	/**
	 * Starts an older-comment fetch when the last visible row reaches the end and the list is not
	 * at its top. For example, first 5, visible 6 and total 11 give lastItem 11, which is at least
	 * 11, so it fetches, provided the pull mode allows pulling from the end.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	    int lastItem = firstVisibleItem + visibleItemCount;
	    // 滑到底部时自动加载更早的评论
	    if (!loadingMore && (lastItem >= totalItemCount) && firstVisibleItem != 0) {
	    	if (mListView.getMode()==PullToRefreshBase.Mode.BOTH || mListView.getMode()==PullToRefreshBase.Mode.PULL_FROM_END) {
	    		mListView.setRefreshing();
	    		requestComments(FETCH_OLDER);
				loadingMore = true;
			}
	    }
	}

	/**
	 * Direct posts hide the reply bar but still bind it, with bindDirectPost. Other posts show it
	 * bound to the post id.
	 */
	private void updateReplyView(Post post) {
		if(replyView != null && post != null){
			if(PostUtils.isDirectPost(post)){
				replyView.setVisibility(View.GONE);
				replyView.bindDirectPost(post.getPostId(),0,post.getUser().isAudioSupported());
			}else{
				replyView.setVisibility(View.VISIBLE);
				replyView.bindPost(post.getPostId(), 0L, post.getUser().isAudioSupported());
			}
			
		}
	}

	/**
	 * Runs only on API 11 and later and when fromWhere is 17. The fake button is sized to fit
	 * within the screen width minus the side paddings and 40% of the screen height, then animated
	 * once the layout has run.
	 */
	private void setupThumbAnimation(Question question,
			Post post) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& fromWhere == 17) {
			
			fakeImageButton = (ImageButton) findViewById(R.id.fake_imagebutton_for_animation);
			thumbWidth = getIntent().getIntExtra("w", 0);
			thumbHeight = getIntent().getIntExtra("h", 0);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fakeImageButton
					.getLayoutParams();
			if (params == null) {
				params = new FrameLayout.LayoutParams(thumbWidth, thumbHeight);
				params.leftMargin = getResources().getDimensionPixelSize(
						R.dimen.question_detail_left_padding);
				params.rightMargin = getResources().getDimensionPixelSize(
						R.dimen.question_detail_right_padding);
				params.topMargin = getResources().getDimensionPixelSize(
						R.dimen.question_detail_image_top_margin);
			}
			int maxWidth = DisplayUtils.getScreenWidth(this)
					- getResources().getDimensionPixelSize(
							R.dimen.question_detail_left_padding)
					- getResources().getDimensionPixelSize(
							R.dimen.question_detail_right_padding);
			float maxArea = (float) (LejentUtils.getScreenHeight() * 0.4);
			
			if (maxWidth * maxArea != 0) {
				// scale is the smaller of the width ratio and the height ratio. For example, a
				// 1000 px max width, a 2000 px screen (800 px max height) and a 500x1000 thumbnail
				// give min(2, 0.8) = 0.8, so the button is 400x800.
				final float scale = Math.min((float) maxWidth / thumbWidth,
						maxArea / thumbHeight);
				params.width = (int) (thumbWidth * scale);
				params.height = (int) (thumbHeight * scale);

				fakeImageButton.setLayoutParams(params);
				try {
                    // A failed image load is logged, and the button is still shown and animated.
                    ImageLoader3.load(fakeImageButton,"file://"+question.getImagePath(),thumbWidth,
                            thumbHeight);
                } catch(OutOfMemoryError | IllegalStateException e) {
                    LogUtils.error(TAG, "setCacheImage error " + e);
                }
				fakeImageButton.setVisibility(View.VISIBLE);
				
				fakeImageButton.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            // The listener stays registered. This flag keeps each later layout
                            // pass from starting the animation again.
                            private boolean started = false;

                            @Override
                            public void onGlobalLayout() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !started) {
                                    int r = getIntent().getIntExtra("r", 0);
                                    float x = getIntent().getFloatExtra("x", 0);
                                    float y = getIntent().getFloatExtra("y", 0);
                                    thumbView = findViewById(R.id.imbItemQuestionDiscusBoardQuestionThumb);
                                    if (thumbView != null) {
                                        thumbView.setVisibility(View.INVISIBLE);
                                    }
                                    if (fakeImageButton != null) {
                                        animateThumb(fakeImageButton, thumbWidth, thumbHeight, x, y, scale, r);
                                    }
                                    started = true;
                                }
                            }
                        });
			}
		}
	}

	protected void onCollectClicked() {
		if (collectState == 0) {

		}
		// The tap is tracked before the login check, so it is counted even when collecting does not
		// proceed.
		AnalyticsFacade.trackResourceEvent(R.string.umeng1_question_detail_collect, this);
		// checkLogin gates only the request; the tap itself was already tracked above.
		if (checkLogin()) {
			collectQuestion();
		}
	}

	/**
	 * When there is no question, the post's search result id is used. The current collectState
	 * becomes the task's mode.
	 */
	private void collectQuestion() {
		long questionId = question != null ? question.getSearchResultQuestionId() : post.getSearchResultQuestionId();
		TaskExecutor.execute(new CollectTask(questionId, collectState));
	}

	/**
	 * The post's spam flag decides when a post is shown. Otherwise the question's flag decides,
	 * and false is returned when neither exists.
	 */
	private boolean isSpamContent() {
		return post != null ? post.isSpam() : question != null && question.isSpam();
	}

	public void onNetworkDialog(int timeOut) {
		if(timeOut == 1){
			showTimeoutDialog();
		}
		if(timeOut == -1){
			hideTimeoutDialog();
		}
	}

	/**
	 * Switches the screen to post mode with an empty comment list and pulling in both directions.
	 * updateOptionsLayout runs after post is set, so the option bar is hidden or left invisible.
	 */
	public void onPostSubmitted(Post post) {
		if(post == null) {
			LogUtils.error(TAG, "post should not be null on submit success");
		} else {
			this.post = post;
			updateOptionsLayout();
			comments = new ArrayList<Comment>();
			adapter = new QuestionDetailListAdapter(post, comments, mListView,
					optionsLayout, replyView, fromWhere, this);
			mListView.setAdapter(adapter);
			mListView.setMode(PullToRefreshBase.Mode.BOTH);
			updateReplyView(post);
		}
	}

	@Override
	public void onAnswerViewLayout() {
		tryScrollToThumb();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_question_detail;
	}

	/**
	 * 设置最下面三个按钮的显示与隐藏
	 */
	public void updateOptionsLayout() {
		if (fromWhere != 18 && mSeekHelpTips!=null && mSeekHelpTips.isAvailable()) {
			if (question != null && post == null && question.getStatus().questionStatus >= 1) {
				optionsLayout.setVisibility(View.VISIBLE);
				setFooterHeight(getResources().getDimensionPixelSize(R.dimen.question_detail_options_height)-LejentUtils.dpToPx(2));
				
				// Any tips mode other than 1 hides the coupon view and the button icons. The
				// teacher button text is rebuilt from teacherText each time, so repeated calls do
				// not stack the suffix.
				boolean hide = mSeekHelpTips.getMode() != 1;
				if (hide) {
					findViewById(R.id.coupons).setVisibility(View.GONE);
					askHelp.setCompoundDrawables(null, null, null, null);
					askHelpSecondButton.setCompoundDrawables(null, null, null, null);
					askTeacher.setText(teacherText + mSeekHelpTips.getDisplayText());
				}else{
					findViewById(R.id.coupons).setVisibility(View.VISIBLE);
				}
				
			} else {
				optionsLayout.setVisibility(View.GONE);
			}
		} else {
			optionsLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean retValue = true;
		if(event.getAction() == MotionEvent.ACTION_UP
				&& seekHelpVisible
				&& !TouchUtils.isTouchOutside(askPopupView, event)) {
			onAskForHelp(null);
		} else {
			retValue = super.dispatchTouchEvent(event);
		}
		return retValue;
	}


	@Override
	protected void onRight1Click() {
		showShareDialog();
	}

	/**
	 * Builds a new share dialog on each tap. A successful share shows a toast and sends a tracking
	 * record with the share ids and the platform.
	 */
	private void showShareDialog() {
		prepareShare();
		
		shareDialog = new AdoptDialog(this, shareInfo, new AdoptDialog.ShareListener() {

			@Override
			public void onPreShare() {

			}

			@Override
			public void onShared(int platform) {
                ToastUtil.show("分享成功");
                new SocialShareTracker(1, shareInfo.getSourceId(),
                        shareInfo.getMessageId(), shareInfo.getActivityId(),
                        shareInfo.getPostId(), platform).send();
			}

			@Override
			public void onDismiss() {

			}

		});
		// 设置分享对话框的 title 和 message
		shareDialog.setTitle("分享给好友");
		shareDialog.setMessage("   分享这道题，和小伙伴一块学习~");

		shareDialog.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(shareDialog != null){
			shareDialog.onActivityResult(requestCode, resultCode, data);
		}
		if(adapter != null){
			adapter.onActivityResult(requestCode, resultCode, data);
		}
		if(resultCode == RESULT_OK){
			if(requestCode == 1){
				return;
			}
			if(adapter != null){
				notifyAdapterChanged();	
			}
			
			if(requestCode == REQUEST_REPLY){
				if(replyView != null){
					replyView.onActivityResult(requestCode, resultCode, data);
				}
			}
			if(requestCode == 64){
				if(post == null && question != null && question.isSpam()){
				}
			}
			// A returned post replaces the current one only when a post is already shown.
			if(requestCode == 51) {
				Post p = data.getParcelableExtra("POST");
				if(p!=null) {
					if(post != null) {
						post = p;
					}
				}
			}
			// Marks the post resolved and sets status 1 on every comment whose author id matches
			// the returned user.
			if(requestCode == 202){
				if(post != null){
					post.setResolveStatus(1);
					User user = data.getParcelableExtra("USER");
					if(comments != null) {
						for(Comment comment:comments){
							if(comment.getUser().getUserId()==user.getUserId()){
								comment.setStatus(1);
								if(adapter!=null){
									notifyAdapterChanged();
								}
							}
						}
					}
				}
			}
		} else {
			if(requestCode != 64) {
				generatedImagePath = null;
			}
		}
	}

	/**
	 * 点击在线求助
	 */
	public void onAskForHelp(View v) {
		if(PrefsHelper.getInstance().getFirstInt(MutableDocEntity.DISABLE_POP_WINDOW,0)==1){
			onAskTeacher(v);
		}else{
			AnalyticsFacade.trackEvent("seek_for_help_click_"+LejentUtils.toEventKey(onlineText), this);
			if (askGroup == null) {
				askGroup = findViewById(R.id.ask_group);
			}
			if(PrefsHelper.getInstance().getFirstInt("is_show_question_entry",1)==0){
				askTeacherLayout.setVisibility(View.GONE);
			}else{
				askTeacherLayout.setVisibility(View.VISIBLE);
			}
			seekHelpVisible = false == seekHelpVisible;
			askGroup.setVisibility(seekHelpVisible ? View.VISIBLE: View.GONE);
		}
	}

	/**
	 * 点击让同学帮忙
	 */
	public void onAskMate(View v) {
		AnalyticsFacade.trackEvent("seek_for_mate_click_"+LejentUtils.toEventKey(mateText), this);
		toggleAskPanel(false);
	}

	/**
	 * 点击请老师指导
	 */
	public void onAskTeacher(View v) {
		AnalyticsFacade.trackEvent("seek_for_teacher_click_"+LejentUtils.toEventKey(teacherText), this);
		toggleAskPanel(true);
	}

	/**
	 * Closes the popup if it is open, then has the adapter show its submit view: true for a
	 * teacher request, false for a mate request.
	 */
	private void toggleAskPanel(boolean bool) {
		if (seekHelpVisible) {
			seekHelpVisible = false;
			askGroup.setVisibility(View.GONE);
		}
		adapter.showSubmit(bool);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.llQuestionDetailSubmitFreeDialog:
			setSubmitFreeDialogVisible(false);
			break;
		default:
			break;
		}

	}

	/**
	 * 从 intent 的 data uri 中还原问题
	 */
	private void parseIntentData() {
		Intent intent = getIntent();
		if(intent != null) {
			Uri data = intent.getData();
			if(data != null) {
				ImageSearchParams params = ImageSearchParams.fromUri(data);
				question = QuestionUploader.buildQuestion(params.getPath());
				QuestionUploader.applyParams(question, params);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideActionBar();
		applyStatusBarStyle() ;
		appContext = getApplicationContext();
		fromWhere = getIntent().getIntExtra("FROM_WHERE", 0);
		LogUtils.debug(TAG, "From " + fromWhere);

		// Saved state is preferred over the intent, so a recreated activity keeps the objects that
		// the broadcasts updated.
		if (savedInstanceState != null) {
		    question = savedInstanceState.getParcelable("QUESTION");
	        post = savedInstanceState.getParcelable("POST");
		} else {
		    question = getIntent().getParcelableExtra("QUESTION");
		    post = getIntent().getParcelableExtra("POST");
		}
		parseIntentData();
		if(question == null && post != null) {
			
            // For a non-spam post of type 0, the stored copy replaces the passed one when it
            // exists, before the matching question is looked up.
            if (!post.isSpam() && post.getPostType() == 0) {
			    QuestionRepository repo = QuestionRepository.getInstance();
			    Post postInDb = repo.findPost(post.getPostId(),this);
			    if(postInDb != null) {
			        post = postInDb;
			    }
			}
			question = QuestionRepository.getInstance().findQuestion(post, this);
			//add statistics of umeng_id
			AnalyticsFacade.trackEvent("question_detail_"+(question==null?0L:question.getSearchResultQuestionId()), this);
		}
		initTitleBar("问题详情");
	        
		setupKeyboardListener();
		
		guideLayout = (LinearLayout) findViewById(R.id.llPhotoGuide);
		guideCloseView = (TextView) findViewById(R.id.tvGuideClose);
		photoPagerGuide = (ViewPager) findViewById(R.id.guideLoopView);
	    mListView = (PullToRefreshListView) findViewById(R.id.lvQuestionDetail);

	    optionsLayout = (LinearLayout) findViewById(R.id.linearLayoutQuestionDetailOptions_1);
	    notFoundButton = (ImageButton) findViewById(R.id.imbQuestionDetailNotFound);

        replyView = (ReplyView)findViewById(R.id.replyViewQuestionDetail);
	    notShowLayout = (LinearLayout) findViewById(R.id.v1_not_show);
        showLayout = (RelativeLayout) findViewById(R.id.v1_show);
        
        
        askPopupView = findViewById(R.id.ask_popwindow);
        askTeacherLayout = (LinearLayout) findViewById(R.id.ll_ack_teacher);
        askTeacher = (Button) findViewById(R.id.ask_for_teacher);
        askHelp = (Button) findViewById(R.id.ask_for_help);
        askHelpSecondButton = (Button) findViewById(R.id.ask_for_help_1);
        //显示按钮文字
        initButtonTexts();
        guidePagerAdapter = new GuidePagerAdapter(this);
        photoPagerGuide.setAdapter(guidePagerAdapter);
        photoPagerGuide.setOffscreenPageLimit(8);
        photoPagerGuide.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Each page change records the question id, the current time and the page index.
				AnalyticsFacade.trackEvent(question.getSearchResultQuestionId()+ "_"+System.currentTimeMillis()+"_slide_position_"+ position, null);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
        updateReplyView(post);
        replyView.setOnSendListener(new ReplyView.OnSendListener() {
			@Override
			public void onSendStart() {
				showProgress("正在提交...");
			}
			@Override
			public void onSendSuccess(long commentId) {
				// When replying to someone else's post, the reply is saved and the stored reply
				// count rises by 1 (3 becomes 4) before the database is closed.
				if(post.getUser().getUserId() != UserInfo.getInstance().userID){
					LocalDatabase db = LocalDatabase.getInstance(getApplicationContext(),getResources().getString(
			                R.string.db_name),UserInfo.getInstance().userID);
					db.saveReply(post,commentId);
					int commentNum = post.getReplysCount() + 1;
					post.setReplysCount(commentNum);
					db.updatePost(post);
					db.close();
				}
				if(comments==null || comments.size()<10){
					requestComments(FETCH_LATEST);
				}
				
			}
			@Override
			public void onSendEnd() {
				dismissProgress();
			}
		});
        


        // Only a question without a post gets its adapter here. For a post, showComments creates
        // the adapter when the first page arrives.
        if (question != null && post == null) {
                adapter = new QuestionDetailListAdapter(question, null, mListView,
                        optionsLayout,replyView,fromWhere, this,this);
            LogUtils.debug(TAG, "setting adapter, first item is question");
        } else if (post != null) {
            LogUtils.debug(TAG, "setting adapter, first item is post");
        }
        if(adapter != null) {
            mListView.setAdapter(adapter);
        } else {
            LogUtils.debug(TAG, "No parcelable Question object");
	    }
        
        if(post == null){
        	replyView.setVisibility(View.GONE);
        }else{
        	updateReplyVisibility();
        }

	    if (fromWhere == 18) {
	    	optionsLayout.setVisibility(View.INVISIBLE);
	    }
	    mListView.setOnScrollListener(this);
	    if (post != null) {
    		
    		mListView.setMode(PullToRefreshBase.Mode.BOTH);
    	}else{
    		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
    	}
	    
	    
	    mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				requestComments(FETCH_LATEST);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				requestComments(FETCH_OLDER);
			}
        });
	    // The first page for a post is fetched with a progress dialog, which the callback
	    // dismisses on success or failure.
	    if(post != null) {
	    	LogUtils.error(TAG, "POSTID IS "+post.getPostId());
			showProgress("加载中...");
			requestComments(FETCH_LATEST);
	    }
	    

	    // The not-found button works as a retry for loading the latest comments.
	    notFoundButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showProgress("加载中...");
				requestComments(FETCH_LATEST);
			}
	    });
	    updateOptionsLayout();
	    // Registered after the views and adapter exist, because the receiver uses them as soon as
	    // a broadcast arrives.
	    registerAnswerReceiver();
	    requestSeekHelpInfo(false);
	    setupThumbAnimation(question, post);

	}

	/**
	 * Can run again from AnswerReceiver, so it looks up views and re-reads the collect state each
	 * time. A local collection whose delete status is 1 counts as not collected.
	 */
	private void initTitleBar(String title) {
		titleView = (TextView) findViewById(R.id.title);
		shareButton = (ImageView) findViewById(R.id.ivShare);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRight1Click();
			}
		});
		collectButton = (ImageView) findViewById(R.id.ivAdd);
		collectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCollectClicked();
			}
		});
		titleView.setText(title);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackClicked();
			}
		});
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackClicked();
			}
		});
		if (fromWhere != 18) {
			shareButton.setImageResource(R.drawable.selector_share_detail);
			shareButton.setVisibility(View.VISIBLE);
		}
		if (!isSpamContent()) {
			collectButton.setVisibility(View.VISIBLE);
			// With the share icon hidden, 26 dp of right padding is added to the collect icon.
			if (shareButton.getVisibility() == View.GONE) {
				collectButton.setPadding(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26,
						getResources().getDisplayMetrics()), 0);
			}
		} else {
			titleView.setText("主题");
		}
		Collection collection = LocalDatabase.getInstance(getApplicationContext(),
				getResources().getString(R.string.db_name), UserInfo.getInstance().getUserId())
				.findCollection(question, post);
		if (collection != null && collection.getDeleteStatus() != 1) {
			collectState = 1;
		} else {
			collectState = 0;
		}
		if (collectState == 0) {
			collectButton.setImageResource(R.drawable.selector_collect);
		} else {
			collectButton.setImageResource(R.drawable.selector_decollect);
		}
		LogUtils.debug(TAG, new StringBuilder().append("question: ")
				.append(question == null ? null : Long.valueOf(question.getSearchResultQuestionId()))
				.append(" post: ")
				.append(post == null ? null : Long.valueOf(post.getPostId()))
				.append(" collection: ")
				.append(collection != null ? collection.getCollectionId() + " " + collection.getDeleteStatus() : null)
				.toString());
		setStatusBarHoldView(findViewById(R.id.statusbar_questiondetail));
	}

    /**
     * Button labels come from preferences, with built-in defaults. The same strings are turned
     * into analytics event keys when the buttons are tapped.
     */
    private void initButtonTexts() {
        onlineText = PrefsHelper.getInstance().getFirstString(MutableDocEntity.DOC_ONLINE, "在线求助");
        askHelp.setText(onlineText);
        askHelpSecondButton.setText(onlineText);
        mateText = PrefsHelper.getInstance().getFirstString(MutableDocEntity.DOC_SEEK_HELP_STUD, "求助同学(免费)");
        askMate = (Button) findViewById(R.id.btn_ask_mate);
        askMate.setText(mateText);
        teacherText = PrefsHelper.getInstance().getFirstString(MutableDocEntity.DOC_SEEK_HELP_TEACH, "求助老师");
        askTeacher.setText(teacherText);
        tutorialText = PrefsHelper.getInstance().getFirstString(MutableDocEntity.DOC_TUTORIAL, "1对1即时辅导");
        tutorialsButton = (Button) findViewById(R.id.tutorials);
        tutorialsButton.setText(tutorialText );
    }

    /**
     * The keyboard counts as shown when the gap between the root view and the frame is at least
     * 15% of the root height. For example, with a 2000 px root the threshold is 300: a gap of 800
     * marks it shown, and a later gap of 100 closes the reply input.
     */
    private void setupKeyboardListener() {
		mFrameLayoutRoot = (FrameLayout) findViewById(R.id.FrameLayoutActivityQuestionDetailRoot);
		mFrameLayoutRoot.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
                        int heightDiff = mFrameLayoutRoot.getRootView()
                                .getHeight() - mFrameLayoutRoot.getHeight();
                        int rootHeight = mFrameLayoutRoot.getRootView()
                                .getHeight();
                        if (heightDiff < (int) (rootHeight * 0.15)) {
                            if(adapter != null && keyboardShown) {
                                hideReplyBox();
                            }
                        } else {
                            keyboardShown = true;
                        }
					}
				});
	}
	/**
	 * Clears the adapter's replying row (-1) and hides the input. keyboardShown resets only when
	 * the input was open.
	 */
	private void hideReplyBox() {
		if(replyView != null && replyView.isInputShown()) {
			if(adapter != null) {
				adapter.setReplyingPosition(-1);
			}
			replyView.hideInput();
            keyboardShown = false;
		}
	}
	/**
	 * On API 33 and later the receiver is registered as not exported, so other apps cannot send it
	 * these actions, while system broadcasts such as connectivity changes still arrive.
	 */
	private void registerAnswerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_ANSWER_GOT);
		intentFilter.addAction("com.lorvifen.homework.PRE_GET_ANSWER");
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		answerReceiver = new AnswerReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(answerReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(answerReceiver, intentFilter);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		CacheCleaner.clear();
		unregisterReceiver(answerReceiver);
		if(adapter != null) {
			WebView bodyView = (WebView) findViewById(R.id.wvAnswerQuestionDetail);
			adapter.removeJsInterfaces(bodyView);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && fakeImageButton != null) {
			fakeImageButton.clearAnimation();
		}
		mListView.removeCallbacks(scrollToThumbTask);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    generatedImagePath = savedInstanceState.getString("GENERATED_IMAGE_PATH");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putString("GENERATED_IMAGE_PATH", generatedImagePath);
        if(question != null) {
            outState.putParcelable("QUESTION", question);
        }
        if(post != null) {
            outState.putParcelable("POST", post);
        }
	}
	
	/**
	 * 异步过程
	 * @param mode 请求模式
	 */
	private void requestComments(int mode) {
	    long oldId = 0;
	    boolean directPost = PostUtils.isDirectPost(post);
	    long pid;
	    if(comments != null && comments.size() > 0) {
	        oldId = comments.get(comments.size() - 1).getId();
	        if(directPost) {
	            pid = oldId;
	        } else {
	            pid = comments.get(0).getId();
	        }
	    } else {
	        pid = 0;
	    }
        if(directPost) {
            NetworkManager2.getInstance().getCommentsByUser(post.getPostId(), mode, pid, new CommentCallback(mode));
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", String.valueOf(mode));
            params.put("post_id", String.valueOf(post.getPostId()));
            params.put("latest_comment_id", String.valueOf(pid));
            if(mode == FETCH_OLDER) {
                params.put("oldest_comment_id", String.valueOf(oldId));
            }
            NetworkManager2.getInstance().getPostComments(params, new CommentCallback(mode));
        }
	}

	/**
	 * A latest fetch replaces the list and adapter. An older fetch appends to them, creating the
	 * adapter if needed, and an empty older page shows the "no more comments" toast. The footer is
	 * then set to 6 dp.
	 */
	private void showComments(int mode) {
		dismissProgress();
		notFoundButton.setVisibility(View.GONE);
		replyView.reset();
		if(adapter != null && adapter.getLoadState() == 0) {
			updateReplyVisibility();
		}
		if(mode == FETCH_LATEST) {
			comments = parseComments();
			adapter = new QuestionDetailListAdapter(post, comments, mListView,
					optionsLayout, replyView, fromWhere, this);
			mListView.setAdapter(adapter);
		} else if(mode == FETCH_OLDER) {
			if(comments == null) {
				comments = parseComments();
				adapter = new QuestionDetailListAdapter(post, comments, mListView,
						optionsLayout, replyView, fromWhere, this);
				mListView.setAdapter(adapter);
			} else {
				ArrayList<Comment> commentsNew = parseComments();
				if(commentsNew != null) {
					if(commentsNew.size() > 0) {
						comments.addAll(commentsNew);
						if(adapter == null) {
							adapter = new QuestionDetailListAdapter(post, comments, mListView,
									optionsLayout, replyView, fromWhere, this);
							mListView.setAdapter(adapter);
						} else {
							notifyAdapterChanged();
						}
					} else {
						ToastUtil.showLong(getResources().getString(R.string.no_more_comments));
					}
				}
			}
		}
		setFooterHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
				getResources().getDisplayMetrics()));
		mListView.onRefreshComplete();
	}

	/**
	 * With no adapter there is nothing to show, so the retry button appears and the reply bar is
	 * hidden.
	 */
	private void showLoadError() {

		if (adapter == null) {
			notFoundButton.setVisibility(View.VISIBLE);
			replyView.setVisibility(View.GONE);
		} else {
			updateReplyVisibility();
			replyView.reset();
			notFoundButton.setVisibility(View.GONE);
		}
		ToastUtil.show("加载失败");

	}

	private void updateReplyVisibility() {
		if(PostUtils.isDirectPost(post)){
			replyView.setVisibility(View.GONE);
		}else{
			replyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 转换成Comment对象数组
	 */
	private ArrayList<Comment> parseComments(){
		ArrayList<Comment> comments = new ArrayList<Comment>();
		try {
			JSONArray jsonArray = new JSONArray(answerJson);
			String dataString = jsonArray.getString(1);
			JSONArray dataArray = new JSONArray(dataString);
			int length = dataArray.length();
			
			
			if(length >0){
				loadingMore = false;
			}
			String jsonComment;
			Comment comment;
			for(int i=0; i<length; i++){
				jsonComment = dataArray.getString(i);
				JSONObject object = new JSONObject(jsonComment);
				comment = new Comment(object);
				comments.add(comment);

			}
		} catch (Exception e) {
			LogUtils.error(TAG, e.toString());
		}
		return comments;
	}
	/**
	 * The footer is inflated and added to the list only once. Later calls just resize it. It is
	 * disabled so it does not respond to taps.
	 */
	private void setFooterHeight(int height){
		if(footerView == null || footerView.getHeight() != height){
			boolean hasFooter = (footerView != null);
			if(footerView == null){
				footerView = LayoutInflater.from(this).inflate(R.layout.question_history_footer_view, null);
			}
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
			footerView.setLayoutParams(params);
			footerView.setEnabled(false);
			if(!hasFooter){
				mListView.getRefreshableView().addFooterView(footerView);
			}
		}
	}

	/**
	 * 切换显示页面
	 */
	private void switchNotShowLayout(boolean show) {
	    if (show) {
	        notShowLayout.setVisibility(View.GONE);
	        showLayout.setVisibility(View.VISIBLE);
	    } else {
	        notShowLayout.setVisibility(View.VISIBLE);
            showLayout.setVisibility(View.GONE);
	    }
	}
	
	/**
	 * Keeps the collect icon in line with the state: 0 shows the collect image, anything else the
	 * remove image.
	 */
	private void setCollectState(int state) {
		this.collectState = state;
		if(state == 0) {
			collectButton.setImageResource(R.drawable.selector_collect);
		} else {
			collectButton.setImageResource(R.drawable.selector_decollect);
		}
	}

	/**
	 * Refreshes guideShowTimes from preferences. Also needs the question's server flag to be 1.
	 */
	private boolean shouldShowPhotoGuide() {
		guideShowTimes = PrefsHelper.getInstance().getFirstInt("photo_guide_show_times", 0);
		return guideShowTimes < 2 && question.getShowPhotoGuide() == 1;
	}

	/**
	 * The show count is saved before the guide animates, so a guide closed early still counts.
	 */
	private void showPhotoGuideOrScroll() {
		if (shouldShowPhotoGuide()) {
			slideOffset = guideLayout.getHeight();
			guideShowTimes++;
			PrefsHelper.getInstance().putFirstInt("photo_guide_show_times", guideShowTimes).commit();
			AnalyticsFacade.trackEvent(question.getSearchResultQuestionId() + "_" + System.currentTimeMillis()
					+ "_photo_guide_show_times_" + guideShowTimes, this);
			guidePagerAdapter.setQuestionId(question.getSearchResultQuestionId());
			animateGuide(false);
			guideCloseView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					animateGuide(true);
					AnalyticsFacade.trackEvent(question.getSearchResultQuestionId() + "_" + System.currentTimeMillis()
							+ "_photo_guide_close", QuestionDetailActivity.this);
				}
			});
		} else {
			mListView.post(new ScrollToThumbTask());
		}
	}

	/**
	 * 答案内容布局完成后，滚动到缩略图或显示拍照引导
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void tryScrollToThumb() {
		if (post == null && question != null && fromWhere == 17) {
			View spaceView = findViewById(R.id.space);
			View answerView = findViewById(R.id.wvAnswerQuestionDetail);
			if (answerView != null && !thumbScrolled && thumbAnimationDone && answerView.getMeasuredHeight() >= 50) {
				thumbScrolled = true;
				if (spaceView != null && ViewUtils.isViewInScreen(appContext, answerView)) {
					adapter.setSpaceView(spaceView);
				}
				showPhotoGuideOrScroll();
			}
		}
	}

	/**
	 * Showing slides the guide in from -slideOffset and moves the list down by slideOffset minus
	 * mBottomHeight dp. For example, 300 and 8 dp at density 2 give 284. Hiding reverses this in
	 * 200 ms and sets the list back to match_parent.
	 */
	private void animateGuide(final boolean hide) {
		ObjectAnimator guideAnimator;
		ObjectAnimator listAnimator;
		if (hide) {
			guideAnimator = ObjectAnimator.ofFloat(guideLayout, "translationY", new float[]{0.0F, -slideOffset});
			listAnimator = ObjectAnimator.ofFloat(mListView, "translationY",
					new float[]{slideOffset - DisplayUtils.dpToPx(mBottomHeight, this), 0.0F});
			mListView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		} else {
			guideAnimator = ObjectAnimator.ofFloat(guideLayout, "translationY", new float[]{-slideOffset, 0.0F});
			listAnimator = ObjectAnimator.ofFloat(mListView, "translationY",
					new float[]{0.0F, slideOffset - DisplayUtils.dpToPx(mBottomHeight, this)});
		}
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(guideAnimator, listAnimator);
		if (hide) {
			animatorSet.setDuration(200L);
		} else {
			animatorSet.setDuration(slideDuration);
		}
		animatorSet.setInterpolator(new LinearInterpolator());
		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				if (!hide) {
					guideLayout.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				if (hide) {
					guideLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}
		});
		animatorSet.start();
		if (!hide) {
			mListView.post(new ScrollToThumbTask());
		}
	}

	@Override
    public void onResume() {
        super.onResume();
        if(adapter != null) {
            adapter.setAutoScroll(true);
            adapter.recordCurrentSpend(19);
        }
        LogUtils.info("iswhiteboard", ""+AppFirstRunManager.getInstance().getWhiteboardState());
        LorvifenApplication.initialized = true;
    }
	
	@Override
	public void onStop() {
		super.onStop();
		
		dismissProgress();
		if(guideLayout != null && guideLayout.getVisibility() == View.VISIBLE) {
			animateGuide(true);
		}
		if(adapter != null) {
			adapter.setAutoScroll(false);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LorvifenApplication.initialized = false;
		if(adapter != null && fromWhere == 17) {
			adapter.recordCurrentSpend(18);
		}
	}
	
	/**
	 * The detail screen finishes after starting the camera, so it does not stay on the back stack.
	 */
	public void onTakeOneMorePhoto(View view) {
		AnalyticsFacade.trackEvent("take_picture_more_click", this);		
		startActivity(new Intent(this, CameraActivity.class));
		finish();
	}
	
	/**
	 * Opens 1-to-1 tutoring (MainActivity on its TARGET_TAB) with the extras of the entry that was
	 * tapped (wbExtraData).
	 */
	public void openTutorial(Bundle bundle){
		Intent intent = new Intent();
        intent.setClass(QuestionDetailActivity.this, MainActivity.class)
                .putExtra("TARGET_TAB", TabIndexHelper.getTabIndex(30));
		// Added after TARGET_TAB, so a key of the same name in bundle would replace it.
		intent.putExtras(bundle);
		startActivity(intent);

	}

	/**
	 * Needs a non-null question. Missing ids become -1, and the entry type is 2 with a post and 3
	 * without. A video status of 0 reads the path with flag 1, a status of 1 reads it with flag 0,
	 * and any other status leaves it null. "source" is set only for search status 1 or 2.
	 */
	private Bundle buildTutorialExtras() {
		WhiteBoardExtraData extraData = new WhiteBoardExtraData();
		if(question != null && question.getSearchResultQuestionId()>0) {
		    extraData.setQuestionId(question.getSearchResultQuestionId());
		} else {
		    extraData.setQuestionId(-1L);
		}
		if(post != null && post.getPostId() > 0) {
		    extraData.setPostId(post.getPostId());
		    extraData.setEntryType(2);
		} else {
	         extraData.setEntryType(3);
		    extraData.setPostId(-1L);
		}
		
		LocalDatabase db = LocalDatabase.getInstance(LorvifenApplication.getInstance(),
				"video_storage",UserInfo.getInstance().userID);
		String videoUrl = null;
		int videoStatus = db.getVideoStatus(question);
		if (videoStatus == 0) {
			videoUrl = db.getVideoPath(question.getSearchResultQuestionId(), 1);
		} else if (videoStatus == 1) {
			videoUrl = db.getVideoPath(question.getSearchResultQuestionId(), 0);
		}
		db.close();
		extraData.setVideoPath(videoUrl);
        if (post != null && post.grade != null && post.grade.length() > 0) {
            extraData.setGrade(post.grade);
        }
        if(post != null && post.subject != null && post.subject.length() > 0) {
            extraData.setSubject(post.subject);
        }
		Bundle bundle = new Bundle();
		bundle.putParcelable("wbExtraData", extraData);
		if (question.getSearchStatus().questionStatus == 1) {
			bundle.putString("source", "search_answer");
		} else if (question.getSearchStatus().questionStatus == 2) {
			bundle.putString("source", "search_unanswered");
		}
		return bundle;
	}

	public void onTutorials(View v) {
		AnalyticsFacade.trackEvent("seek_for_coach_click_"+LejentUtils.toEventKey(tutorialText), this);		
		openTutorial(buildTutorialExtras());
		
	}
	
	/**
	 * Builds shareInfo only when appendShareUrl found a specific URL. The image is chosen in
	 * order: an existing local file, then the image URL, then the bundled logo.
	 */
	private void prepareShare() {
		
		StringBuffer targetUrl = new StringBuffer();
		if (appendShareUrl(targetUrl)) {
			String content;
			if(question != null && question.getSearchStatus().questionStatus ==1){
				
				content = getResources().getString(R.string.umeng_share_with_answer);
			}else{
				content = getResources().getString(R.string.umeng_share_without_answer);
			}

			
			String thumbnailPath = "";
			String thumbnailUrl = "";
			if(question != null) {
				thumbnailPath = question.getImagePath();
				thumbnailUrl = question.getImageUrl();
			} else if(post != null && post.getClientImageName() != null) {
				thumbnailPath = post.getClientImageName();
				thumbnailUrl = post.getPhotoUrl();
			} else {
			    Question _question = QuestionRepository.getInstance().findQuestion(post, this);
			    if(_question != null) {
			        thumbnailPath = _question.getImagePath();
			        thumbnailUrl = _question.getImageUrl();
			    }
			}
			// A null path would make the File constructor throw, so both values fall back to empty
			// strings.
			if(thumbnailPath == null) thumbnailPath = "";
			if(thumbnailUrl == null) thumbnailUrl = "";
			LogUtils.debug("img_url", thumbnailPath);
			File imageFile = new File(thumbnailPath);
			ShareContent.Builder builder = new ShareContent.Builder(
					targetUrl.toString(), "讨厌作业拍照得答案",
					content);
			if (imageFile.exists()) {
				builder.setImagePath(thumbnailPath);
			}
			else if (!TextUtils.isEmpty(thumbnailUrl)) {
				builder.setImageUrl(thumbnailUrl);
			}
			else {
	            builder.setImageResource(R.drawable.pic_for_share_logl);
	        }
			// Missing message, activity or post id extras are read as 0.
			if(getIntent().getExtras() != null){
				builder.setMessageId(getIntent().getExtras().getLong("MESSAGE_ID"));
				builder.setActivityId(getIntent().getExtras().getInt("ACTIVITY_ID"));
				builder.setPostId(getIntent().getExtras().getLong("POST_ID"));
			}
			shareInfo = builder.build();
		}
	}
}
