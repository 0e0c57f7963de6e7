/*
 * Adapts a list of users for a ListView of follows or followers. Each row shows avatar, name and
 * grade, and a follow button whose state comes from the user's relation type; tapping it starts a
 * FollowTask, and when that reports a change the whole list is redrawn. The row of the signed-in
 * user, matched by user id against UserInfo, has no follow button.
 */
package unnamed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.BackActionBarActivity;
import com.lorvifen.homework.basicclass.User;
import com.lorvifen.homework.utils.UserInfo;
import com.lorvifen.homework.view.FollowImageButton;
import com.lorvifen.homework.view.VView;

import java.util.ArrayList;

/** Rows of a following / followers list: avatar, name, grade and a follow button (not on my own row). */
public class FriendsListAdapter extends BaseAdapter {
    private final ArrayList<User> users;
    private final BackActionBarActivity activity;

    public FriendsListAdapter(ArrayList<User> users, BackActionBarActivity activity) {
        this.users = users;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The user id serves as the row id.
        return users.get(position).getUserId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old contents, so every field and visibility below is set on
        // each call.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_friend_list, parent, false);
        }
        final User user = getItem(position);
        AvatarLoader.loadAvatar((VView) view.findViewById(R.id.ivFriendAvatar), user.iconURL, user.getCertify());
        ((TextView) view.findViewById(R.id.tvFriendName)).setText(user.getUserName());
        TextView info = (TextView) view.findViewById(R.id.tvFriendInfo);
        info.setText(user.getGrade());
        // The grade line is hidden when the grade is null or empty.
        info.setVisibility(TextUtils.isEmpty(user.getGrade()) ? View.GONE : View.VISIBLE);

        final FollowImageButton follow = (FollowImageButton) view.findViewById(R.id.ibFriendFollow);
        if (user.getUserId() == UserInfo.getInstance().getUserId()) {
            follow.setVisibility(View.GONE);
        } else {
            follow.setVisibility(View.VISIBLE);
            follow.setRelationType(user.getRelationType());
            follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new FollowTask(follow, user, activity, new FollowTask.OnRelationChangedListener() {
                        @Override
                        public void onChanged(Integer r) {
                            // Redraws all rows so each row is bound again from its user.
                            notifyDataSetChanged();
                        }
                    }).start();
                }
            });
        }
        return view;
    }
}
