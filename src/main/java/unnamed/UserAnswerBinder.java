/*
 * Rebuilds a reply row's media area from scratch: an image with a tap that opens it full size, and
 * a "[语音]" label when there is an audio URL. The container is hidden when neither exists.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvifen.homework.activity.QuestionImageActivity;

/** Fills the media part of a reply row: its picture (a tap opens it full size) and a voice note mark. */
public class UserAnswerBinder {

    public static void bind(CommentSource answer, LinearLayout container, int index, final Activity activity) {
        // Rows are recycled, so the previous row's views are removed before adding new ones.
        container.removeAllViews();
        final String imageUrl = answer.getImageUrl();
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageView image = new ImageView(activity);
            // Needed for setMaxHeight to take effect on an ImageView.
            image.setAdjustViewBounds(true);
            // Caps the image at a third of the screen height, e.g. 640 px on a 1920 px screen.
            image.setMaxHeight(activity.getResources().getDisplayMetrics().heightPixels / 3);
            image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageLoader2.displayImage(image, imageUrl, true);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same URL is passed as both photo and thumbnail, and the viewer is opened
                    // read-only.
                    activity.startActivity(new Intent(activity, QuestionImageActivity.class)
                            .putExtra("QUESTION_PHOTO_URL", imageUrl)
                            .putExtra("QUESTION_THUMBNAIL_URL", imageUrl)
                            .putExtra("FROM_WHERE", QuestionImageActivity.READ_ONLY_SOURCE));
                }
            });
            container.addView(image);
        }
        if (!TextUtils.isEmpty(answer.getAudioUrl())) {
            TextView audio = new TextView(activity);
            // Only a label; nothing here plays the audio.
            audio.setText("[语音]");
            container.addView(audio);
        }
        // With neither image nor audio the container takes no space.
        container.setVisibility(container.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }
}
