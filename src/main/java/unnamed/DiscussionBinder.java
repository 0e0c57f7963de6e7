/*
 * Fills one reply row from a CommentSource: the writer's name and avatar open the writer's
 * profile, the media goes through UserAnswerBinder, and the accept control and solved mark stay
 * hidden.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.basicclass.User;

/** Fills a reply row of a discussion post: writer, whom it answers, text, media and avatar. */
public class DiscussionBinder {

    public static void bind(Post post, CommentSource comment, UserAnswerHolder holder, int index, Activity activity) {
        User user = comment.getUser();
        holder.userNameText.setText(user.getUserName());
        User replyToUser = comment.getReplyToUser();
        // The reply-to label and name appear together, only when the answered user exists and has
        // a non-empty name.
        boolean replyTo = replyToUser != null && replyToUser.getUserName() != null && !replyToUser.getUserName().isEmpty();
        holder.replyToLabel.setVisibility(replyTo ? View.VISIBLE : View.GONE);
        holder.replyToUserText.setVisibility(replyTo ? View.VISIBLE : View.GONE);
        if (replyTo) {
            holder.replyToUserText.setText(replyToUser.getUserName());
        }
        holder.contentText.setText(comment.getContent());
        // A reply row never offers accepting or shows the solved mark.
        holder.acceptButton.setVisibility(View.GONE);
        holder.solvedImage.setVisibility(View.GONE);
        UserAnswerBinder.bind(comment, holder.mediaContainer, index, activity);
        holder.userNameText.setOnClickListener(new ProfileClickListener(user, activity));
        holder.avatarImage.setOnClickListener(new ProfileClickListener(user, activity));
        AvatarLoader.load(holder.avatarImage, user.getIconUrl(), user.getCertify());
    }
}
