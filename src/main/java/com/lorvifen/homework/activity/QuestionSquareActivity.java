/*
 * Hosts a QuestionSquareFragment whose list mode comes from the CURRENT_TYPE extra: 102 sets its
 * own title and a right-hand post icon, 103 sets another title, and other values get the default.
 * Activity results and ANSWER_GOT broadcasts are forwarded to the fragment. In type 102 the right
 * icon opens a photo picker, the first time after a hint dialog whose button opens the picker and
 * clears the hint flag. The receiver is registered in onCreate and unregistered in onDestroy, and
 * the picked path survives recreation through the saved state.
 */
package com.lorvifen.homework.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.fragment.QuestionSquareFragment;

import unnamed.PhotoPickerDialog;
import unnamed.PrefsHelper;
import unnamed.SimpleDialog;

public class QuestionSquareActivity extends BackActionBarActivity {
    private static final String TAG = "QuestionSquareActivity";

    private Context context;

    private FrameLayout contentLayout;
    /**
     * Stays 100 unless the intent supplies CURRENT_TYPE; only 102 and 103 get special handling
     * here.
     */
    private int currentType = 100;
    private String imagePath;
    private QuestionSquareFragment squareFragment;

    private static final String ANSWER_GOT_ACTION = "com.lorvifen.homework.ANSWER_GOT";
    private AnswerReceiver answerReceiver;

    class AnswerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // squareFragment is only null before onCreate has built it; the action check filters
            // out any other broadcast.
            if (squareFragment != null && intent.getAction().equals(ANSWER_GOT_ACTION)) {
                squareFragment.onAnswerGot(intent);
            }
        }
    }

    /**
     * Registers the answer receiver; it runs once in onCreate and is matched by unregisterReceiver
     * in onDestroy.
     */
    private void registerAnswerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ANSWER_GOT_ACTION);
        answerReceiver = new AnswerReceiver();
        registerReceiver(answerReceiver, filter);
    }

    /**
     * Opens the photo picker; the chosen path is kept in imagePath and survives recreation through
     * the saved state.
     */
    private void openPhotoPicker() {
        new PhotoPickerDialog() {

            @Override
            public void onPicked(String path) {
                imagePath = path;
            }
        }.show(QuestionSquareActivity.this, false, 8);
    }

    /**
     * 直接发帖的提示说明
     */
    private boolean showDirectPostHintIfNeeded() {
        // The flag defaults to true, so the hint shows until it is cleared, and it is only cleared
        // in the button handler.
        boolean show = PrefsHelper.getInstance().getFirstBoolean(
                "SHOW_DIRECT_SUBMIT_POST_DIALOG", true);
        if (show) {
            SimpleDialog dialog = new SimpleDialog(context);
            dialog.setImageResource(R.drawable.direct_submit_post_dialog);
            dialog.setBackgroundColor(Color.WHITE);
            dialog.setTitle("");
            dialog.setPositiveButton("知道了", new SimpleDialog.OnButtonClickListener() {

                @Override
                public void onButtonClick(Dialog dialog) {
                    dialog.dismiss();
                    openPhotoPicker();
                    PrefsHelper.getInstance().putFirstBoolean(
                            "SHOW_DIRECT_SUBMIT_POST_DIALOG", false).commit();
                }
            });
            dialog.createDialog().show();
        }
        // Tells onRight1Click whether the hint took over opening the picker; false means the
        // caller opens it directly.
        return show;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.question_square_similarly;
    }

    @Override
    protected void onRight1Click() {
        super.onRight1Click();
        // Only the type-102 screen has the right icon set in onCreate, so other types ignore the
        // click.
        if (currentType == 102) {
            boolean showDialog = showDirectPostHintIfNeeded();
            if (!showDialog) {
                openPhotoPicker();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded so the fragment also sees results for requests started through the activity.
        super.onActivityResult(requestCode, resultCode, data);
        if (squareFragment != null) {
            squareFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        contentLayout = (FrameLayout) findViewById(R.id.realContent);
        currentType = getIntent().getIntExtra("CURRENT_TYPE",
                100);
        if (currentType == 102) {
            setTitle("开小差");
            setRightIconRes(R.drawable.direct_submit_post_menu);
        } else if (currentType == 103) {
            setTitle("已解答的题目");
        }
        // replace swaps in a new fragment on every onCreate, including after recreation, so the
        // fragment always matches the current CURRENT_TYPE.
        squareFragment = QuestionSquareFragment.newInstance(currentType);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(R.id.realContent, squareFragment);
        ft.commit();
        registerAnswerReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(answerReceiver);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the picker path saved in onSaveInstanceState; it is null if nothing was picked.
        imagePath = savedInstanceState.getString("IMAGE_PATH");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("IMAGE_PATH", imagePath);
    }

}
