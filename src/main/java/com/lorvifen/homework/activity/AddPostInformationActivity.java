/*
 * Lets the user add details to a Post that arrives in the launching Intent under "POST". The post
 * and the layout container are handed to PostInfoHelper, which edits them and reports back through
 * a callback. On save the activity returns RESULT_OK with the post and closes. On update it sets
 * the same result but stays open. Activity results, for example from screens the helper launches,
 * are passed on to the helper.
 */
package com.lorvifen.homework.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.basicclass.Post;

import unnamed.PostInfoHelper;

public class AddPostInformationActivity extends BackActionBarActivity {

    /**
     * Comes from the "POST" extra and is null when the launching Intent has no such extra.
     */
    private Post post;
    private View infoParent;
    private PostInfoHelper postInfoHelper;

    /**
     * Must run before setupPostInfoHelper, because the helper is built with infoParent.
     */
    private void initContentView(){
        infoParent = findViewById(R.id.llAddPostInfoParent);
    }

    private void setupPostInfoHelper(){
        postInfoHelper = new PostInfoHelper(infoParent, post, this);
        postInfoHelper.setCallback(new PostInfoHelper.Callback() {
            @Override
            public void onPostSaved(Post post) {
                // Saving returns the post to the caller under the same "POST" key it came in with,
                // and then closes this screen.
                Intent data = new Intent();
                data.putExtra("POST", post);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onPostDeleted(Post post) {}

            @Override
            public void onPostUpdated(Post post) {
                // An update only records the result without finishing, so the caller gets the
                // latest updated post whenever the user later leaves the screen.
                Intent data = new Intent();
                data.putExtra("POST", post);
                setResult(RESULT_OK, data);
            }

            @Override
            public void onPostChanged(Post post) {}
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_post_information;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Assumes setupPostInfoHelper already ran; a result arriving before onCreate finished would
        // hit a null helper.
        postInfoHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle("补充信息");

        post = getIntent().getParcelableExtra("POST");

        // The view lookup has to come before the helper is built, because the helper takes
        // infoParent in its constructor.
        initContentView();
        setupPostInfoHelper();
    }

}
