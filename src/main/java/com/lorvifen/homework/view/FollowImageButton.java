/*
 * Picks the image and accessibility text for a relation code. Only codes 2 and 4 get their own
 * look; every other value shows the follow icon.
 */
package com.lorvifen.homework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.lorvifen.chaochao.R;

/**
 * The follow button on a user's profile and in friend lists. Relation types: 1 none, 2 I follow
 * them, 3 they follow me, 4 mutual; 2 and 4 show "已关注"/"相互关注" (a tap unfollows), else "关注".
 */
public class FollowImageButton extends ImageButton {

    public FollowImageButton(Context context) {
        super(context);
    }

    public FollowImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRelation(int relationType) {
        switch (relationType) {
            case 2:
                setImageResource(R.drawable.icon_follow_done);
                // The content description is what accessibility services read for this image-only
                // button.
                setContentDescription("已关注");
                break;
            case 4:
                setImageResource(R.drawable.icon_follow_mutual);
                setContentDescription("相互关注");
                break;
            // Covers 1, 3 and any unknown code alike.
            default:
                setImageResource(R.drawable.icon_follow_add);
                setContentDescription("关注");
                break;
        }
    }

    /**
     * Same as setRelation; both names lead to one switch.
     */
    public void setRelationType(int relationType) {
        setRelation(relationType);
    }
}
