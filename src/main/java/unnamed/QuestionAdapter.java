/*
 * Adapts a shared list of Question and Post objects to history rows, with a parallel list of
 * checked flags that the adapter writes in place. Each getView opens the user's local database to
 * find a post's question, the time, the image and whether a notebook entry exists. A row tap
 * either flips the flag at its position, updating the count, the select-all box and the label, or
 * starts the detail screen. The count is kept apart from the flags, so callers that change flags
 * themselves must also call setSelectedCount.
 */
package unnamed;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.QuestionDetailActivity;
import com.lorvifen.homework.activity.QuestionHistoryActivity;
import com.lorvifen.homework.basicclass.Collection;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.basicclass.Question;
import com.lorvifen.homework.utils.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The rows of the question history (错题本): photo questions and help posts, with a mark on those in
 * the notebook. A tap opens the question; in edit mode it checks the row instead. items and
 * selectedFlags are the activity's lists (index i of one belongs to index i of the other).
 */
public class QuestionAdapter extends BaseAdapter {

    /**
     * These are the view-type numbers getItemViewType returns; each must stay below the count
     * getViewTypeCount reports.
     */
    private static final int TYPE_QUESTION = 0;
    private static final int TYPE_POST = 1;

    /**
     * Held by reference from the activity, so the activity's changes show after
     * notifyDataSetChanged.
     */
    private final ArrayList<Object> items;
    private final ArrayList<Boolean> selectedFlags;
    private final TextView selectedCountText;
    private final QuestionHistoryActivity activity;
    private CheckBox selectAllBox;
    private boolean editMode = false;
    /**
     * A running total changed by toggle and clearSelection or set from outside; it is never
     * recounted from selectedFlags.
     */
    private int selectedCount = 0;

    public QuestionAdapter(ArrayList<Object> items, ArrayList<Boolean> selectedFlags,
                           TextView selectedCountText, QuestionHistoryActivity activity) {
        this.items = items;
        this.selectedFlags = selectedFlags;
        this.selectedCountText = selectedCountText;
        this.activity = activity;
    }

    public void setSelectAllBox(CheckBox selectAllBox) {
        this.selectAllBox = selectAllBox;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setSelectedCount(int count) {
        selectedCount = count;
    }

    /** Unchecks every row and shows no selection. */
    public void clearSelection() {
        for (int i = 0; i < selectedFlags.size(); i++) {
            selectedFlags.set(i, false);
        }
        selectedCount = 0;
        selectedCountText.setText("已选0题");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return QuestionHistoryActivity.ITEM_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a Post is bound as a question row.
        return items.get(position) instanceof Post ? TYPE_POST : TYPE_QUESTION;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Both row types share one layout, so a recycled view of either type can be reused
            // once every field below is reset.
            view = LayoutInflater.from(activity).inflate(R.layout.item_question_history, parent, false);
        }
        CheckBox check = (CheckBox) view.findViewById(R.id.cbItemQuestionHistory);
        ImageView thumb = (ImageView) view.findViewById(R.id.ivItemQuestionHistoryThumb);
        TextView title = (TextView) view.findViewById(R.id.tvItemQuestionHistoryTitle);
        TextView state = (TextView) view.findViewById(R.id.tvItemQuestionHistoryState);
        TextView time = (TextView) view.findViewById(R.id.tvItemQuestionHistoryTime);
        TextView noteMark = (TextView) view.findViewById(R.id.tvItemQuestionHistoryNote);

        Object item = items.get(position);
        Question question = null;
        Post post = null;
        // Opened for each bound row; the database is keyed by the current user id.
        LocalDatabase db = LocalDatabase.open(activity.getApplicationContext(), "video_storage",
                UserInfo.getInstance().userID);
        if (item instanceof Post) {
            post = (Post) item;
            // The stored question is looked up only for a positive search id, and the lookup may
            // still return null.
            if (post.getSearchResultQuestionId() > 0) {
                question = db.getQuestion(post.getSearchResultQuestionId());
            }
            // A post without a description falls back to grade plus subject, or to the fixed
            // fallback label when both are empty.
            title.setText(TextUtils.isEmpty(post.getQuestionInformation())
                    ? describe(post.getGrade(), post.getSubject(), "求助") : post.getQuestionInformation());
            // A null post status counts as unsolved. For example, an unsolved post with 3 replies
            // shows the count with the answers label, and one with 0 replies shows the waiting
            // text.
            boolean solved = post.getPostStatus() != null && post.getPostStatus().getSolveStatus() == 1;
            state.setText(solved ? "已解决" : post.getReplysCount() > 0 ? post.getReplysCount() + "个回答" : "等待回答");
        } else {
            question = (Question) item;
            title.setText(describe(question.getGrade(), question.getSubject(), "拍照搜题"));
            state.setText(question.getStatusText());
        }

        // Time and local image always come from the question, even on a post row, so a post
        // without a stored question shows an empty time.
        if (question != null && question.getCreateTime() > 0) {
            time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(question.getCreateTime())));
        } else {
            time.setText("");
        }
        // The order is local file, then the post's remote photo, then the placeholder; the
        // placeholder branch also replaces an image left on a recycled view.
        if (question != null && !TextUtils.isEmpty(question.getImagePath())) {
            ImageLoader2.displayImage(thumb, "file://" + question.getImagePath(), false);
        } else if (post != null && !TextUtils.isEmpty(post.getPhotoUrl())) {
            ImageLoader2.displayImage(thumb, post.getPhotoUrl(), true);
        } else {
            thumb.setImageResource(R.drawable.question_thumb_background);
        }

        // A notebook entry whose delete status is 1 counts as absent, so the mark is hidden.
        Collection collection = db.findCollection(question, post);
        noteMark.setVisibility(collection != null && collection.getDeleteStatus() != 1 ? View.VISIBLE : View.GONE);

        check.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Guards against a flags list shorter than items by treating missing entries as unchecked.
        check.setChecked(position < selectedFlags.size() && selectedFlags.get(position));
        // The box only displays state; making it unclickable and unfocusable leaves taps to the
        // row's listener.
        check.setClickable(false);
        check.setFocusable(false);

        // On a post row the looked-up question is not passed on; the intent carries the post
        // instead.
        final Question openQuestion = item instanceof Question ? question : null;
        final Post openPost = post;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editMode is read when the row is tapped, not when it is bound, so a mode change
                // applies even before rows rebind.
                if (editMode) {
                    toggle(position);
                } else {
                    Intent intent = new Intent(activity, QuestionDetailActivity.class).putExtra("FROM_WHERE", 19);
                    if (openPost != null) {
                        intent.putExtra("POST", openPost);
                    } else {
                        intent.putExtra("QUESTION", openQuestion);
                    }
                    activity.startActivity(intent);
                }
            }
        });
        return view;
    }

    /**
     * Joins grade and subject, treating null as empty. For example, grade "G7" with subject null
     * gives "G7", and two nulls give the fallback.
     */
    private static String describe(String grade, String subject, String fallback) {
        String text = (grade == null ? "" : grade) + (subject == null ? "" : subject);
        return text.length() == 0 ? fallback : text;
    }

    /** Checks or unchecks one row; unchecking a row after select-all takes the tick off the box. */
    private void toggle(int position) {
        // The position must exist in selectedFlags; unlike getView, this method does not guard the
        // index.
        boolean checked = !selectedFlags.get(position);
        selectedFlags.set(position, checked);
        // Clamped at zero, so a count set too low from outside cannot go negative. For example, a
        // count of 0 with an uncheck stays at 0.
        selectedCount = Math.max(0, selectedCount + (checked ? 1 : -1));
        if (!checked && selectAllBox != null) {
            selectAllBox.setChecked(false);
        }
        selectedCountText.setText("已选" + selectedCount + "题");
        // Rebinds the rows so the checkbox reflects the flipped flag.
        notifyDataSetChanged();
    }
}
