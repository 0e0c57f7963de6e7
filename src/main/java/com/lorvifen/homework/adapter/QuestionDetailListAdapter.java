/*
 * Feeds the question detail list: a question row, then answer rows chosen from a server answer
 * WebView, an upload or network status row, a failure row, a server/user tab row, user answer or
 * discussion rows, an empty row, an optional submit row and a trailing tutor entry row. getCount
 * and getItemViewType derive this layout from shared state (viewMode, post, the status cached by
 * isAnswered, answerHidden and submitTarget), and getItemView dispatches on that type.
 * notifyDataSetChanged clears the cached status first, so each refresh re-reads it. The inner
 * JsInterface lets answer page script submit feedback and analytics, and it answers the page
 * through javascript: URLs.
 */
package com.lorvifen.homework.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.AddPostInformationActivity;
import com.lorvifen.homework.activity.AnswerFeedbackActivity;
import com.lorvifen.homework.activity.QuestionDetailActivity;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.basicclass.Question;
import com.lorvifen.homework.basicclass.User;
import com.lorvifen.homework.basicclass.WhiteBoardExtraData;
import com.lorvifen.homework.network.ServerException;
import com.lorvifen.homework.network.http.volley.RequestTracer;
import com.lorvifen.homework.skin.SkinImageView;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;
import com.lorvifen.homework.view.HorizontalScrollWebView;
import com.lorvifen.homework.view.ReplyView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AnalyticsFacade;
import unnamed.NetworkManager2;
import unnamed.ApiRequest;
import unnamed.AnswerFeedbackPresenter;
import unnamed.AvatarLoader;
import unnamed.BaseListAdapter;
import unnamed.CallTeacherCallback;
import unnamed.CfgUtil;
import unnamed.CommentSource;
import unnamed.DatabaseFactory;
import unnamed.DisplayUtils;
import unnamed.DiscussionBinder;
import unnamed.EventPoster;
import unnamed.FileNameUtils;
import unnamed.FileUtils;
import unnamed.FileWriteUtils;
import unnamed.FormRequest;
import unnamed.GsonRequest;
import unnamed.ImageLoader2;
import unnamed.ImageSearchFeedback;
import unnamed.ImageUtils;
import unnamed.JsBridge;
import unnamed.Logger;
import unnamed.UserAgentManager;
import unnamed.NetworkUtils;
import unnamed.PostUtils;
import unnamed.PreferenceStore;
import unnamed.ProfileClickListener;
import unnamed.QuestionBinder;
import unnamed.QuestionCache;
import unnamed.QuestionRepository;
import unnamed.QuestionUploadTask;
import unnamed.QuestionViewCallback;
import unnamed.QuestionViewHolder;
import unnamed.ReplyPanel;
import unnamed.ReportPlayerDialog;
import unnamed.NetworkManager;
import unnamed.ResponseBase;
import unnamed.ResponseCallback;
import unnamed.ResultCodeParser;
import unnamed.ServiceStarter;
import unnamed.StorageUtils;
import unnamed.SubmitHelper;
import unnamed.ToastUtil;
import unnamed.UserAnswerBinder;
import unnamed.UserAnswerHolder;

public class QuestionDetailListAdapter extends BaseListAdapter implements ReplyPanel.ItemStateListener, QuestionViewCallback {

    private static final String TAG = "QuestionDetailListAdapter";

    /**
     * Values of viewMode: FROM_SERVER shows the server answer and FROM_USER shows the user answer
     * rows. The question constructor starts in FROM_SERVER and the post constructor in FROM_USER.
     */
    public static final int FROM_SERVER = 0;
    public static final int FROM_USER = 1;
    /**
     * Request code for AddPostInformationActivity; onActivityResult takes the returned "POST"
     * extra as the new post and rebuilds the rows.
     */
    public static final int REQUEST_ADD_POST = 51;
    /**
     * Values of sourceType and of recordSpendTime's actionType. SOURCE_TYPE_SEARCH enables the
     * page's question id tracking, slide timing and recommend page loading. SOURCE_TYPE_SLIDE
     * keeps the reply bar hidden, and as an actionType it logs time without moving to a new slide.
     */
    private static final int SOURCE_TYPE_SEARCH = 17;
    public static final int SOURCE_TYPE_SLIDE = 18;
    public static final int SOURCE_TYPE_OTHER = 19;

    /**
     * Row type ids used by getItemViewType. ListView recycling needs every id to lie between 0 and
     * getViewTypeCount() - 1, so the count of 10 must grow if an id above 9 is added.
     */
    static class ViewTypes {

        private static final int TYPE_QUESTION = 0;
        private static final int TYPE_TAB = 1;
        private static final int TYPE_STATUS = 2;
        private static final int TYPE_FAIL = 3;
        private static final int TYPE_SUBMIT = 4;
        private static final int TYPE_EMPTY = 5;
        private static final int TYPE_USER_ANSWER = 6;
        private static final int TYPE_SERVER_ANSWER = 7;
        private static final int TYPE_DISCUSSION = 8;
        private static final int TYPE_TUTOR_ENTRY = 9;

        public static int getViewTypeCount() {
            return 10;
        }
    }

    /**
     * Views of a failure row, kept as the row's tag so a recycled row skips findViewById.
     */
    class AnswerFailHolder {

        public ImageView failImage;
        public Button retryButton;
        public TextView failText;
        public LinearLayout tutorEntry;

        private AnswerFailHolder() {
        }
    }

    static class SubmitHolder {

        LinearLayout submitLayout;
        ImageView submitImage;

    }

    class JsInterface implements AnswerFeedbackPresenter.ResultListener {

        /**
         * Makes aboutAfantiX send its statistic at most once per JsInterface; a new instance is
         * built each time a server answer row is inflated, which starts the flag over.
         */
        boolean afantiXStatisticsHasBeenSent = false;
        String questionId;
        /**
         * Filled by saveQuestionIds; slideTrigger reads it with a 1-based slide number.
         */
        String[] questionIds;
        AnswerFeedbackPresenter mAnswerFeedbackPresenter;
        WebView webView;
        /**
         * Feedback JSON built in processResponse and read afterwards by onResponse; it holds the
         * full '#'-joined history, not just the latest entry.
         */
        private String feedbackInfo;
        /**
         * Name of a page function that the TeacherCallback methods call; while it is null or empty
         * they do nothing.
         */
        public String callTeacherCallBackFunc;

        private Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int what = msg.what;
            }
        };

        /**
         * Reports a teacher call outcome to the recommend page: onUnhandled calls the stored
         * function with 0 and onHandled with 1, e.g. "javascript:cb(1)". Both need a non-empty
         * function name and a recommend WebView.
         */
        class TeacherCallback implements CallTeacherCallback {

            @Override
            public void onUnhandled() {
                if (!TextUtils.isEmpty(callTeacherCallBackFunc) && recommendWebView != null) {
                    recommendWebView.loadUrl("javascript:" + callTeacherCallBackFunc + "(0)");
                }
            }

            @Override
            public void onHandled() {
                if (!TextUtils.isEmpty(callTeacherCallBackFunc) && recommendWebView != null) {
                    recommendWebView.loadUrl("javascript:" + callTeacherCallBackFunc + "(1)");
                }
            }

        }

        @JavascriptInterface
        public void callTeacher(String status, String callback) {
        }

        void changeReportStatus(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                jsonObject.getLong("image_search_id");
                jsonObject.getString("answer_id");
            } catch (Exception e) {
            }
        }

        /**
         * Tracks the click event before parsing, so it is counted even when the JSON is malformed;
         * a parse failure is only logged.
         */
        @JavascriptInterface
        public void accept(String json) {
            AnalyticsFacade.trackEvent("ps_recommend_click", activity);
            WhiteBoardExtraData extraData = null;
            try {
                new JSONObject(json);
                extraData = new WhiteBoardExtraData();
                extraData.setSearchId(question.getSearchResultQuestionId());
                extraData.setPostType(3);
            } catch (Exception e) {
                Logger.error(TAG, "js call java error: " + e);
            }

        }

        /**
         * Return codes of getNetworkType; 0 means no usable network.
         */
        public static final int NETTYPE_WIFI = 0x01;

        public static final int NETTYPE_CMWAP = 0x02;

        public static final int NETTYPE_CMNET = 0x03;

        /**
         * 获取当前网络类型
         */
        public int getNetworkType() {
            // Maps the active network to a code: Wi-Fi gives 1; mobile with extra info equal to
            // "cmnet" in any letter case gives 3, any other non-empty extra info gives 2, and
            // mobile with empty extra info gives 0. Other network types and no active network also
            // give 0, which errorReport treats as offline.
            int netType = 0;
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return netType;
            }
            int nType = networkInfo.getType();
            if (nType == ConnectivityManager.TYPE_MOBILE) {
                String extraInfo = networkInfo.getExtraInfo();
                if (!TextUtils.isEmpty(extraInfo)) {
                    if (extraInfo.toLowerCase().equals("cmnet")) {
                        netType = NETTYPE_CMNET;
                    } else {
                        netType = NETTYPE_CMWAP;
                    }
                }
            } else if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = NETTYPE_WIFI;
            }
            return netType;
        }

        /**
         * The page that errorReport and giveFeedbackColor call back into. The same object is also
         * registered on the recommend WebView, but those calls still go to this page.
         */
        JsInterface(WebView webView) {
            this.webView = webView;
        }

        /**
         * Only in search source: splits a comma list such as "11,22,33" into three ids and makes
         * "11" current. Ids are not trimmed, so "11, 22" keeps the leading space in " 22".
         */
        @JavascriptInterface
        public void saveQuestionIds(String questionIds) {
            if (sourceType == SOURCE_TYPE_SEARCH) {
                this.questionIds = questionIds.split(",");
                currentQuestionId = this.questionIds[0];
                Logger.debug(TAG, "timestamp " + lastTimestamp + " multipart init. ");
            }
        }

        /**
         * Only in search source: records one id as current; questionIds is left as it was, so
         * slideTrigger still indexes the last list saved.
         */
        @JavascriptInterface
        public void saveSingleQuestionId(String questionId) {
            if (sourceType == SOURCE_TYPE_SEARCH) {
                this.questionId = questionId;
                currentQuestionId = questionId;
                Logger.debug(TAG, "timestamp " + lastTimestamp + " signal. ");
            }
        }

        /**
         * Turns a 1-based slide number into an id, e.g. "2" selects questionIds[1], and logs the
         * time spent on the previous slide before moving to this one. A non-numeric slide or one
         * past the list length throws here, on the bridge thread.
         */
        @JavascriptInterface
        public void slideTrigger(String slide) {
            if (sourceType == SOURCE_TYPE_SEARCH) {
                recordSpendTime(slide, String.valueOf(questionIds[Integer.parseInt(slide) - 1]), SOURCE_TYPE_SEARCH);
            }
        }

        /**
         * Type "0" logs a close event and "1" an open event with operation appended, e.g. "1" and
         * "x" give answerhtml_jyfs_open_x; any other type logs nothing.
         */
        @JavascriptInterface
        public void extendTrigger(String type, String operation) {
            if ("0".equals(type)) {
                AnalyticsFacade.trackEvent("answerhtml_jyfs_close_" + operation, activity);
            } else if ("1".equals(type)) {
                AnalyticsFacade.trackEvent("answerhtml_jyfs_open_" + operation, activity);
            }
        }

        /**
         * Unlike extendTrigger, operation selects open or close here and type becomes part of the
         * event name: search id 42, type "a", operation "1" and attr "b" give
         * answerhtml_newjyfs_open_42_a_b.
         */
        @JavascriptInterface
        public void extendTriggerNew(String type, String operation, String attr) {
            if ("0".equals(operation)) {
                AnalyticsFacade.trackEvent("answerhtml_newjyfs_close_" + question.getSearchResultQuestionId() + "_" + type + "_" + attr, activity);
            } else if ("1".equals(operation)) {
                AnalyticsFacade.trackEvent("answerhtml_newjyfs_open_" + question.getSearchResultQuestionId() + "_" + type + "_" + attr, activity);
            }
        }

        /**
         * Sends the report through submit, which stores the feedback and pushes the updated state
         * to the page once the server replies.
         */
        @JavascriptInterface
        public void errorReport(String questionId, String errorId) {
            submit(new ImageSearchFeedback(question.getSearchResultQuestionId(), questionId, errorId));
        }

        /**
         * The network type is read on the bridge thread before posting to the UI thread. When
         * online, the toast and the page callback with 'success' happen before the request is
         * queued, so the page is told success without waiting for the server, and the response
         * body is not read. Offline, the callback gets 'offline' and nothing is sent.
         */
        @JavascriptInterface
        public void errorReport(final String questionId, final String errorId, final String searchId,
                                final String callbackFuncName) {

            final int netWorkType = getNetworkType();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (netWorkType != 0) {
                        ToastUtil.show("感谢反馈，小神龙会继续努力！");
                        webView.loadUrl("javascript:" + callbackFuncName + "('success')");
                        FormRequest apiRequest = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/question_feedback/")
                                .addParam("question_id", questionId).addParam("error_type", errorId)
                                .addParam("image_search_id", searchId)
                                .setSuccessListener(new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                    }
                                }).build();
                        NetworkManager.getInstance().addToRequestQueue((Request) apiRequest);
                    } else {
                        ToastUtil.show(activity.getString(R.string.network_unavailable));
                        webView.loadUrl("javascript:" + callbackFuncName + "('offline')");
                    }
                }
            });
        }

        /**
         * Creates the presenter on first use with this object as its ResultListener, so its
         * results arrive at onSubmitSuccess or onSubmitFailed; later likes reuse the same
         * presenter.
         */
        @JavascriptInterface
        public void like() {
            if (mAnswerFeedbackPresenter == null) {
                mAnswerFeedbackPresenter = new AnswerFeedbackPresenter(activity, this, null);
            }
            mAnswerFeedbackPresenter.submit(new ImageSearchFeedback(question.getSearchResultQuestionId(),
                    1, "", ""));
        }

        /**
         * Same as like() but the feedback carries the answer id.
         */
        @JavascriptInterface
        public void like(String function, String answerId) {
            if (mAnswerFeedbackPresenter == null) {
                mAnswerFeedbackPresenter = new AnswerFeedbackPresenter(activity, this, null);
            }
            mAnswerFeedbackPresenter.submit(new ImageSearchFeedback(question.getSearchResultQuestionId(), answerId,
                    1, "", ""));
        }

        /**
         * Opens the feedback screen with request code 1; onActivityResult handles that code by
         * setting feedback type 2 and recoloring the page from the returned FEEDBACK_INFO.
         */
        @JavascriptInterface
        public void dislike() {
            String imageSearchId = String.valueOf(question.getSearchResultQuestionId());
            Intent intent = new Intent(activity, AnswerFeedbackActivity.class);
            intent.putExtra("image_search_id", imageSearchId);
            activity.startActivityForResult(intent, 1);
        }

        /**
         * Same as dislike() plus the answer id extra, so the feedback screen gets the single
         * answer as well as the search id.
         */
        @JavascriptInterface
        public void dislike(String function, String answerId) {
            String imageSearchId = String.valueOf(question.getSearchResultQuestionId());
            Intent intent = new Intent(activity, AnswerFeedbackActivity.class);
            intent.putExtra("image_search_id", imageSearchId);
            intent.putExtra("answer_id", answerId);
            activity.startActivityForResult(intent, 1);
        }

        void updateFeedback(String info) {
            Logger.debug(TAG, "feedback answer info " + info);
            buildAnswerIdsJson(info);
        }

        /**
         * Pushes feedback state into the page and, outside search source, posts an activity result
         * carrying SEARCH_ID plus either FEEDBACK_TYPE or FEEDBACK_ANSWER_INFO. With empty info
         * the question's stored feedback type is used, and only a non-zero type is sent; non-empty
         * info is placed between brackets as it is, so "{...}" becomes setHelpState([{...}]).
         * Nothing happens without a WebView.
         */
        void giveFeedbackColor(String info) {
            Logger.debug(TAG, "feedback answer info " + info);
            if (webView != null) {
                Intent i = new Intent();
                i.putExtra("SEARCH_ID", question.getSearchResultQuestionId());
                if (TextUtils.isEmpty(info)) {
                    int feedbackType = question.getFeedbackType();
                    if (feedbackType != 0) {
                        i.putExtra("FEEDBACK_TYPE", feedbackType);
                        webView.loadUrl("javascript:setHelpState(" + feedbackType + ")");
                    }
                } else {
                    i.putExtra("FEEDBACK_ANSWER_INFO", info);
                    webView.loadUrl("javascript:setHelpState([" + info + "])");
                }
                if (sourceType != SOURCE_TYPE_SEARCH) {
                    EventPoster.postActivityResult(1, i);
                }
            }
        }

        /**
         * Sends the statistic once per instance; repeated calls from the page are ignored.
         */
        @JavascriptInterface
        public void aboutAfantiX() {
            if (!afantiXStatisticsHasBeenSent) {
                afantiXStatisticsHasBeenSent = true;
                Logger.debug(TAG, "call about afantix.");
                NetworkManager2.getInstance().afantixStatistic(String.valueOf(question.getSearchResultQuestionId()));
            }
        }

        @Override
        public void onSubmitFailed(String s) {

        }

        /**
         * Empty info stands for a plain like, stored as feedback type 1 so that giveFeedbackColor
         * has a type to send.
         */
        @Override
        public void onSubmitSuccess(String info) {

            if (TextUtils.isEmpty(info)) {
                question.setFeedbackType(1);
            }

            giveFeedbackColor(info);
        }

        /**
         * Sends feedback as a Gson request. processResponse stores it in the database and sets
         * feedbackInfo; onResponse then shows a toast and pushes feedbackInfo to this page.
         * Request errors are dropped.
         */
        public void submit(final ImageSearchFeedback feedback) {

            Logger.debug("AnswerFeedback", feedback.toString());

            GsonRequest<ResponseBase, ImageSearchFeedback> req = new GsonRequest<ResponseBase, ImageSearchFeedback>(feedback, feedback.getUrl(),
                    new GsonRequest.JsonListener<ResponseBase>() {
                        private Question loadStoredQuestion() {
                            return DatabaseFactory.getInstance().getQuestion(feedback.getImageSearchId());
                        }

                        // Builds one feedback entry, e.g. search id 42, question id "7" and type 1
                        // give {"image_search_id":"42","answer_id":"7","feedback_state":"1"}.
                        // Values are not JSON-escaped, so they must not contain quotes.
                        private String buildFeedbackJson() {
                            final StringBuilder sb = new StringBuilder();
                            sb.append("{");
                            sb.append("\"image_search_id\":\"").append(String.valueOf(feedback.getImageSearchId())).append("\",");
                            sb.append("\"answer_id\":\"").append(feedback.getQuestionId()).append("\",");
                            sb.append("\"feedback_state\":\"").append(String.valueOf(feedback.getFeedbackType())).append("\"");
                            sb.append("}");
                            return sb.toString();
                        }

                        // Appends the new entry to any stored feedback with '#' between entries,
                        // e.g. stored "A" plus new "B" gives "A#B", which buildAnswerIdsJson later
                        // splits. With no stored question a new one is made for this search id;
                        // the question is saved with the latest feedback type.
                        @Override
                        public int processResponse(ResponseBase response) {
                            feedbackInfo = buildFeedbackJson();
                            Question question = this.loadStoredQuestion();
                            if (question == null) {
                                question = new Question();
                                question.setSearchResultQuestionId(feedback.getImageSearchId());
                            } else {
                                String info = question.getFeedbackInfo();
                                if (!TextUtils.isEmpty(info)) {
                                    feedbackInfo = info + "#" + this.buildFeedbackJson();
                                }
                                Logger.debug("AnswerFeedbackPresenter", "submit string " + feedbackInfo);
                            }
                            question.setFeedbackInfo(feedbackInfo);
                            question.setFeedbackType(feedback.getFeedbackType());
                            DatabaseFactory.getInstance().saveQuestion(question, 9);
                            return 1;
                        }

                        @Override
                        public void onError(VolleyError error) {
                        }

                        // Uses the feedbackInfo set in processResponse, so it relies on
                        // processResponse having run for this response.
                        @Override
                        public void onResponse(ResponseBase response) {
                            Logger.debug("AnswerFeedback", " reponse : req = " + feedback.toString() + " onResponseStatus = " + response.getStatus() + " msg = " + response.getMessage());
                            ToastUtil.show("好哒，我会改正");
                            updateFeedbackState(JsInterface.this.webView, feedbackInfo);
                        }
                    }, ResponseBase.class);
            NetworkManager.getInstance().addToRequestQueue((Request) req);
        }
    }


    private QuestionDetailActivity activity;
    private PullToRefreshListView listView;
    /**
     * FROM_SERVER or FROM_USER; set by the tab clicks and switchToUserAnswers and read by getCount
     * and getItemViewType.
     */
    private int viewMode;
    private LinearLayout replyBar;
    private ReplyView replyView;
    /**
     * Set while binding a status row whose status is 0, and cleared by resetCachedStatus on every
     * notifyDataSetChanged. While true, getCount drops the tab layout and row 1 becomes a status
     * row.
     */
    private boolean answerHidden = false;
    /**
     * Created when the first submit row is inflated; onActivityResult forwards every result to it
     * once it exists.
     */
    private SubmitHelper submitPresenter;
    private Question question;
    private Post post;
    private ArrayList<? extends CommentSource> answers;
    /**
     * Question status captured by isAnswered; -1 means not read yet and 2 means no question could
     * be found. Only 1 counts as answered.
     */
    private int cachedStatus = -1;
    private LayoutCallback layoutCallback;
    /**
     * When false, MSG_LOAD_ANSWER no longer scrolls to the answer.
     */
    private boolean autoScroll = true;
    private int defaultVisibility = View.VISIBLE;

    /**
     * Built without a looper argument, so it runs on the looper of the thread that creates the
     * adapter; it handles MSG_LOAD_ANSWER and the delayed refreshes posted by scheduleRefresh.
     */
    private Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_LOAD_ANSWER:
                            if (autoScroll) {
                                LejentUtils.scrollToAnswer(activity);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

    private AnimationDrawable searchAnimation = null;
    /**
     * Download fraction from 0 to 1, shown as a percentage in the status row.
     */
    private float downloadProgress = 0.0F;
    /**
     * 0 lets the question status drive the status row, 1 shows a network-restored row with a
     * re-upload button, -1 a disconnected row with a settings button.
     */
    private int networkState = 0;

    /**
     * Index in answers of the comment being replied to, or -1 for none; showReplyInput reads it.
     */
    private int replyIndex;

    /**
     * Question mode starts on the server answer. updateReplyBarVisibility runs after question,
     * replyBar and sourceType are set because it reads them.
     */
    public QuestionDetailListAdapter(Question question, ArrayList<? extends CommentSource> answers,
                                     PullToRefreshListView listView, LinearLayout replyBar,
                                     ReplyView replyView, int sourceType, QuestionDetailActivity activity, LayoutCallback layoutCallback) {
        super(activity);
        this.question = question;
        this.answers = answers;
        this.activity = activity;
        this.replyBar = replyBar;
        this.replyView = replyView;
        this.viewMode = FROM_SERVER;
        this.listView = listView;
        this.sourceType = sourceType;
        updateReplyBarVisibility();
        this.layoutCallback = layoutCallback;
        resetReplyIndex();
    }

    /**
     * Post mode starts on user answers. question stays null until isAnswered or findAnswerFilePath
     * loads it for the post, layoutCallback stays null and the reply bar is left as it is.
     */
    public QuestionDetailListAdapter(Post post, ArrayList<? extends CommentSource> answers,
                                     PullToRefreshListView listView, LinearLayout replyBar,
                                     ReplyView replyView, int sourceType, QuestionDetailActivity activity) {
        super(activity);
        this.post = post;
        this.answers = answers;
        this.replyBar = replyBar;
        this.replyView = replyView;
        this.listView = listView;
        this.activity = activity;
        this.viewMode = FROM_USER;
        this.sourceType = sourceType;
        resetReplyIndex();
    }

    private void resetReplyIndex() {
        replyIndex = -1;
    }

    /**
     * In post mode with FROM_USER: 2 if answered (question and tab) else 1, plus one row per
     * answer or a single empty row, plus a tutor entry row when there are answers; e.g. answered
     * with 3 answers gives 2+3+1 = 6, unanswered with none gives 1+1 = 2. Otherwise 2 (question
     * and one answer or status row), or 3 when answered with a post and not hidden (question, tab,
     * server answer). A question without post adds the submit row. isAnswered may load the
     * question as a side effect.
     */
    @Override
    public int getCount() {
        int size = 2;
        if (post != null && viewMode == FROM_USER) {
            size = isAnswered() ? 2 : 1;
            size = answers == null || answers.size() == 0 ? size + 1 : size + answers.size();
            if (answers != null && answers.size() > 0) {
                size = size + 1;
            }
        } else if (isAnswered() && post != null && !answerHidden) {
            size = 3;
        }
        if (submitTarget > 0 && post == null) {
            size = size + 1;
        }

        return size;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Row 0 is always the question. Row 1 is the tab only when answered with a post and not
     * hidden; otherwise server mode shows status (pending upload or hidden), the server answer
     * (answered) or failure, and user mode shows failure without post, empty without answers, else
     * the first answer. Later rows give the submit row for a question without post, the server
     * answer in server mode, and in user mode the answers with the tutor entry last. E.g. an
     * unanswered post with 3 answers: rows 1 to 3 answers, row 4 tutor entry.
     */
    @Override
    public int getItemViewType(int position) {
        int type;
        if (position == 0) {
            type = ViewTypes.TYPE_QUESTION;
        } else if (position == 1) {
            if (!isAnswered() || post == null || answerHidden) {
                if (viewMode == FROM_SERVER) {
                    if (isUploadPending() || answerHidden) {
                        type = ViewTypes.TYPE_STATUS;
                    } else {
                        if (isAnswered()) {
                            type = ViewTypes.TYPE_SERVER_ANSWER;
                        } else {
                            type = ViewTypes.TYPE_FAIL;
                        }
                    }
                } else {
                    if (post == null) {
                        type = ViewTypes.TYPE_FAIL;
                    } else {
                        if (answers == null || answers.size() == 0) {
                            type = ViewTypes.TYPE_EMPTY;
                        } else {
                            if (PostUtils.isPostSpecial(post)) {
                                type = ViewTypes.TYPE_DISCUSSION;
                            } else {
                                type = ViewTypes.TYPE_USER_ANSWER;
                            }
                        }
                    }
                }
            } else {
                type = ViewTypes.TYPE_TAB;
            }
        } else {
            if (submitTarget > 0 && post == null) {
                type = ViewTypes.TYPE_SUBMIT;
            } else if (viewMode == FROM_SERVER) {
                type = ViewTypes.TYPE_SERVER_ANSWER;
            } else {
                if (post == null) {
                    type = ViewTypes.TYPE_FAIL;
                } else {
                    if (answers == null || answers.size() == 0) {
                        type = ViewTypes.TYPE_EMPTY;
                    } else {
                        if (position == getCount() - 1) {
                            type = ViewTypes.TYPE_TUTOR_ENTRY;
                        } else {
                            if (PostUtils.isPostSpecial(post)) {
                                type = ViewTypes.TYPE_DISCUSSION;
                            } else {
                                type = ViewTypes.TYPE_USER_ANSWER;
                            }
                        }
                    }
                }
            }
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        return ViewTypes.getViewTypeCount();
    }

    /**
     * Builds the view for this position's type; the failure, status and server answer builders
     * also guard against a recycled view whose tag is of another type.
     */
    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        View view = null;
        switch (getItemViewType(position)) {
            case ViewTypes.TYPE_QUESTION:
                view = getQuestionView(convertView);
                break;
            case ViewTypes.TYPE_TAB:
                view = getTabView(convertView);
                break;
            case ViewTypes.TYPE_STATUS:
                view = getStatusView(convertView);
                break;
            case ViewTypes.TYPE_FAIL:
                view = getFailView(convertView);
                break;
            case ViewTypes.TYPE_SUBMIT:
                view = getSubmitView(convertView);
                break;
            case ViewTypes.TYPE_EMPTY:
                view = getEmptyAnswerView(convertView);
                break;
            case ViewTypes.TYPE_DISCUSSION:
                view = getDiscussionView(position, convertView);
                break;
            case ViewTypes.TYPE_USER_ANSWER:
                view = getUserAnswerView(position, convertView);
                break;
            case ViewTypes.TYPE_SERVER_ANSWER:
                view = getServerAnswerView(convertView, parent);
                break;
            case ViewTypes.TYPE_TUTOR_ENTRY:
                view = getTutorEntryView(convertView);
                break;
            default:
                view = getFailView(convertView);
                break;
        }

        return view;
    }

    /**
     * Makes the next isAnswered call read the question status again and brings back the tab layout
     * if a status row had hidden it.
     */
    public void resetCachedStatus() {
        cachedStatus = -1;
        answerHidden = false;
    }

    /**
     * Clears the cache before the base refresh so getCount and getItemViewType, called during the
     * relayout, see the current status.
     */
    @Override
    public void notifyDataSetChanged() {
        resetCachedStatus();
        super.notifyDataSetChanged();
    }

    public void setDownloadProgress(float progress) {
        downloadProgress = progress;
    }

    @Override
    public boolean isItemEnabled(int position) {
        return false;
    }

    @Override
    public void setReplyIndex(int replyIndex) {
        this.replyIndex = replyIndex;
    }

    public void setNetworkState(int networkState) {
        this.networkState = networkState;
    }

    /**
     * Handled in three steps in order: a feedback result (code 1) sets feedback type 2 and
     * recolors the page from FEEDBACK_INFO, or from type 2 when that extra is missing; every
     * result is then forwarded to the submit helper; finally code 64 rebuilds the rows and
     * REQUEST_ADD_POST swaps in the returned post. Feedback results that arrive before any server
     * answer row is built are ignored because jsInterface is still null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 && jsInterface != null) {
                question.setFeedbackType(2);
                if (data != null) {
                    String info = data.getStringExtra("FEEDBACK_INFO");
                    jsInterface.giveFeedbackColor(info);
                }
            }
        }

        if (submitPresenter != null) {
            submitPresenter.onActivityResult(requestCode, resultCode, data);
        }

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 64) {
                notifyDataSetChanged();
            } else if (requestCode == REQUEST_ADD_POST) {
                Post newPost = (Post) data.getParcelableExtra("POST");
                if (newPost != null) {
                    post = newPost;
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * get single question page view
     */
    private View getQuestionView(View convertView) {
        // Inflates once and rebinds on every call, since a recycled row may hold another state.
        // The post info block is hidden for a question without post.
        View view = null;
        QuestionViewHolder holder;
        if (convertView == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_question_detail_question, null);
            view.setDrawingCacheEnabled(true);
            holder = new QuestionViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (QuestionViewHolder) view.getTag();
        }

        QuestionBinder.bind(holder, question, post, activity, this);
        QuestionBinder.bindMeta(holder, question, post, activity);
        setupImageButton(holder.thumbnailButton);
        bindAddInformation(holder.addInformationButton);

        if (post == null) {
            holder.postInfoLayout.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Shows the add-information button only for a special post whose information has neither
     * marker pair, with no rewards, not solved, while a network is available and the post target
     * is not 3. The click opens AddPostInformationActivity, and its result replaces the post
     * through onActivityResult.
     */
    private void bindAddInformation(View view) {
        if (post != null && post.getQuestionInformation() != null) {
            // the two byte pairs are separator markers inside the question information
            if (PostUtils.isPostSpecial(post) && !post.getQuestionInformation().contains(new String(new byte[]{30, 30}))
                    && !post.getQuestionInformation().contains(new String(new byte[]{31, 31})) && post.getRewards() <= 0
                    && (post.getStatus() == null || post.getStatus().getSolveStatus() != 1)) {
                if (NetworkUtils.getNetworkType(LorvifenApplication.getInstance()) != 0) {
                    view.setVisibility(View.VISIBLE);
                    if (post.getPostTarget() == 3) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    view.setVisibility(View.GONE);
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.startActivityForResult(new Intent(activity, AddPostInformationActivity.class)
                                .putExtra("POST", post), REQUEST_ADD_POST);
                    }
                });
            } else {
                view.setVisibility(View.GONE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * get user's answer page view.
     */
    private View getUserAnswerView(final int position, View convertView) {
        // Maps the row to an answer by skipping the question row and, when answered, the tab row:
        // position 3 gives index 1 when answered and 2 when not. isAnswered is cached, so this
        // matches getCount.
        View view = null;
        final int index = position - (isAnswered() ? 2 : 1);

        UserAnswerHolder holder;
        if (convertView == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_question_discus_board_with_picture, null);
            holder = new UserAnswerHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (UserAnswerHolder) view.getTag();
        }


        final User user = answers.get(index).getUser();
        holder.userNameText.setText(user.getUserName());

        final User replyToUser = answers.get(index).getReplyToUser();
        // The reply-to label and name are shown only for a non-empty name, and hidden otherwise
        // because the row may be recycled from one that showed them.
        if (replyToUser != null && replyToUser.getUserName() != null && !replyToUser.getUserName().equals("")) {
            holder.replyToLabel.setVisibility(View.VISIBLE);
            holder.replyToUserText.setVisibility(View.VISIBLE);
            holder.replyToUserText.setText(replyToUser.getUserName());
        } else {
            holder.replyToLabel.setVisibility(View.GONE);
            holder.replyToUserText.setVisibility(View.GONE);
        }
        holder.contentText.setText(answers.get(index).getContent());

        UserAnswerBinder.bind(answers.get(index), holder.mediaContainer, index, activity);

        // Acts only while the post is not solved. After accepting, the per-user FIRST_ACCEPT
        // preference moves from its default "init" to "is_first" once; later accepts leave it as
        // it is.
        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (post != null && post.getPostStatus().getSolveStatus() != 1) {
                    acceptAnswer(index);

                    String userId = PreferenceStore.getInstance().getFirstString("USER_ID", "");
                    if (PreferenceStore.getInstance().getFirstString(userId + "FIRST_ACCEPT", "init").equals("init")) {
                        PreferenceStore.getInstance().putFirstString(userId + "FIRST_ACCEPT", "is_first").commit();
                    }
                }
            }
        });

        // replyIndex must be set before showReplyInput, which reads the answer through it.
        holder.replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyIndex = index;
                showReplyInput();
            }
        });

        // All three tag images are shown or hidden together; loadTagImages fills them when the
        // user has a tag.
        User userTemp = answers.get(index).getUser();
        if (userTemp.getUserTag() == null) {
            holder.tagImage1.setVisibility(View.GONE);
            holder.tagImage2.setVisibility(View.GONE);
            holder.tagImage3.setVisibility(View.GONE);
        } else {
            holder.tagImage1.setVisibility(View.VISIBLE);
            holder.tagImage2.setVisibility(View.VISIBLE);
            holder.tagImage3.setVisibility(View.VISIBLE);
            ImageUtils.loadTagImages(userTemp.getUserTag(), holder.tagImage1, holder.tagImage2, holder.tagImage3, index);
        }
        setSolvedVisibility(holder.solvedImage, index);
        ProfileClickListener profileClickListener = new ProfileClickListener(user, activity);
        ProfileClickListener replyToClickListener = new ProfileClickListener(replyToUser, activity);
        holder.userNameText.setOnClickListener(profileClickListener);
        holder.avatarImage.setOnClickListener(profileClickListener);
        holder.replyToUserText.setOnClickListener(replyToClickListener);

        // The report button opens a report dialog for this answer and is hidden on the signed-in
        // user's own answers, compared by user id.
        bindPostClick(holder.reportButton, answers.get(index).getSolveFlagOrId());

        if (answers.get(index).getUser().getUserId() == UserInfo.getInstance().getUserId()) {
            holder.reportButton.setVisibility(View.GONE);
        } else {
            holder.reportButton.setVisibility(View.VISIBLE);
        }

        AvatarLoader.load(holder.avatarImage, user.getIconUrl(), user.getCertify());

        return view;
    }

    /**
     * Uses the same row-to-index mapping as getUserAnswerView and leaves the binding of content to
     * DiscussionBinder.
     */
    private View getDiscussionView(final int position, View convertView) {
        View view = null;
        final int index = position - (isAnswered() ? 2 : 1);

        UserAnswerHolder holder;
        if (convertView == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_discussion_by_user, null);
            holder = new UserAnswerHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (UserAnswerHolder) view.getTag();
        }
        DiscussionBinder.bind(post, answers.get(index), holder, index, activity);
        holder.replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return view;
    }

    /**
     * get date of the answer page view.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private View getServerAnswerView(View convertView, final ViewGroup parent) {
        // WebView setup runs only when the row is inflated: script, the two bridges, the user
        // agent, DOM storage, cache-first loading and file access. Later calls keep the loaded
        // page and only rebind the tutor entry and the touch listener. Each inflation builds a new
        // JsInterface and stores it in the adapter.
        View view = null;
        AnswerSuccessHolder holder;
        if (convertView == null) {

            view = LayoutInflater.from(activity).inflate(R.layout.item_answer_from_server_success, null);
            holder = new AnswerSuccessHolder();
            holder.answerWebView = (HorizontalScrollWebView) view.findViewById(R.id.wvAnswerQuestionDetail);


            try {
                holder.answerWebView.getSettings().setJavaScriptEnabled(true);
            } catch (Throwable e) {
                Logger.error(TAG, "enabling interface", e);
            }
            holder.answerWebView.getSettings().setDefaultTextEncodingName("utf-8");
            // The adapter's jsInterface is replaced here, and onActivityResult and onPageFinished
            // use whichever was built last.
            jsInterface = new JsInterface(holder.answerWebView);
            holder.answerWebView.addJavascriptInterface(jsInterface, JS_NAME_SEARCH_STAT);
            holder.answerWebView.addJavascriptInterface(new JsBridge(activity, holder.answerWebView), JS_NAME_HOMEWORK);
            holder.answerWebView.getSettings().setUserAgentString(UserAgentManager.getUserAgent() + "," + getClass().getSimpleName());
            holder.answerWebView.getSettings().setDomStorageEnabled(true);
            holder.answerWebView.getSettings().setAppCacheEnabled(true);
            holder.answerWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            holder.answerWebView.getSettings().setAllowFileAccess(true);

            // Remote debugging of web contents is turned on only for debuggable builds on KitKat
            // or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            File cacheDir = LorvifenApplication.getInstance().getCacheDir();
            if (cacheDir != null) {
                String cachePath = cacheDir.getAbsolutePath();
                holder.answerWebView.getSettings().setAppCachePath(cachePath);
                // App cache under the app's cache directory, capped at 8 * 1024 * 1024 = 8,388,608
                // bytes; skipped when there is no cache directory.
                long MAX_CACHE_SIZE = 8 * 1024 * 1024;
                holder.answerWebView.getSettings().setAppCacheMaxSize(MAX_CACHE_SIZE);
            }


            holder.answerWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);

            // consume long clicks so the web view shows no selection popup
            holder.answerWebView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            // Kept in a field so TeacherCallback can reach it; it shares the same jsInterface,
            // registered as "recommend", and logs an event when each of its pages finishes.
            holder.recommendWebView = (WebView) view.findViewById(R.id.wvRecommend);
            recommendWebView = holder.recommendWebView;
            final WebView recommendView = holder.recommendWebView;
            try {
                holder.recommendWebView.getSettings().setJavaScriptEnabled(true);
            } catch (Throwable e) {
                Logger.error(TAG, "enabling javascript, error: " + e);
            }
            holder.recommendWebView.addJavascriptInterface(new JsBridge(activity, holder.recommendWebView), "homework");
            holder.recommendWebView.getSettings().setUserAgentString(UserAgentManager.getUserAgent() + "," + getClass().getSimpleName());
            holder.recommendWebView.getSettings().setDefaultTextEncodingName("utf-8");
            holder.recommendWebView.addJavascriptInterface(jsInterface, "recommend");
            holder.recommendWebView.getSettings().setDomStorageEnabled(true);
            holder.recommendWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    AnalyticsFacade.trackEvent("ps_recommend_receive", activity);
                }
            });
            holder.recommendWebView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            // Forwards every global layout of the answer view to layoutCallback, which is null for
            // the post constructor.
            holder.answerWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (layoutCallback != null) {
                        layoutCallback.onAnswerViewLayout();
                    }
                }
            });
            // When the answer page finishes, the stored feedback info for this search id is
            // reloaded and pushed into the page both as help state and as feedback state. Then, in
            // search source with the "show_whiteboard" preference on, the recommend page is
            // fetched.
            holder.answerWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {

                    if (jsInterface != null && question != null) {
                        Question stored = DatabaseFactory.getInstance().getQuestion(question.getSearchResultQuestionId());
                        String info = stored != null ? stored.getFeedbackInfo() : null;
                        jsInterface.giveFeedbackColor(info);
                        updateFeedbackState(view, info);
                    }

                    if (sourceType == SOURCE_TYPE_SEARCH
                            && PreferenceStore.getInstance().getFirstBoolean("show_whiteboard", false)) {
                        loadRecommendAnswer(recommendView);
                    }
                }
            });

            holder.answerWebView.setParent(parent);


            holder.answerWebView.setScroller(new Scroller(activity));

            // Without a local file the view is hidden and the answer fetched from the server, and
            // loadServerAnswer shows it. With a file, load mode 0 loads it by file URL; any other
            // mode reads the text, loads it as data and then checks its hash.
            String filePath = findAnswerFilePath();
            if (TextUtils.isEmpty(filePath)) {
                hideAndLoadAnswer(holder.answerWebView);
            } else {
                if (question.getLoadMode() == 0) {

                    String loadPath = "file:///" + filePath;
                    holder.answerWebView.loadUrl(loadPath);
                } else {
                    try {
                        String data = FileUtils.readFile(new File(filePath));
                        if (!TextUtils.isEmpty(data)) {
                            long start = System.currentTimeMillis();
                            holder.answerWebView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
                            // 0: valid, 1: hash mismatch, 2: empty content
                            int invalid = 0;
                            // The hash is checked only when the question has one. A match logs the
                            // load time in milliseconds, e.g. decrypt_answer_35; a mismatch logs
                            // invalid_answer_1.
                            if (!TextUtils.isEmpty(question.getAnswerHash())) {
                                if (!TextUtils.isEmpty(data)) {
                                    String hash = FileNameUtils.computeHash(data);
                                    invalid = TextUtils.equals(hash, question.getAnswerHash()) ? 0 : 1;
                                } else {
                                    invalid = 2;
                                }
                            }

                            if (invalid == 0) {
                                AnalyticsFacade.trackEvent("decrypt_answer_" + String.valueOf(System.currentTimeMillis() - start), null);
                            } else {
                                AnalyticsFacade.trackEvent("invalid_answer_" + invalid, null);
                            }
                        }
                    } catch (Throwable th) {
                        ServiceStarter.report(th);
                        Logger.error(TAG, "load answer file not found.");
                    }
                }

            }
            // The entry is made visible and hidden again when the whiteboard switch is off; the
            // binding below then sets it once more on every call.
            holder.enterTutorLayout = (LinearLayout) view.findViewById(R.id.ll11TutorEnterSuccess);
            showView(holder.enterTutorLayout);
            if (!CfgUtil.getInstance().isWboardSwitchOpen()) {

                holder.enterTutorLayout.setVisibility(View.INVISIBLE);
            }

            view.setTag(holder);
        } else {
            view = convertView;
            try {
                // A tag of another type means the recycled view belonged to a different row; it is
                // returned as it is and a refresh is scheduled to rebuild it.
                holder = (AnswerSuccessHolder) view.getTag();
            } catch (ClassCastException ex) {
                Logger.error(TAG, "View type mismatch, expecting ServerAnswerSuccessViewHolder, got a " + view);
                scheduleRefresh();
                return view;
            }
        }

        // Both branches hide the entry, so it ends GONE on every bind, or INVISIBLE for a spam
        // post or question.
        if (post == null) {
            holder.enterTutorLayout.setVisibility(View.GONE);
        } else {
            holder.enterTutorLayout.setVisibility(View.GONE);
        }
        if (isPostSpam()){
            holder.enterTutorLayout.setVisibility(View.INVISIBLE);
        }


        holder.answerWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // keep the parent list from intercepting while the answer is touched
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    parent.requestDisallowInterceptTouchEvent(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }

                // Returning false lets the WebView still handle the event.
                return false;
            }
        });
        return view;
    }

    /**
     * Tab row: the user tab's text changes for a spam post or question, and the selected tab
     * follows viewMode.
     */
    private View getTabView(View convertView) {
        View view = null;
        TabHolder holder;
        if (convertView == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_question_detail_tab, null);
            holder = new TabHolder();
            holder.serverTab = (TextView) view.findViewById(R.id.tvItemQuestionDetailTabAnswerFromServer);
            holder.userTab = (TextView) view
                    .findViewById(R.id.tvItemQuestionDetailTabAnswerFromUser);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (TabHolder) view.getTag();
        }

        if (post != null) {
            if (post.isSpam()) {
                holder.userTab.setText("开小差");
            }
        } else {
            if (question != null && question.isSpam()) {
                holder.userTab.setText("开小差");
            }
        }
        updateTabSelection(holder);

        // Server tab hides the reply view for a post, updates the reply bar, turns off
        // pull-to-refresh and rebuilds the rows; the user tab goes through switchToUserAnswers.
        holder.serverTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewMode = FROM_SERVER;
                if (post != null) {
                    replyView.setVisibility(View.GONE);
                }
                updateReplyBarVisibility();

                if (listView != null) {
                    listView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
                notifyDataSetChanged();

            }
        });
        holder.userTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToUserAnswers();
            }
        });
        return view;
    }

    /** Who the submit row posts the question to: 0 while it is not shown, 1 classmates, 2 a teacher. */
    private int submitTarget = 0;

    /** Shows the submit row under the answer, posting to a teacher when true, else to classmates. */
    public void showSubmit(boolean teacher) {
        // The value is handed to the submit helper as its mode when the row is bound, and the
        // refresh adds the row through getCount.
        submitTarget = teacher ? 2 : 1;
        notifyDataSetChanged();
    }

    /**
     * The helper is built once per inflated row and kept in the adapter; it starts hidden in
     * FROM_USER mode, and each bind sets its mode to submitTarget and shows it.
     */
    private View getSubmitView(View convertView) {

        View view;
        SubmitHolder holder;
        if (convertView == null) {
            holder = new SubmitHolder();
            view = LayoutInflater.from(activity).inflate(R.layout.activity_submit, null);
            holder.submitLayout = (LinearLayout) view.findViewById(R.id.linearLayoutSubmit);

            holder.submitImage = (ImageView) view.findViewById(R.id.ivSearchFailureSubmit);

            submitPresenter = new SubmitHelper(question, holder.submitLayout, activity);
            submitPresenter.setMode(FROM_USER);
            submitPresenter.setVisibility(View.GONE);
            holder.submitImage.setVisibility(View.VISIBLE);

            submitPresenter.setListener(new SubmitHelper.SubmitListener() {
                @Override
                public void onSubmitStart() {

                }

                @Override
                public void onPostUpdated(Post post) {

                }

                // Storing the post makes getCount drop the submit row, since that row needs post
                // to be null; the list then switches to user answers.
                @Override
                public void onPostSubmitted(Post newPost) {
                    post = newPost;
                    if (activity != null) {
                        activity.onPostSubmitted(newPost);
                    }
                    switchToUserAnswers();
                }
            });
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (SubmitHolder) view.getTag();
        }
        submitPresenter.setMode(submitTarget);
        submitPresenter.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Empty-answers row: the tutor entry is visible on inflation, hidden when the whiteboard
     * switch is off, and gets the whiteboard click handler.
     */
    private View getEmptyAnswerView(View convertView) {
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_answer_from_user_empty, null);
            AnswerEmptyHolder answerEmptyViewHolder = new AnswerEmptyHolder();
            answerEmptyViewHolder.acceptToast = (TextView) view.findViewById(R.id.tvItemAnswerFromUserEmptyAcceptToast);
            answerEmptyViewHolder.emptyText = (TextView) view.findViewById(R.id.tvItemAnswerFromUserEmpty);
            answerEmptyViewHolder.emptyImage = (ImageView) view.findViewById(R.id.ivItemAnswerFromUserEmpty);
            answerEmptyViewHolder.tutorEntry = (LinearLayout) view.findViewById(R.id.ll11TutorEnterEmpty);
            if (!CfgUtil.getInstance().isWboardSwitchOpen()) {
                answerEmptyViewHolder.tutorEntry.setVisibility(View.INVISIBLE);
            }
            showView(answerEmptyViewHolder.tutorEntry);
            bindWhiteboardEntry(answerEmptyViewHolder.tutorEntry);
            view.setTag(answerEmptyViewHolder);
        } else {
            view = convertView;
        }
        AnswerEmptyHolder holder = (AnswerEmptyHolder) view.getTag();

        if (post == null || post.isSpam()) {
            holder.acceptToast.setVisibility(View.INVISIBLE);
        } else {
            // Colors indices 7 to 11 of the 12-character text yellow (end 12 is exclusive); the
            // toast itself is kept INVISIBLE in both branches.
            SpannableString spannableString = new SpannableString("采纳满意答案，奖励1学币");
            spannableString.setSpan(new ForegroundColorSpan(Color.YELLOW), 7, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.acceptToast.setText(spannableString);
            holder.acceptToast.setVisibility(View.INVISIBLE);
            // Post target 3 replaces the empty text.
            if (post.getPostTarget() == 3) {
                holder.emptyText.setText("正在等待老师批改");
            }
        }


        // Spam hides the tutor entry and changes the text; otherwise the whiteboard switch decides
        // the entry's visibility.
        if (isPostSpam()) {
            holder.tutorEntry.setVisibility(View.INVISIBLE);
            holder.emptyText.setText("同学帮题主顶一下吧");
        } else {
            if (!CfgUtil.getInstance().isWboardSwitchOpen()) {
                holder.tutorEntry.setVisibility(View.INVISIBLE);
            } else {
                holder.tutorEntry.setVisibility(View.VISIBLE);
            }
            holder.emptyText.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Status row. With networkState 0 or a non-negative status the question status decides: -3
     * shows download progress, -2 the search animation and upload progress, -1 a failure image
     * with retry, 0 status text and answerHidden. Otherwise networkState 1 offers a re-upload and
     * -1 a shortcut to settings.
     */
    private View getStatusView(View convertView) {
        View view;
        StatusHolder holder;
        if (convertView == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_question_detail_status, null);
            holder = new StatusHolder();
            holder.uploadProgressBar = (ProgressBar) view.findViewById(R.id.pbItemQuestionDetailStatusUploading);
            holder.statusText = (TextView) view.findViewById(R.id.tvItemQuestionDetailStatusStatus);
            holder.statusImage = (SkinImageView) view.findViewById(R.id.ivItemQuestionDetailStatusSearching);
            holder.downloadProgressBar = (ProgressBar) view.findViewById(R.id.pbAnswerDownloading);
            holder.retryButton = (Button) view.findViewById(R.id.btnSmallRetry);
            view.setTag(holder);
        } else {
            view = convertView;
            try {
                holder = (StatusHolder) view.getTag();
            } catch (Throwable th) {
                Logger.error(TAG, "View type mismatch, expecting StatusViewHolder, got a " + view);
                scheduleRefresh();
                return view;
            }
        }

        int status = question.getStatusInfo().questionStatus;

        // Reset on every bind, since a recycled row may have left them visible.
        holder.downloadProgressBar.setVisibility(View.GONE);
        holder.retryButton.setVisibility(View.GONE);
        if (networkState == 0 || status >= 0) {
            if (status == -3) {
                holder.statusImage.setVisibility(View.INVISIBLE);
                holder.uploadProgressBar.setVisibility(View.GONE);
                holder.downloadProgressBar.setVisibility(View.VISIBLE);
                holder.statusText.setText(question.getStatusText());
                // The fraction becomes a percentage for a bar with the default maximum of 100,
                // e.g. 0.37 gives 37.
                holder.downloadProgressBar.setProgress((int) (100f * downloadProgress));
            } else if (status == -2) {
                holder.statusImage.setBackgroundResource(R.drawable.skin_normal_anim_search_answer);
                holder.statusImage.setVisibility(View.VISIBLE);
                holder.statusText.setText(question.getStatusText());
                searchAnimation = (AnimationDrawable) holder.statusImage.getBackground();
                holder.uploadProgressBar.setVisibility(View.VISIBLE);

                // A running upload task gets this bar so it can keep updating it, seeded with
                // getResultCode; without a task the status is checked against the database.
                QuestionUploadTask task = QuestionCache.get(question.getId());
                if (task != null) {
                    if (searchAnimation != null) {
                        searchAnimation.start();
                    }
                    holder.uploadProgressBar.setProgress(task.getResultCode());
                    task.setProgressBar(holder.uploadProgressBar);
                } else {
                    Logger.warn(TAG, "Status is -2 but task is null");
                    refreshQuestionStatus(holder);
                }
            } else if (status == -1) {
                holder.statusText.setText(" ");
                holder.statusImage.setBackgroundResource(R.drawable.upload_failure);
                holder.statusImage.setVisibility(View.VISIBLE);
                holder.uploadProgressBar.setVisibility(View.GONE);
                holder.retryButton.setVisibility(View.VISIBLE);
                // The click rechecks that the status is still -1, so a tap on a stale row does
                // nothing once the status has moved on. It sets -2, saves it, starts and caches a
                // new upload task and refreshes, so the next bind finds the task in the -2 branch.
                holder.retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (question != null && question.getStatusInfo().questionStatus == -1) {
                            question.setQuestionStatus(-2);
                            DatabaseFactory database = DatabaseFactory.getDatabase(activity, activity.getResources().getString(R.string.db_name),
                                    UserInfo.getInstance().userID);
                            database.saveQuestion(question, 2);
                            database.save();
                            RequestTracer.trace(RequestTracer.EXPLAIN.SUBMIT, null, "upload_failure");
                            QuestionUploadTask task = new QuestionUploadTask(question);
                            task.startUpload();
                            QuestionCache.put(question, task);
                            notifyDataSetChanged();
                        }
                    }
                });
            } else if (status == 0) {
                // Set during binding, so it only changes rows computed after this point, until the
                // next notifyDataSetChanged clears it.
                answerHidden = true;
                holder.statusImage.setVisibility(View.INVISIBLE);
                holder.uploadProgressBar.setVisibility(View.GONE);
                holder.statusText.setText(question.getStatusText());
            }
        } else if (networkState == 1) {
            holder.statusImage.setBackgroundResource(R.drawable.skin_normal_network_ok);
            holder.statusImage.setVisibility(View.VISIBLE);
            holder.uploadProgressBar.setVisibility(View.GONE);
            holder.statusText.setText("网络恢复");
            holder.retryButton.setVisibility(View.VISIBLE);
            holder.retryButton.setText("重新上传");
            // Re-uploads without a status check; networkState goes back to 0 so the next bind
            // shows the question status.
            holder.retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    question.setQuestionStatus(-2);
                    DatabaseFactory database = DatabaseFactory.getDatabase(activity, activity.getResources().getString(R.string.db_name),
                            UserInfo.getInstance().userID);
                    database.saveQuestion(question, 2);
                    database.save();
                    RequestTracer.trace(RequestTracer.EXPLAIN.SUBMIT, null, "network_ok_retry");
                    QuestionUploadTask task = new QuestionUploadTask(question);
                    task.startUpload();
                    QuestionCache.put(question, task);
                    setNetworkState(0);
                    notifyDataSetChanged();
                }
            });
        } else if (networkState == -1) {
            holder.statusImage.setBackgroundResource(R.drawable.skin_normal_network_disconnected);
            holder.statusImage.setVisibility(View.VISIBLE);
            holder.uploadProgressBar.setVisibility(View.GONE);
            holder.statusText.setText("网络异常");
            holder.retryButton.setVisibility(View.VISIBLE);
            holder.retryButton.setText("去设置");
            holder.retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent wifiSettingsIntent = null;
                    // API level above 10 opens the general settings screen; older levels name the
                    // wireless settings activity directly.
                    if (Build.VERSION.SDK_INT > 10) {
                        wifiSettingsIntent = new Intent(Settings.ACTION_SETTINGS);
                    } else {
                        wifiSettingsIntent = new Intent();
                        ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                        wifiSettingsIntent.setComponent(comp);
                        wifiSettingsIntent.setAction(android.content.Intent.ACTION_VIEW);
                    }
                    activity.startActivity(wifiSettingsIntent);
                }
            });
        }

        return view;
    }

    /**
     * Caps the thumbnail at 40% of the screen height, e.g. 1920 gives 768, and at the screen width
     * minus both paddings, e.g. 1080 - 32 - 32 = 1016, and passes the same limits to the loader.
     */
    @SuppressLint("NewApi")
    private void setupImageButton(ImageButton b) {
        int maxHeight = (int) (LejentUtils.getScreenHeight() * 0.4);
        b.setMaxHeight(maxHeight);
        int maxWidth = DisplayUtils.getScreenWidth(activity)
                - activity.getResources().getDimensionPixelSize(R.dimen.question_detail_left_padding)
                - activity.getResources().getDimensionPixelSize(R.dimen.question_detail_right_padding);
        b.setMaxWidth(maxWidth);
        ImageLoader2.displayThumb(b, maxWidth, maxHeight, R.drawable.question_thumb_background, question, post, true);
    }

    /**
     * INVISIBLE keeps the marker's space, so solved and unsolved rows keep the same layout.
     */
    private void setSolvedVisibility(ImageView ivPartner, int position) {
        if (answers.get(position).getSolveFlag() == 1) {
            ivPartner.setVisibility(View.VISIBLE);
        } else {
            ivPartner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the stored question by id. A stored -1 shows its status text; a stored status that
     * differs from memory is adopted and the rows rebuilt. Rebuilding only on a change matters
     * because getStatusView calls this while binding, and an unconditional refresh would rebind
     * again and again.
     */
    private void refreshQuestionStatus(StatusHolder holder) {

        if (question != null) {

            int questionStatus = question.getStatusInfo().questionStatus;

            String DB_NAME = activity.getResources().getString(R.string.db_name);
            DatabaseFactory database = DatabaseFactory.getDatabase(activity, DB_NAME, UserInfo.getInstance().userID);
            Question newQuestion = database.getQuestion(question.getId());
            if (newQuestion != null && newQuestion.getStatusInfo().questionStatus == -1) {
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(newQuestion.getStatusInfo().statusText);
            }

            if (newQuestion != null && newQuestion.getStatusInfo().questionStatus != questionStatus) {

                question.setQuestionStatus(newQuestion.getStatusInfo().questionStatus);

                // searching without a running upload task counts as failed
                if (question.getStatusInfo().questionStatus == -2
                        && QuestionCache.get(question.getId()) == null) {
                    question.setQuestionStatus(-1);

                }
                notifyDataSetChanged();
            }
        }
    }

    private void updateTabSelection(TabHolder holder) {
        if (viewMode == FROM_SERVER) {
            holder.userTab.setSelected(false);
            holder.serverTab.setSelected(true);
        } else {
            holder.userTab.setSelected(true);
            holder.serverTab.setSelected(false);
        }
    }

    /**
     * retryCount is compared before incrementing and never reset, so at most 11 delayed refreshes
     * (counts 0 through 10) run in the adapter's life, each 200 ms after the mismatch.
     */
    private void scheduleRefresh() {
        if (retryCount++ <= MAX_RETRY_COUNT) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            }, 200);
        }
    }

    /**
     * Failure row: the tutor entry is shown on inflation and hidden by the whiteboard switch or
     * spam; the button and text are hidden and the image shows the question's status icon.
     */
    private View getFailView(View convertView) {
        View view = null;
        AnswerFailHolder holder;
        if (convertView == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_answer_from_server_fail, null);
            holder = new AnswerFailHolder();
            holder.retryButton = (Button) view.findViewById(R.id.btnItemAnswerFromServerFail);
            holder.failText = (TextView) view.findViewById(R.id.tvItemAnswerFromServerFail);
            holder.failImage = (ImageView) view.findViewById(R.id.ivItemAnswerFromServerFail);
            holder.tutorEntry = (LinearLayout) view.findViewById(R.id.ll11TutorEnter);
            showView(holder.tutorEntry);
            view.setTag(holder);
        } else {
            view = convertView;
            try {
                holder = (AnswerFailHolder) view.getTag();
            } catch (ClassCastException ex) {
                Logger.error(TAG, "View type mismatch, expecting ServerAnswerFailViewHolder, got a " + view);
                scheduleRefresh();
                return view;
            }
        }

        if (!CfgUtil.getInstance().isWboardSwitchOpen()) {
            holder.tutorEntry.setVisibility(View.INVISIBLE);
        }

        resetFailureViews(holder.retryButton, holder.failText, holder.failImage);
        if (isPostSpam()) {
            holder.tutorEntry.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    private void resetFailureViews(Button button, TextView textView, ImageView defaultImageView) {

        button.setVisibility(View.INVISIBLE);
        textView.setVisibility(View.INVISIBLE);
        if (question != null) {
            int status = question.getStatusIcon();
            defaultImageView.setImageResource(status);
        }
        defaultImageView.setVisibility(defaultVisibility);
    }

    /**
     * For a post, the reply view is shown unless the post is special, and pull-to-refresh works
     * from the end; the reply bar is hidden in every case.
     */
    private void switchToUserAnswers() {
        viewMode = FROM_USER;
        if (post != null) {
            if (!PostUtils.isPostSpecial(post)) {
                replyView.setVisibility(View.VISIBLE);
            }
            if (listView != null) {
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            }
        }
        replyBar.setVisibility(View.GONE);
        notifyDataSetChanged();
    }

    private void onAnswerAccepted(int index) {
    }

    /**
     * -1 is rejected before answers.get. The answer is accepted, the post's status marked solved
     * and the rows rebuilt.
     */
    private void acceptAnswer(int index) {

        if (index == -1) {
            Logger.error(TAG, "accepting index is -1. How can this happen?");
            return;
        }
        answers.get(index).accept(1);

        if (post != null) {
            post.getPostStatus().markThisQuestionAsSolved();
        }
        onAnswerAccepted(index);
        notifyDataSetChanged();

    }

    /**
     * Only for a question without post: statuses -3, -2, -1, 0 and 2 put a status row at row 1. 1
     * is left out so an answered question shows the server answer; any other value shows the
     * failure row.
     */
    private boolean isUploadPending() {
        if (post == null && question != null) {
            int questionStatus = question.getStatus().questionStatus;
            return questionStatus == -3 || questionStatus == -2
                    || questionStatus == -1 || questionStatus == 0
                    || questionStatus == 2;
        }
        return false;
    }

    /**
     * Views of the status row, kept as its tag.
     */
    static class StatusHolder {
        public ProgressBar downloadProgressBar;
        public ProgressBar uploadProgressBar;
        public TextView statusText;
        public SkinImageView statusImage;
        public Button retryButton;
    }

    static class TabHolder {
        public TextView serverTab;
        public TextView userTab;

        private TabHolder() {
        }
    }

    static class AnswerEmptyHolder {
        ImageView emptyImage;
        TextView acceptToast;
        TextView emptyText;
        public LinearLayout tutorEntry;

    }

    static class AnswerSuccessHolder {
        HorizontalScrollWebView answerWebView;
        WebView recommendWebView;
        public LinearLayout enterTutorLayout;

    }

    /**
     * Tutor entry row at the end of the user answers; hidden by the whiteboard switch on inflation
     * and for spam on every bind.
     */
    private View getTutorEntryView(View convertView) {
        View view = null;
        TutorEntryHolder holder;
        if (convertView == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_whiteboard_tutor_entry, null);
            holder = new TutorEntryHolder();
            holder.tutorEntry = (LinearLayout) view.findViewById(R.id.ll11TutorEnterReply);
            showView(holder.tutorEntry);
            if (!CfgUtil.getInstance().isWboardSwitchOpen()) {

                holder.tutorEntry.setVisibility(View.INVISIBLE);
            }
            bindWhiteboardEntry(holder.tutorEntry);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (TutorEntryHolder) view.getTag();
        }

        if (isPostSpam()) {
            holder.tutorEntry.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    static class TutorEntryHolder {
        LinearLayout tutorEntry;
    }

    public void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * MAX_RETRY_COUNT bounds scheduleRefresh, and MSG_LOAD_ANSWER is the message the handler
     * scrolls for. The two JS names must match between addJavascriptInterface and
     * removeJsInterfaces.
     */
    private static final int MAX_RETRY_COUNT = 10;
    private static final int MSG_LOAD_ANSWER = 1373;
    private static final String JS_NAME_SEARCH_STAT = "searchStat";
    private static final String JS_NAME_HOMEWORK = "homework";


    private int retryCount;

    /**
     * Recommend WebView of the last inflated server answer row; null until one is built.
     */
    private WebView recommendWebView;
    private StringBuilder timeEventBuilder;
    /**
     * Id of the answer question whose viewing time is being measured; set from the page in search
     * source.
     */
    private String currentQuestionId;

    /**
     * Expects a JSON array whose status, as read by ResultCodeParser, is 0 and whose element 1 is
     * a string holding a JSON array; its first element is an object with "answer_html_content".
     * The HTML is saved as <searchId>.html in the cache directory, e.g. 42.html, then the view is
     * shown and loaded. Parse errors or an empty array leave the view hidden.
     */
    private void loadServerAnswer(String response, final WebView webView) {
        int statusCode = ResultCodeParser.getFirstStatus(response);
        if (statusCode == 0) {
            try {
                JSONArray jsonArray = new JSONArray(response);
                String dataString = jsonArray.getString(1);
                JSONArray dataArray = new JSONArray(dataString);
                if (dataArray.length() > 0) {
                    JSONObject jsonObject = new JSONObject(dataArray.getString(0));
                    String htmlStr = jsonObject.getString("answer_html_content");
                    String cacheDir = StorageUtils.getCacheDir(activity.getApplicationContext());
                    if (cacheDir != null) {
                        String filePath = cacheDir + File.separator + getSearchId() + ".html";
                        FileWriteUtils.write(htmlStr, filePath);
                        webView.setVisibility(View.VISIBLE);
                        try {
                            webView.loadDataWithBaseURL(null, htmlStr, "text/html", "UTF-8", null);
                        } catch (Throwable e) {
                            Logger.error(TAG, "load answer file not found.");
                        }

                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "GetAnswerFromServerThread, ERROR: " + e.toString());
            }
        }
    }

    /**
     * Hides the view until loadServerAnswer has content to show.
     */
    public void hideAndLoadAnswer(WebView webView) {

        webView.setVisibility(View.INVISIBLE);
        loadAnswer(webView);
    }

    /**
     * Takes the search id from the question, else the post, as a string, and fetches the result. A
     * request error shows the network toast; a ServerException thrown at once is logged.
     */
    private void loadAnswer(final WebView webView) {
        String searchId = null;
        if (question != null) {
            searchId = String.valueOf(question.getSearchResultQuestionId());
        } else if (post != null) {
            searchId = String.valueOf(post.getSearchResultQuestionId());
        }
        try {
            NetworkManager2.getInstance().getImageSearchResult(searchId, new ResponseCallback<String>() {
                @Override
                public void onError(VolleyError error) {
                    ToastUtil.show(activity.getString(R.string.network_unavailable));
                }

                @Override
                public void onResponse(String result) {
                    loadServerAnswer(result, webView);
                }
            });
        } catch (ServerException e) {
            Logger.error(TAG, "getAnswer, error " + e);
        }
    }

    /**
     * Post first, then question; 0 when neither is set.
     */
    private long getSearchId() {
        long searchId = 0;
        if (post != null) {
            searchId = post.getSearchResultQuestionId();
        } else if (question != null) {
            searchId = question.getSearchResultQuestionId();
        }
        return searchId;
    }

    /**
     * Returns true only for status 1. A non-negative status is cached until resetCachedStatus; a
     * negative one such as -2 fails the cachedStatus > -1 test, so every call reads the question
     * again. A post without question triggers a repository load, and if none is found 2 is cached
     * and the result is false.
     */
    private boolean isAnswered() {
        boolean isAnswered = true;
        if (cachedStatus > -1) {
            isAnswered = cachedStatus == 1;
        } else {
            if (question == null && post != null) {
                question = QuestionRepository.getInstance().loadQuestion(post, activity);
            }
            if (question != null) {
                cachedStatus = question.getStatus().questionStatus;
                isAnswered = cachedStatus == 1;
            } else {
                cachedStatus = 2;
                isAnswered = false;
            }
        }
        return isAnswered;
    }

    /**
     * Looks for <searchId>.html, e.g. 42.html, in the primary location and then the fallback, and
     * returns null when neither file exists. It also loads the question for a post when it is
     * still null.
     */
    private String findAnswerFilePath() {
        long searchId = getSearchId();
        if (question == null) {
            question = QuestionRepository.getInstance().loadQuestion(post, activity);
        }
        String path = StorageUtils.getPrimaryFilePath(searchId + ".html");
        String fallbackPath = StorageUtils.getFallbackFilePath(searchId + ".html");
        if (path == null || !new File(path).exists()) {
            if (fallbackPath != null && new File(fallbackPath).exists()) {
                path = fallbackPath;
            } else {
                path = null;
            }
        }
        Logger.debug(TAG, "answer file path " + path);
        return path;
    }

    /**
     * The hint is the reply prefix plus the answer author's name. Special posts target the
     * author's user id, others the answer's solve-flag-or-id. The soft keyboard is then toggled.
     */
    private void showReplyInput() {
        replyView.requestFocus();
        CommentSource answer = answers.get(replyIndex);
        replyView.setEditTextHint(replyIndex == -1 ? "回复" : "回复" + answer.getUser().getUserName());
        if (PostUtils.isPostSpecial(post)) {
            replyView.setReplyTarget(post.getPostId(), answer.getUser().getUserId(), answer.getUser().isAudioSupported());
        } else {
            replyView.setReplyTarget(post.getPostId(), answer.getSolveFlagOrId(), answer.getUser().isAudioSupported());
        }
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
    }

    /**
     * Start of the current timing window for recordSpendTime; it starts when the adapter is
     * created.
     */
    private long lastTimestamp = System.currentTimeMillis();
    private JsInterface jsInterface;


    /**
     * Works only with a current question id and no post. The time since the last call, taken as
     * absolute in case the clock moved back, closes the window and starts a new one. For SEARCH
     * and SLIDE an event is logged, e.g. search 42, slide "1", question "11" and 5300 ms give
     * answerhtml_page_42_1_11_5300; only SEARCH then moves to the new slide and question. Any
     * other action type restarts the window without logging.
     */
    private void recordSpendTime(String name, String questionID, int actionType) {
        if (!TextUtils.isEmpty(currentQuestionId) && post == null) {
            long timeSpend = Math.abs(System.currentTimeMillis() - lastTimestamp);
            lastTimestamp = System.currentTimeMillis();
            if (actionType == SOURCE_TYPE_SEARCH || actionType == SOURCE_TYPE_SLIDE) {
                timeEventBuilder = new StringBuilder();
                timeEventBuilder.append("answerhtml_page_").append(String.valueOf(question.getSearchResultQuestionId())).append("_");
                timeEventBuilder.append(currentSlideIndex).append("_");
                timeEventBuilder.append(currentQuestionId).append("_");
                timeEventBuilder.append(String.valueOf(timeSpend));
                Logger.debug(TAG, "spend time event " + timeEventBuilder.toString() + " flag " + actionType);
                AnalyticsFacade.trackEvent(timeEventBuilder.toString(), activity);
                if (actionType == SOURCE_TYPE_SEARCH) {
                    currentSlideIndex = name;
                    currentQuestionId = questionID;
                }
            }
            Logger.debug(TAG, "timestamp " + lastTimestamp + " flag " + actionType);
        }
    }

    /**
     * Closes the window for the current slide and question without moving on.
     */
    public void recordCurrentSpend(int actionType) {
        recordSpendTime(currentSlideIndex, currentQuestionId, actionType);
    }

    /**
     * The post's flag wins over the question's; false when neither exists.
     */
    private boolean isPostSpam() {
        boolean isSpam = false;
        if (post != null) {
            isSpam = post.isSpam();
        } else if (question != null) {
            isSpam = question.isSpam();
        }
        return isSpam;
    }


    /**
     * Slide number of the current timing window, as text, starting at the first slide.
     */
    private String currentSlideIndex = "1";
    private int sourceType;

    /**
     * Splits '#'-joined feedback entries and collects each answer_id quoted with a trailing comma:
     * ids 7 and 9 give "7","9",. Entries that fail to parse are skipped; the caller removes the
     * last comma.
     */
    private String buildAnswerIdsJson(String str) {

        StringBuilder sb = new StringBuilder();
        String[] infos = str.split("#");
        for (String info : infos) {
            Logger.debug(TAG, "info " + info);
            try {
                JSONObject jsonObject = new JSONObject(info);
                sb.append("\"").append(jsonObject.getString("answer_id")).append("\",");
            } catch (Exception e) {

            }
        }
        return sb.toString();
    }

    /**
     * Visible only for a question without post in server mode whose status is above 0, and never
     * for slide source.
     */
    private void updateReplyBarVisibility() {
        if (sourceType == SOURCE_TYPE_SLIDE) {
            replyBar.setVisibility(View.INVISIBLE);
        } else if (post == null && viewMode == FROM_SERVER
                && question != null && question.getStatus().questionStatus > 0) {
            replyBar.setVisibility(View.VISIBLE);
        } else {
            replyBar.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Type 4 is used for post target 2 and type 2 otherwise. Needs a post, which user answer rows
     * always have.
     */
    private void bindPostClick(View avatar, long userId) {
        avatar.setOnClickListener(post.getPostTarget() == 2
                ? new ReportPlayerDialog(activity, post.getPostId(), userId, 4)
                : new ReportPlayerDialog(activity, post.getPostId(), userId, 2));
    }

    /**
     * Builds {"image_search_id":"42","question_ids":["7","9"]} and passes it to the page's
     * updateFeedback; the replace turns the trailing comma from buildAnswerIdsJson into "]}".
     * Nothing is sent for empty info or a missing view.
     */
    private void updateFeedbackState(WebView webView, String info) {
        if (webView != null && !TextUtils.isEmpty(info)) {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("\"image_search_id\":").append("\"" + question.getSearchResultQuestionId() + "\",");
            sb.append("\"question_ids\":[");
            sb.append(buildAnswerIdsJson(info));
            sb.replace(sb.length() - 1, sb.length(), "]}");
            Logger.debug(TAG, "params " + sb.toString());
            webView.loadUrl("javascript:AfantiStateFunc.updateFeedback(" + sb.toString() + ")");
        }
    }

    /**
     * Expects {"status":0,"data":"..."} where data is a JSON string with html_content. Each
     * response is written to a new file named by the current time plus _recommend.html and loaded
     * by file URL; parse errors are logged and request errors ignored.
     */
    private void loadRecommendAnswer(final WebView webView) {

        NetworkManager2.getInstance().recommendTeacher(String.valueOf(question.getSearchResultQuestionId()), new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    int statusCode = json.getInt("status");
                    if (statusCode == 0) {
                        JSONObject dataJson = new JSONObject(json.getString("data"));
                        String htmlStr = dataJson.getString("html_content");
                        String cacheDir = StorageUtils.getCacheDir(activity.getApplicationContext());
                        if (cacheDir != null) {
                            String filePath = cacheDir + File.separator + System.currentTimeMillis() + "_recommend.html";
                            FileWriteUtils.write(htmlStr, filePath);

                            String loadPath = "file:///" + filePath;
                            webView.loadUrl(loadPath);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "get recommend error: " + e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }


    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * Called on every global layout of the answer WebView.
     */
    public interface LayoutCallback {

        void onAnswerViewLayout();
    }

    /**
     * Removes the two names added to the answer WebView; removal exists only from Honeycomb on.
     */
    public void removeJsInterfaces(WebView webView) {
        if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.removeJavascriptInterface(JS_NAME_SEARCH_STAT);
            webView.removeJavascriptInterface(JS_NAME_HOMEWORK);
        }
    }


    /**
     * The click builds the whiteboard data: search id or -1; post id with type 2, or -1 with type
     * 3; grade and subject from the post, the grade also saved to UserInfo and the subject saved
     * when assign mode is 1. The source is post_answer with answers, post_unanswered with an empty
     * list, and absent when answers is null, before the bundle goes to openTutorial.
     */
    public void bindWhiteboardEntry(LinearLayout tutorEntryContainer) {

        tutorEntryContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                WhiteBoardExtraData extraData = new WhiteBoardExtraData();
                if (question != null && question.getSearchResultQuestionId() > 0) {
                    extraData.setSearchId(question.getSearchResultQuestionId());
                } else {
                    extraData.setSearchId(-1L);
                }
                if (post != null && post.getPostId() > 0) {
                    extraData.setPostId(post.getPostId());
                    extraData.setPostType(2);
                } else {
                    extraData.setPostId(-1L);
                    extraData.setPostType(3);
                }
                DatabaseFactory.getDatabase(LorvifenApplication.getInstance(), "video_storage", UserInfo.getInstance().userID).save();

                extraData.setFrom("");

                if (post != null && post.grade != null && post.grade.length() > 0) {
                    extraData.setGrade(post.grade);
                    UserInfo.getInstance().setGrade(post.grade, true);
                }

                if (post != null && post.subject != null && post.subject.length() > 0) {
                    extraData.setSubject(post.subject);
                    if (PreferenceStore.getInstance().getFirstInt("whiteborad_assign_mode", 0) == 1) {
                        PreferenceStore.getInstance().putFirstString("assign_tutor_subject", post.subject).commit();
                    }
                }

                Bundle bundle = new Bundle();
                bundle.putParcelable("wbExtraData", extraData);

                if (answers != null && answers.size() > 0) {
                    bundle.putString("source", "post_answer");
                } else if (answers != null && answers.size() == 0) {
                    bundle.putString("source", "post_unanswered");
                }
                activity.openTutorial(bundle);
            }
        });
    }

}
