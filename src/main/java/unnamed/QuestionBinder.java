/*
 * Static helpers that fill a QuestionViewHolder from a question, a post or both, where either may
 * be null. bind makes the thumbnail visible through the caller's callback, wires a tap that opens
 * the image screen with the image chosen at tap time, and shows or hides the post's text block.
 * bindMeta joins the non-empty parts into one line.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.lorvifen.homework.activity.QuestionImageActivity;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.basicclass.Question;

import java.io.File;

/** Fills the question row: the photo (a tap opens it full size), the post's text and the question's grade and subject. */
public class QuestionBinder {

    public static void bind(QuestionViewHolder holder, final Question question, final Post post,
                            final Activity activity, QuestionViewCallback callback) {
        callback.showView(holder.thumbnailButton);
        holder.thumbnailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, QuestionImageActivity.class);
                // The stored local file, checked for existence at tap time, is preferred over any
                // remote URL.
                String localPath = question != null ? question.getImagePath() : null;
                if (localPath != null && new File(localPath).exists()) {
                    intent.putExtra("imageUrl", localPath);
                } else {
                    // The remote fallback is the question's own URL when it is non-empty,
                    // otherwise the post's photo URL, which may itself be empty.
                    String url = question != null && !TextUtils.isEmpty(question.getImageUrl())
                            ? question.getImageUrl() : post != null ? post.getPhotoUrl() : null;
                    if (url == null) {
                        // With no local file and no URL, the tap does nothing.
                        return;
                    }
                    intent.putExtra("QUESTION_PHOTO_URL", url);
                    // The same URL goes out as both the full image and the thumbnail.
                    intent.putExtra("QUESTION_THUMBNAIL_URL", url);
                }
                activity.startActivity(intent);
            }
        });
        if (post != null && !TextUtils.isEmpty(post.getQuestionInformation())) {
            holder.postInfoText.setText(post.getQuestionInformation());
            holder.postInfoLayout.setVisibility(View.VISIBLE);
        } else {
            // Hidden explicitly, so a holder bound earlier does not keep another post's text.
            holder.postInfoLayout.setVisibility(View.GONE);
        }
    }

    /** Grade, subject and knowledge point of an answered question (or of the post). */
    public static void bindMeta(QuestionViewHolder holder, Question question, Post post, Activity activity) {
        StringBuilder meta = new StringBuilder();
        String grade = question != null ? question.getGrade() : post != null ? post.getGrade() : null;
        String subject = question != null ? question.getSubject() : post != null ? post.getSubject() : null;
        // Only a question supplies a knowledge point.
        String point = question != null ? question.getKnowledgePoint() : null;
        // Empty parts are skipped, so separators only sit between present parts. For example,
        // grade "G7", an empty subject and point "P" give "G7 · P"; if all are empty, the line is
        // hidden.
        for (String part : new String[]{grade, subject, point}) {
            if (!TextUtils.isEmpty(part)) {
                if (meta.length() > 0) {
                    meta.append(" · ");
                }
                meta.append(part);
            }
        }
        holder.metaText.setText(meta);
        holder.metaText.setVisibility(meta.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
