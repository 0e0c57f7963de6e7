/*
 * Shows the picture at IMAGE_PATH, then gives the form to a PostInfoHelper built over the
 * llAddPostInfoParent layout and told the image path and a post target. The target starts at 3 for
 * a correction and 1 for help. The radio group, shown only for help, switches the target between 1
 * and 2. The helper reports back through a Callback: a saved post closes the screen with that post
 * as the result, and an updated post has its question stored locally by keepQuestion. Activity
 * results are passed on to the helper, so it must exist before any result arrives.
 */
package com.lorvifen.homework.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.basicclass.Question;
import com.lorvifen.homework.utils.UserInfo;

import unnamed.BitmapUtils;
import unnamed.LocalDatabase;
import unnamed.PostInfoHelper;
import unnamed.ToastUtil;

/**
 * Posts a cropped picture for help (classmates or a teacher) or for a correction (批改), with a
 * description and a voice note. Reads IMAGE_PATH (String) and IS_GOTO_CORRECTION (boolean). The new
 * post and its picture are kept in the local database, so the question history lists them.
 */
public class SubmitQuestionActivity extends BackActionBarActivity {

    /**
     * Read once in onCreate from the intent; keepQuestion later stores it as the question's
     * picture.
     */
    private String imagePath;
    /**
     * False when the extra is absent, so the screen falls back to the help flow.
     */
    private boolean correction;
    private PostInfoHelper postInfoHelper;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_submit_question;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imagePath = getIntent().getStringExtra("IMAGE_PATH");
        correction = getIntent().getBooleanExtra("IS_GOTO_CORRECTION", false);
        setActionBarTitle(correction ? "作业批改" : "求助");

        ((ImageView) findViewById(R.id.ivSubmitQuestionPicture)).setImageBitmap(BitmapUtils.decodeFile(imagePath));
        ((TextView) findViewById(R.id.tvSubmitQuestionHint)).setText(correction
                ? "老师会批改这页作业，说说哪里需要看" : "说说哪里不会，同学和老师会来帮你");
        RadioGroup targets = (RadioGroup) findViewById(R.id.rgSubmitQuestionTarget);
        // Corrections have no choice of audience; with the group hidden its listener never fires,
        // so the target stays 3.
        targets.setVisibility(correction ? View.GONE : View.VISIBLE);

        postInfoHelper = new PostInfoHelper(findViewById(R.id.llAddPostInfoParent), null, this);
        postInfoHelper.setImagePath(imagePath);
        // Set before the listener is attached, so an untouched group keeps this starting value.
        postInfoHelper.setPostTarget(correction ? 3 : 1);
        targets.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the teacher button gives target 1, including -1 when
                // the check is cleared.
                postInfoHelper.setPostTarget(checkedId == R.id.rbSubmitQuestionTeacher ? 2 : 1);
            }
        });
        postInfoHelper.setCallback(new PostInfoHelper.Callback() {
            @Override
            public void onPostSaved(Post post) {
                ToastUtil.show(correction ? "已提交批改" : "求助已发布");
                // The result is set before finish so the caller receives the saved post as the
                // POST extra.
                setResult(RESULT_OK, new Intent().putExtra("POST", post));
                finish();
            }

            @Override
            public void onPostDeleted(Post post) {
            }

            @Override
            public void onPostUpdated(Post post) {
                keepQuestion(post);
            }

            @Override
            public void onPostChanged(Post post) {
            }
        });
    }

    /** Stores the picture as the post's question, so the history shows it with its photo and time. */
    private void keepQuestion(Post post) {
        // A post parsed without image_search_id carries -1, so this check skips it and nothing is
        // written.
        if (post.getSearchResultQuestionId() <= 0) {
            return;
        }
        // The database is opened for the current user id, so the question lands in that user's
        // history.
        LocalDatabase db = LocalDatabase.open(getApplicationContext(), "video_storage", UserInfo.getInstance().userID);
        // Inserts only when no question with this search id exists, so repeated updates of the
        // same post add no duplicates.
        if (db.getQuestion(post.getSearchResultQuestionId()) == null) {
            // State 0 is the waiting-for-answer state, and the creation time is now rather than
            // the post's time.
            Question question = new Question(imagePath, System.currentTimeMillis(), UserInfo.getInstance().userID,
                    UserInfo.getInstance().getInstallId(), 0);
            question.setSearchResultQuestionId(post.getSearchResultQuestionId());
            db.saveQuestion(question);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after the base class has seen the result; postInfoHelper is set in onCreate, which
        // has run before any result is delivered.
        postInfoHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
