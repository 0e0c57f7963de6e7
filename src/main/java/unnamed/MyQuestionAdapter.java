/*
 * Builds message rows for the user's own questions. createOrBindView inflates a row once, keeps
 * its views in a ViewHolder stored in the view's tag, binds the QuestionItem fields and attaches a
 * QuestionClickListener. A click uses the post from PostCache when one is present. Otherwise it
 * asks NetworkManager2 for the post, and PostFetchCallback parses the reply and sends
 * MSG_POST_LOADED or MSG_POST_FAILED to that listener's Handler. The handler dismisses the spinner
 * and opens the post, or calls the anonymous-author hook. If the post belongs to the current user,
 * it also saves the post to that user's database. createAcceptToastView builds a separate text row
 * with a highlighted span.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.basicclass.User;
import com.lorvifen.homework.fragment.MessagePagerFragment;
import com.lorvifen.homework.utils.UserInfo;
import com.lorvifen.homework.view.CircleImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * adapter for my question message
 */
public class MyQuestionAdapter extends MessageAdapter {
    /**
     * These message codes link PostFetchCallback to the click listener's Handler.
     */
    private static final int MSG_POST_LOADED = 0x6800;
    private static final int MSG_POST_FAILED = 0x6801;

    public MyQuestionAdapter(ArrayList<PostItem> items, Activity activity) {
        super(items, activity);
    }

    public MyQuestionAdapter(ArrayList<PostItem> items, Activity activity, MessagePagerFragment f) {
        super(items, activity, f);
    }

    /**
     * With no tags the tag image is hidden. Otherwise it is shown and loaded, with the row
     * position passed along to the loader.
     */
    private void bindTags(ViewHolder holder, QuestionItem item, int pos) {
        if (item != null) {
            User.Tag[] tag = item.getTags();
            if (tag == null) {
                holder.userTag.setVisibility(View.GONE);
            } else {
                holder.userTag.setVisibility(View.VISIBLE);
                ImageUtils.loadTagImage(tag, holder.userTag, pos);
            }
        }
    }

    public View createOrBindView(int position, View reusableView, ViewGroup parent) {
        // A row is inflated only when there is no recycled view. A recycled view must carry a
        // ViewHolder in its tag, or the cast below fails.
        if (reusableView == null) {
            reusableView = LayoutInflater.from(activity).inflate(R.layout.item_message_my_question, null);
            ViewHolder holder = new ViewHolder();
            holder.avatar = (CircleImageView) reusableView.findViewById(R.id.ivItemMessageQuestionUserIcon);
            holder.userName = (TextView) reusableView.findViewById(R.id.tvItemMessageQuestionUserName);
            holder.time = (TextView) reusableView.findViewById(R.id.tvItemMessageQuestionTime);
            holder.content = (TextView) reusableView.findViewById(R.id.tvItemMessageQuestionContentText);
            holder.hasImage = (ImageView) reusableView.findViewById(R.id.ivItemMessageQuestionHasImg);
            holder.picture = (ImageView) reusableView.findViewById(R.id.ivItemMessageQuestionDiscribePic);
            holder.showMore = (LinearLayout) reusableView.findViewById(R.id.itemMessageQuestionShowMore);
            holder.userTag = (ImageView) reusableView.findViewById(R.id.imvMessageUserTag);
            reusableView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) reusableView.getTag();
        // The cast assumes that every entry in items is a QuestionItem.
        QuestionItem item = (QuestionItem) items.get(position);

        // A read status of 1 means read, and any other value gets the unread style.
        bindReadState(item.getReadStatus() == 1, holder.content, holder.hasImage, position);

        AvatarLoader.loadAvatar(holder.avatar, item.getUserIcon(), position);
        holder.userName.setText(item.getUserName());
        holder.userName.setEllipsize(TextUtils.TruncateAt.END);
        // The item time is in seconds and is converted to milliseconds for formatting.
        holder.time.setText(DateTimeUtil.formatRelativeTime(item.getTime() * 1000L));
        String content = item.getContent();
        holder.content.setText((content == null) ? "" : content);
        AvatarLoader.loadPicture(holder.picture, item.getPicUrl(), R.drawable.question_thumb_background, position);
        holder.showMore.setVisibility(View.GONE);
        // Every bind creates a new listener, and with it a new ProgressDialog and Handler.
        holder.setClickCallback(new QuestionClickListener(item.getPostId(), item));

        // Space is reserved beside the user name: 197 dp, or 241 dp when a tag image is shown. For
        // example, if dpToPx gives 591 px on a 1080 px wide screen, the name may be 489 px wide.
        int maxWidth = 197;
        if (item.getTags() != null) {
            maxWidth = 241;
        }
        holder.userName.setMaxWidth(DisplayUtils.getScreenWidth(activity) - DisplayUtils.dpToPx(maxWidth, activity));

        bindTags(holder, item, position);
        return reusableView;
    }


    class ViewHolder extends PostCache.BaseViewHolder {
        public ImageView userTag;
        public CircleImageView avatar;
        public TextView userName;
        public TextView time;
        public TextView content;
        public ImageView hasImage;
        public ImageView picture;
        public LinearLayout showMore;
    }

    class QuestionClickListener implements PostCache.OnClickCallback {
        private long postId;
        private QuestionItem item;
        /**
         * The dialog is built when the row is bound, not when it is clicked, and the handler and
         * onClick share it.
         */
        private ProgressDialog dialog;

        public QuestionClickListener(long postId, QuestionItem item) {
            this.item = item;
            this.postId = postId;

            dialog = new ProgressDialog(activity);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage("加载中..");
            dialog.setCanceledOnTouchOutside(false);
        }

        /**
         * The no-argument Handler binds to the looper of the thread that creates the listener,
         * which is the thread running createOrBindView. Messages from the network callback are
         * therefore handled on that thread.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_POST_LOADED:
                        dialog.dismiss();
                        Post post = (Post) msg.obj;

                        // For an anonymous post, a User is built from the list item's own fields
                        // and passed to the hook instead of opening the post.
                        if (PostUtils.isAnonymous(post)) {
                            onPostAuthorClicked(post, new User(item.getUserId(), item.getUserName(),
                                    item.getUserIcon(), 0, 0, true), item, dialog);
                        } else {
                            openPost(post, item, dialog);
                        }

                        // The post is saved only when its author id equals the current user's id.
                        // A per-user database is opened for this one save and closed right after.
                        if (post.getUser() != null
                                && post.getUser().getUserId() == UserInfo.getInstance().getUserId()) {
                            Context app = LorvifenApplication.getInstance();
                            LocalDatabase db = LocalDatabase.createForUser(app, app.getResources().
                                    getString(R.string.db_name), UserInfo.getInstance().getUserId());

                            QuestionRepository.getInstance().saveQuestion(post, db);
                            db.close();
                        }
                        break;
                    case MSG_POST_FAILED:
                        ToastUtil.show("系统错误");
                        dialog.dismiss();
                        break;
                }
            }
        };

        @Override
        public void onClick() {
            LogUtil.d("MessageMyQuestion", "click, postId:" + postId);

            // The event name includes the item id, so each message gets its own event key.
            AnalyticsFacade.trackEvent("message_clicked_" + item.getId(), null);

            // Nothing happens, not even the spinner, when the network check fails.
            if (NetworkUtils.checkNetworkOrToast()) {
                dialog.show();

                Post post = PostCache.getInstance().getPost(postId);
                if (post != null) {
                    dialog.dismiss();

                    // The cached post's author icon and certification are overwritten with the
                    // current user's values before the post is shown. This assumes the cached post
                    // has a user.
                    post.getUser().iconURL = UserInfo.getInstance().iconURL;
                    post.getUser().setUserCertify(UserInfo.getInstance().getUserCertify());
                    
                    if (PostUtils.isAnonymous(post)) {
                        onPostAuthorClicked(post, new User(item.getUserId(), item.getUserName(),
                                item.getUserIcon(), 0, 0, true), item, dialog);
                    } else {
                        openPost(post, item, dialog);
                    }
                } else {
                    // post is null on this branch. The callback replaces it once the fetch
                    // succeeds.
                    PostFetchCallback postFetchCallback = new PostFetchCallback(post, handler);
                    NetworkManager2.getInstance().getPost(postId, postFetchCallback);
                }
            }
        }
    }

    class PostFetchCallback extends RequestCallback<String> {
        private Post post;
        private Handler handler;

        PostFetchCallback(Post post, Handler handler) {
            this.post = post;
            this.handler = handler;
        }

        @Override
        public void onError(VolleyError error) {
            handler.sendEmptyMessage(MSG_POST_FAILED);
        }

        @Override
        public void onSuccess(String response) {
            try {
                JSONArray arr = new JSONArray(response);
                int code = StatusDecoder.getStatus(arr.getString(0));
                if (code == 0) {
                    post = new Post(new JSONObject(arr.getString(1)));
                    Message msg = new Message();
                    msg.what = MSG_POST_LOADED;
                    msg.obj = post;
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(MSG_POST_FAILED);
                }
            } catch (Exception e) {
                LogUtil.e("MessageAdapterMyQuestion", "error," + e);
                handler.sendEmptyMessage(MSG_POST_FAILED);
            }
        }
    }

    public View createAcceptToastView(View reusableView) {
        // The row is built only when there is no view to reuse. A recycled view is returned as it
        // is.
        if (reusableView == null) {
            reusableView = LayoutInflater.from(activity).inflate(R.layout.item_message_accept_toast, null);
            TextView toastText = (TextView) reusableView.findViewById(R.id.tvItemMessageAcceptToast);

            String text = "采纳满意答案，奖励1学币";
            SpannableString spannableString = new SpannableString(text);
            // Characters 7 to 11, the text after the comma, are colored yellow. The end index 12
            // is exclusive and equals the string length.
            spannableString.setSpan(new ForegroundColorSpan(Color.YELLOW), 7, 12,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            toastText.setText(spannableString);

            ViewHolder holder = new ViewHolder();
            // The row gets a click callback that does nothing, so clicking it has no effect.
            holder.setClickCallback(new PostCache.OnClickCallback() {
                @Override
                public void onClick() {
                }
            });
            reusableView.setTag(holder);
        }
        return reusableView;
    }

    @Override
    public View getView(int position, View reusableView, ViewGroup parent) {
        return createOrBindView(position, reusableView, parent);
    }
}
