/*
 * Adapts a list of Post objects to ListView rows, inflating item_question_square only when no
 * recycled view is given. Each bind fills four text views from the post and sets a fresh click
 * listener that opens QuestionDiscusBoardActivity with the post's id as POST_ID. The three show
 * flags take effect only on the next bind. After changing the flags or the list, callers must call
 * notifyDataSetChanged before the rows update.
 */
package com.lorvifen.homework.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.QuestionDiscusBoardActivity;
import com.lorvifen.homework.basicclass.Post;

import java.util.List;

/** Rows of posts: who asked (unless hidden), the question, grade, subject, reward and state. */
public class QuestionSquareListAdapter extends BaseAdapter {
    /**
     * Held by reference as passed in; changes to the list show after notifyDataSetChanged.
     */
    private final List<Post> posts;
    private boolean showUser;
    // which parts of a row show (MyReplyActivity)
    private boolean showStatus = true;
    private boolean showReplyCount = true;
    private final Context context;

    public QuestionSquareListAdapter(List<Post> posts, Context context) {
        // The two-argument form shows the asker's name.
        this(posts, true, context);
    }

    public QuestionSquareListAdapter(List<Post> posts, boolean showUser, Context context) {
        this.posts = posts;
        this.showUser = showUser;
        this.context = context;
    }

    public void setShowUser(boolean showUser) {
        this.showUser = showUser;
    }

    public void setShowStatus(boolean showStatus) {
        this.showStatus = showStatus;
    }

    public void setShowReplyCount(boolean showReplyCount) {
        this.showReplyCount = showReplyCount;
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Post getItem(int position) {
        return posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the server post ids.
        return posts.get(position).getPostId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated with attachToRoot false, so the list itself adds the row.
            view = LayoutInflater.from(context).inflate(R.layout.item_question_square, parent, false);
        }
        final Post post = getItem(position);
        TextView user = (TextView) view.findViewById(R.id.tvSquareItemUser);
        TextView info = (TextView) view.findViewById(R.id.tvSquareItemInfo);
        TextView meta = (TextView) view.findViewById(R.id.tvSquareItemMeta);
        TextView status = (TextView) view.findViewById(R.id.tvSquareItemStatus);

        String name = post.getUser().getUserName();
        // An empty or null user name shows as the anonymous label instead.
        user.setText(TextUtils.isEmpty(name) ? "匿名同学" : name);
        user.setVisibility(showUser ? View.VISIBLE : View.GONE);
        info.setText(post.getQuestionInformation());
        // Example: grade G7, no subject, reward 5 and 3 replies build "G7 悬赏5学币 3个回答"; each empty
        // part is left out together with its space.
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(post.getGrade())) {
            text.append(post.getGrade()).append(' ');
        }
        if (!TextUtils.isEmpty(post.getSubject())) {
            text.append(post.getSubject()).append(' ');
        }
        // A reward of 0 or less adds nothing.
        if (post.getRewards() > 0) {
            text.append("悬赏").append(post.getRewards()).append("学币 ");
        }
        if (showReplyCount) {
            text.append(post.getReplysCount()).append("个回答");
        }
        // trim drops the trailing space left when the reply count is hidden.
        meta.setText(text.toString().trim());
        // Only solve status 1 counts as solved; 0 or any other value shows the unsolved label.
        status.setText(post.getPostStatus().getSolveStatus() == 1 ? "已解决" : "待解答");
        status.setVisibility(showStatus ? View.VISIBLE : View.GONE);

        // Set on every bind and replacing the listener of a recycled view, so a click always opens
        // the post now shown in that row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, QuestionDiscusBoardActivity.class)
                        .putExtra("POST_ID", post.getPostId()));
            }
        });
        return view;
    }
}
