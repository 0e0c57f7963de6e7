/*
 * Abstract list adapter for message rows backed by a list of PostItem. Subclasses build each row
 * in getView. The base class supplies row helpers: opening the friends page or a post marks the
 * item read, starts an activity and then asks the optional MessagePagerFragment to reload.
 * bindReadState sets the title color and the attachment icon from the read state and from whether
 * a QuestionItem or AnswerItem has a picture and/or audio. getItem and getItemId return fixed
 * values, so callers must read items directly.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.QuestionDiscusBoardActivity;
import com.lorvifen.homework.activity.ViewFriendsActivity;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.basicclass.User;
import com.lorvifen.homework.fragment.MessagePagerFragment;

import java.util.ArrayList;

public abstract class MessageAdapter extends BaseAdapter {

    protected ArrayList<PostItem> items;
    protected Activity activity;
    /**
     * Stays null when the two-argument constructor is used. refreshFragment then does nothing.
     */
    protected MessagePagerFragment fragment;

    public MessageAdapter(ArrayList<PostItem> items, Activity activity) {
        this.items = items;
        this.activity = activity;
    }

    public MessageAdapter(ArrayList<PostItem> items, Activity activity, MessagePagerFragment fragment) {
        this.items = items;
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Reloads the fragment after navigation so that the row just marked read is redrawn with its
     * read style.
     */
    public void refreshFragment() {
        if (fragment != null) {
            fragment.reloadData();
        }
    }

    protected void openFriendsPage(PostItem item) {
        // The item is marked read before the activity starts and before the reload, so the reload
        // sees the new state.
        item.markAsRead();
        Intent i = new Intent(activity, ViewFriendsActivity.class).putExtra("IS_FROM_NOTIFICATION", true);
        activity.startActivity(i);
        refreshFragment();
    }

    protected void openPost(Post post, PostItem item, ProgressDialog dialog) {
        item.markAsRead();
        // A dialog that is null or already hidden is skipped. Otherwise the loading spinner is
        // dismissed before the post screen opens.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        Intent i = new Intent(activity, QuestionDiscusBoardActivity.class).putExtra(
                "POST", post);
        activity.startActivity(i);
        refreshFragment();
    }

    /**
     * Does nothing by default. MyQuestionAdapter calls it instead of openPost when a post is
     * anonymous, so the action depends on an override.
     */
    protected void onPostAuthorClicked(Post post, User user, PostItem item, ProgressDialog dialog) {
    }

    @Override
    public int getCount() {
        // A null list counts as an empty list.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position. Rows get their data from items by position inside
        // getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    /**
     * position must be a valid index into items. The emptiness check only guards against an empty
     * list. The read branch uses the plain drawables and the unread branch the _no_read variants,
     * and both apply the same choice: hasPic 1 with hasAudio 1 gives the combined icon, hasPic 1
     * alone gives the picture icon, hasAudio 1 alone gives the audio icon, and anything else hides
     * the image.
     */
    protected void bindReadState(boolean isReaded, TextView content, ImageView attachmentImage, int position) {
        if (isReaded) {
            if (content != null) {
                content.setTextColor(activity.getResources().getColor(R.color.message_title_readed));
            }
            // An item that is neither a QuestionItem nor an AnswerItem leaves the image, and its
            // visibility, exactly as a recycled row had them.
            if (attachmentImage != null && items != null && !items.isEmpty()) {
                PostItem item = items.get(position);
                if (item instanceof QuestionItem) {
                    QuestionItem questionItem = (QuestionItem) item;
                    attachmentImage.setVisibility(View.VISIBLE);
                    // Only the value 1 counts as present. For example, hasPic 1 with hasAudio 0
                    // selects common_has_pic.
                    if (questionItem.hasPic() == 1 && questionItem.hasAudio() == 1) {
                        attachmentImage.setImageResource(R.drawable.common_has_pic_and_audio);
                    } else if (questionItem.hasPic() == 1) {
                        attachmentImage.setImageResource(R.drawable.common_has_pic);
                    } else if (questionItem.hasAudio() == 1) {
                        attachmentImage.setImageResource(R.drawable.common_has_audio);
                    } else {
                        attachmentImage.setVisibility(View.GONE);
                    }
                } else if (item instanceof AnswerItem) {
                    AnswerItem answerItem = (AnswerItem) item;
                    // The view is made visible first because a recycled row may have been hidden
                    // by an earlier item with no attachments.
                    attachmentImage.setVisibility(View.VISIBLE);
                    if (answerItem.hasPic() == 1 && answerItem.hasAudio() == 1) {
                        attachmentImage.setImageResource(R.drawable.common_has_pic_and_audio);
                    } else if (answerItem.hasPic() == 1) {
                        attachmentImage.setImageResource(R.drawable.common_has_pic);
                    } else if (answerItem.hasAudio() == 1) {
                        attachmentImage.setImageResource(R.drawable.common_has_audio);
                    } else {
                        attachmentImage.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            if (content != null) {
                // Unread rows use the unread title color, and the branch below repeats the icon
                // choice with the _no_read drawables.
                content.setTextColor(activity.getResources().getColor(R.color.message_title_unread));
            }
            if (attachmentImage != null && items != null && !items.isEmpty()) {
                PostItem item = items.get(position);
                if (item instanceof QuestionItem) {
                    QuestionItem questionItem = (QuestionItem) item;
                    attachmentImage.setVisibility(View.VISIBLE);
                    if (questionItem.hasPic() == 1 && questionItem.hasAudio() == 1) {
                        attachmentImage.setImageResource(R.drawable.common_has_pic_and_audio_no_read);
                    } else if (questionItem.hasPic() == 1) {
                        attachmentImage.setImageResource(R.drawable.common_has_pic_no_read);
                    } else if (questionItem.hasAudio() == 1) {
                        attachmentImage.setImageResource(R.drawable.common_has_audio_no_read);
                    } else {
                        attachmentImage.setVisibility(View.GONE);
                    }
                } else if (item instanceof AnswerItem) {
                    AnswerItem answerItem = (AnswerItem) item;
                    attachmentImage.setVisibility(View.VISIBLE);
                    if (answerItem.hasPic() == 1 && answerItem.hasAudio() == 1) {
                        attachmentImage.setImageResource(R.drawable.common_has_pic_and_audio_no_read);
                    } else if (answerItem.hasPic() == 1) {
                        attachmentImage.setImageResource(R.drawable.common_has_pic_no_read);
                    } else if (answerItem.hasAudio() == 1) {
                        attachmentImage.setImageResource(R.drawable.common_has_audio_no_read);
                    } else {
                        attachmentImage.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
