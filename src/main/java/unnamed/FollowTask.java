/*
 * Toggles whether the current user follows another user, driven from a follow button. start checks
 * login, disables the button, logs an analytics event and sends the request. The callback parses
 * the new relation type, and onFollowResult re-enables the button and, on success, updates the
 * user, the button and the optional listener. Relation types 2 and 4 count as already followed
 * throughout.
 */
package unnamed;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.BackActionBarActivity;
import com.lorvifen.homework.basicclass.User;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.view.FollowImageButton;

public class FollowTask {
    private FollowImageButton button;
    /**
     * A result is applied only while this is -1 or equals the button's current Integer tag.
     */
    private int expectedTag = -1;
    private User user;
    private BackActionBarActivity activity;
    private OnRelationChangedListener listener;

    public FollowTask(FollowImageButton button, User user, BackActionBarActivity activity) {
        this(button, user, activity, null);
    }

    public FollowTask(FollowImageButton button, User user, BackActionBarActivity activity, OnRelationChangedListener listener) {
        this.button = button;
        this.user = user;
        this.activity = activity;
        this.listener = listener;
    }

    public void start() {
        toggleFollow();
    }

    protected void onFollowResult(Integer result) {
        button.setEnabled(true);
        if (result == null) {
            // On failure the relation type has not changed yet, so it still shows whether an
            // unfollow or a follow was attempted.
            int type = user.getRelationType();
            if (type == 2 || type == 4){
                ToastHelper.showShort("取消关注失败");
            } else {
                ToastHelper.showShort("关注失败");
            }
        } else {
            // When expectedTag is not -1, the button's tag must hold an Integer for this
            // comparison to work.
            if (expectedTag == -1 || expectedTag == ((Integer) button.getTag()).intValue()) {
                //关注或取消关注成功
                user.setRelationType(result);
                button.setRelation(result);
                if (listener != null)
                    listener.onChanged(result);
            }
        }
    }

    protected void requestRelation() {
        int userId = user.getUserId();
        int relationType = user.getRelationType();
        boolean isFollow = (relationType == 2 || relationType == 4);
        // Sends 1 when the user is currently followed and 0 otherwise.
        NetworkManager2.getInstance().attention(userId, isFollow ? 1 : 0, new ApiCallback<String>() {
            @Override
            public void onSuccess(String responseString) {
                int newRelation = 0;
                if (StatusDecoder.getFirstStatus(responseString) == 0) {
                    newRelation = StatusDecoder.parseStatusAt(responseString, 1, "relation_type");
                }

                // Only relation types 1 to 4 count as success; a nonzero status leaves newRelation
                // at 0, which also takes the failure path.
                if (newRelation > 0 && newRelation < 5) {
                    onFollowResult(newRelation);
                } else {
                    onFollowResult(null);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                onFollowResult(null);
            }
        });
    }

    protected void toggleFollow() {
        boolean isFollow = false;
        // When the login check fails, the button stays enabled and no request is sent.
        if (LejentUtils.checkLogin(activity)) {
            button.setEnabled(false);
            int relationType = user.getRelationType();
            isFollow = (relationType == 2 || relationType == 4);
            if (!isFollow) {
                AnalyticsFacade.trackResourceEvent( R.string.umeng1_focuse_sb, activity);
            } else {
                AnalyticsFacade.trackResourceEvent(R.string.umeng1_unfocuse_sb,activity);
            }
            requestRelation();
        }
    }

    public interface OnRelationChangedListener  {
        void  onChanged(Integer r);
    }
}
