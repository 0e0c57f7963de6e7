/*
 * Looks up a reply row's views once, when the row is created, so binding a recycled row does not
 * repeat findViewById.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.view.VView;

/** The views of a reply row (item_question_discus_board_with_picture, item_discussion_by_user). */
public class UserAnswerHolder {
    /**
     * Fields are public so the binding code can fill them directly.
     */
    public VView avatarImage;
    public TextView userNameText;
    public TextView replyToLabel;
    public TextView replyToUserText;
    public TextView contentText;
    public LinearLayout mediaContainer;
    public View acceptButton;
    public View replyButton;
    public View reportButton;
    public ImageView solvedImage;
    public ImageView tagImage1;
    public ImageView tagImage2;
    public ImageView tagImage3;

    /**
     * An id missing from the inflated layout leaves its field null, and a view of another type
     * than the cast throws ClassCastException, so both layouts must match these ids and types.
     */
    public UserAnswerHolder(View view) {
        avatarImage = (VView) view.findViewById(R.id.vvAnswerAvatar);
        userNameText = (TextView) view.findViewById(R.id.tvAnswerUserName);
        replyToLabel = (TextView) view.findViewById(R.id.tvAnswerReplyToLabel);
        replyToUserText = (TextView) view.findViewById(R.id.tvAnswerReplyToUser);
        contentText = (TextView) view.findViewById(R.id.tvAnswerContent);
        mediaContainer = (LinearLayout) view.findViewById(R.id.llAnswerMedia);
        acceptButton = view.findViewById(R.id.btnAnswerAccept);
        replyButton = view.findViewById(R.id.btnAnswerReply);
        reportButton = view.findViewById(R.id.btnAnswerReport);
        solvedImage = (ImageView) view.findViewById(R.id.ivAnswerSolved);
        tagImage1 = (ImageView) view.findViewById(R.id.ivAnswerTag1);
        tagImage2 = (ImageView) view.findViewById(R.id.ivAnswerTag2);
        tagImage3 = (ImageView) view.findViewById(R.id.ivAnswerTag3);
    }
}
