/*
 * Builds the discussion list from one post and a caller-owned list of replies, using two row
 * layouts so recycled views never mix. DiscussionBinder fills each reply row, then this adapter
 * decides which buttons the current user sees and wires them. Reply points the shared ReplyView at
 * the writer and highlights the row, and report opens a report dialog. Adopt calls the server and,
 * on status 0, marks the reply and the post solved before redrawing.
 */
package unnamed;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.BackActionBarActivity;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.utils.UserInfo;
import com.lorvifen.homework.view.ReplyView;

import org.json.JSONArray;

import java.util.List;

/**
 * The discussion board's list: row 0 is the post (who asked, the text, the photo), then its replies.
 * On a reply the reader can answer its writer (through the ReplyView), report it, and, as the
 * asker of a post not yet solved, adopt it (/image_search/comment_feedback/, feedback 1).
 */
public class CommentAdapter extends BaseAdapter {
    /**
     * The values must stay 0 and 1, because getViewTypeCount reports 2 and ListView needs every
     * type within 0 to count minus 1.
     */
    private static final int TYPE_POST = 0;
    private static final int TYPE_COMMENT = 1;

    private final Post post;
    private final List<Comment> comments;
    private final ReplyView replyView;
    private final BackActionBarActivity activity;
    /** The row being answered, highlighted; ListView.INVALID_POSITION for none. */
    private int selectedPosition = ListView.INVALID_POSITION;

    public CommentAdapter(Post post, List<Comment> comments, ReplyView replyView, BackActionBarActivity activity) {
        this.post = post;
        this.comments = comments;
        this.replyView = replyView;
        this.activity = activity;
    }

    /**
     * Redraws every row, so the old highlight goes away and the new one shows.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One row more than there are replies; with no replies the list still shows the post.
        return comments.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Row positions are shifted by one against the reply list, so position 3 is
        // comments.get(2).
        return position == 0 ? post : comments.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Separate types make ListView recycle post rows and reply rows apart, so getCommentView
        // never gets a post view whose tag is not a UserAnswerHolder.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_POST : TYPE_COMMENT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return position == 0 ? getPostView(convertView, parent) : getCommentView(position, convertView, parent);
    }

    private View getPostView(View convertView, ViewGroup parent) {
        // The post row has no holder; its views are looked up on every bind.
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.item_discus_board_post, parent, false);
        TextView user = (TextView) view.findViewById(R.id.tvDiscusPostUser);
        TextView content = (TextView) view.findViewById(R.id.tvDiscusPostContent);
        ImageView photo = (ImageView) view.findViewById(R.id.ivDiscusPostPhoto);
        user.setText(post.getUser() == null ? "" : post.getUser().getUserName());
        content.setText(post.getQuestionInformation());
        if (TextUtils.isEmpty(post.getPhotoUrl())) {
            // Without a photo URL the image view is hidden, rather than left showing a picture
            // from before.
            photo.setVisibility(View.GONE);
        } else {
            photo.setVisibility(View.VISIBLE);
            ImageLoader2.displayImage(photo, post.getPhotoUrl(), true);
        }
        return view;
    }

    private View getCommentView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        UserAnswerHolder holder;
        // A new reply row gets its UserAnswerHolder as its tag and a recycled row reuses it, which
        // avoids findViewById on every bind.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_question_discus_board_with_picture, parent, false);
            holder = new UserAnswerHolder(view);
            view.setTag(holder);
        } else {
            holder = (UserAnswerHolder) view.getTag();
        }
        final Comment comment = comments.get(position - 1);
        // The binder gets the index in the reply list, not the row position.
        DiscussionBinder.bind(post, comment, holder, position - 1, activity);
        // Set on every bind because a recycled row may still carry the highlight of the row it
        // showed before.
        view.setBackgroundColor(position == selectedPosition ? Color.parseColor("#FFE8F0FE") : Color.TRANSPARENT);

        // Both checks compare user ids with the signed-in user; a post without a user makes asker
        // false.
        boolean mine = comment.getUser().getUserId() == UserInfo.getInstance().getUserId();
        boolean asker = post.getUser() != null && post.getUser().getUserId() == UserInfo.getInstance().getUserId();
        boolean solved = post.getPostStatus().getSolveStatus() == 1;
        holder.solvedImage.setVisibility(comment.getSolveFlag() == 1 ? View.VISIBLE : View.GONE);
        // For example, the asker sees the adopt button on another user's reply only while the post
        // is unsolved; once it is solved, the button disappears from every row.
        holder.acceptButton.setVisibility(asker && !mine && !solved ? View.VISIBLE : View.GONE);
        // Users cannot report their own replies.
        holder.reportButton.setVisibility(mine ? View.GONE : View.VISIBLE);

        // Listeners are replaced on every bind, so a recycled row acts on the reply it now shows.
        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adopt(comment);
            }
        });
        holder.replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input hint is built from the writer's name.
                replyView.setEditTextHint("回复" + comment.getUser().getUserName());
                // The reply goes to this post, addressed to the writer, with the writer's audio
                // support flag passed along.
                replyView.setReplyTarget(post.getPostId(), comment.getUser().getUserId(),
                        comment.getUser().isAudioSupported());
                setSelectedPosition(position);
            }
        });
        holder.reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts whose target is 2 use the post-comment report type; all others report a
                // reply.
                new ReportPlayerDialog(activity, post.getPostId(), comment.getId(),
                        post.getPostTarget() == 2 ? ReportPlayerDialog.REPORT_TYPE_POST_COMMENT
                                : ReportPlayerDialog.REPORT_TYPE_REPLY).startReport();
            }
        });
        return view;
    }

    /** The asker adopts this reply as the answer; the row and the post are marked once the server agrees. */
    private void adopt(final Comment comment) {
        // The progress is dismissed in both callbacks.
        activity.showProgress("正在提交...");
        // Sends feedback 1 for this reply's writer on this post, together with the user's push id.
        NetworkManager2.getInstance().commentFeedback(null, comment.getUser(), post.getPostId(),
                UserInfo.getInstance().getPushId(), 1, new ResponseCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        activity.dismissProgress();
                        try {
                            // The response is a JSON array whose first element carries the status;
                            // only 0 changes local state.
                            if (StatusDecoder.getStatus(new JSONArray(response).getString(0)) == 0) {
                                comment.setStatus(1);
                                // Marking the post solved makes the next redraw hide every adopt
                                // button.
                                post.getPostStatus().markThisQuestionAsSolved();
                                notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            // A response that cannot be parsed leaves everything unchanged; the
                            // message is still shown below.
                            LogUtil.e("CommentAdapter", "adopt reply, error " + e);
                        }
                        // Shown whether or not the adoption went through.
                        ToastUtil.show(StatusDecoder.getMessage(response));
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        activity.dismissProgress();
                        ToastUtil.show("网络连接错误，请稍后重试");
                    }
                });
    }
}
