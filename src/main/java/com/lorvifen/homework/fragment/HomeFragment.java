/*
 * Home tab screen: initViews wires the camera, history, skin, correction and homework buttons, and
 * refreshLatestActivity fills a campaign banner from the host MainActivity. The banner is
 * refreshed in loadData, onResume and on each LatestActivity event from the EventBus, which the
 * fragment joins in onCreate and leaves in onDestroy. The preference SKIN_HOME_TIPS records that
 * the skin picker was opened; until then showSkinTips slides the skin button in. The preference
 * HOMEWORK_ENTER decides between that hint and the homework button, and which screen the button
 * opens.
 */
package com.lorvifen.homework.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.BackActionBarActivity;
import com.lorvifen.homework.activity.BrowserNewActivity;
import com.lorvifen.homework.activity.CameraActivity;
import com.lorvifen.homework.activity.HomeworkManualSearchActivity;
import com.lorvifen.homework.activity.HomeworkSearchMainActivity;
import com.lorvifen.homework.activity.MainActivity;
import com.lorvifen.homework.activity.QuestionDiscusBoardActivity;
import com.lorvifen.homework.activity.QuestionHistoryActivity;
import com.lorvifen.homework.activity.QuestionSquareActivity;
import com.lorvifen.homework.activity.SkinActivity;
import com.lorvifen.homework.activity.ViewPostsOfACertainUserActivity;
import com.lorvifen.homework.utils.LejentUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import de.greenrobot.event.EventBus;

import unnamed.AnalyticsFacade;
import unnamed.LatestActivity;
import unnamed.PreferenceKeys;
import unnamed.PrefsHelper;

public class HomeFragment extends TabHostBaseFragment {
    private Button changeSkinButton;
    private Button correctionButton;
    /**
     * Last campaign taken from a MainActivity host; if the host is some other activity the
     * previous value is kept and shown.
     */
    private LatestActivity latestActivity;
    private LinearLayout latestActivityLayout;
    private TextView latestActivityTitle;
    private Button questionHistoryButton;
    private Button homeworkEnterButton;
    private ImageButton newQuestionButton;

    /**
     * Marks the hint as seen first, then slides the button left by its own width over 400 ms and
     * opens SkinActivity when the slide ends.
     */
    private void openSkinPicker() {
        this.changeSkinButton.clearAnimation();
        PrefsHelper.getInstance().putFirstBoolean("SKIN_HOME_TIPS", true).commit();
        // Before layout the width is 0, so LejentUtils.toPx(350) supplies the distance instead.
        int width = this.changeSkinButton.getWidth();
        if (width <= 0) {
            width = LejentUtils.toPx(350);
        }
        // Moves x from 0 to minus the width, for example 0 to -300 for a 300-pixel button, which
        // puts it fully past the left edge.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(this.changeSkinButton, "x", new float[]{0.0f, (float) (0 - width)});
        animator.setDuration(400);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The fragment may have been detached during the 400 ms slide; without this check
                // startActivity would run with no host.
                FragmentActivity activity = HomeFragment.this.getActivity();
                if (activity != null) {
                    HomeFragment.this.startActivity(new Intent(activity, SkinActivity.class));
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
        // Posting starts the animator from the view's message queue, after pending layout work.
        this.changeSkinButton.post(new Runnable() {
            @Override
            public void run() {
                animator.start();
            }
        });
    }

    /**
     * Runs only while SKIN_HOME_TIPS is false: makes the button visible and slides it in from
     * minus its width to 0 over 800 ms, the reverse of openSkinPicker.
     */
    private void showSkinTips() {
        if (!PrefsHelper.getInstance().getFirstBoolean("SKIN_HOME_TIPS", false)) {
            this.changeSkinButton.setVisibility(View.VISIBLE);
            int width = this.changeSkinButton.getWidth();
            if (width <= 0) {
                width = LejentUtils.toPx(350);
            }
            final ObjectAnimator animator = ObjectAnimator.ofFloat(this.changeSkinButton, "x", new float[]{(float) (0 - width), 0.0f});
            animator.setDuration(800);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            this.changeSkinButton.post(new Runnable() {
                @Override
                public void run() {
                    animator.start();
                }
            });
        }
    }

    private void openCamera() {
        Intent intent = new Intent(getActivity(), CameraActivity.class);
        intent.setFlags(67108864);
        intent.putExtra("SOURCE", "home_activity");
        startActivity(intent);
    }

    /**
     * Does nothing until initViews has bound the layout. A null or invalid campaign hides the
     * banner with INVISIBLE, so its space stays; a valid one is shown only for display type 1, and
     * its title and click handler are set again on every refresh.
     */
    private void refreshLatestActivity() {
        FragmentActivity activity = getActivity();
        if (this.latestActivityLayout != null) {
            if (activity != null && (activity instanceof MainActivity)) {
                this.latestActivity = ((MainActivity) activity).getLatestActivity();
            }
            if (this.latestActivity == null || !this.latestActivity.isValid()) {
                this.latestActivityLayout.setVisibility(View.INVISIBLE);
                return;
            }
            this.latestActivityLayout.setVisibility(this.latestActivity.getDisplayType() == 1 ? View.VISIBLE : View.INVISIBLE);
            this.latestActivityTitle.setText(this.latestActivity.getTitle());
            this.latestActivityLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity activity = HomeFragment.this.getActivity();
                    if (activity != null) {
                        // The event name carries the campaign id, e.g. id 12 gives
                        // activity_clicked_12; the field is read at click time, so a later refresh
                        // changes which campaign the click uses.
                        AnalyticsFacade.trackEvent("activity_clicked_" + HomeFragment.this.latestActivity.getActivityId(), HomeFragment.this);
                            // Action type picks the target: 1 opens the browser with all share
                            // extras, 2 the discussion board for the post, 3 official posts, 4 the
                            // question square with CURRENT_TYPE 102; any other value does nothing.
                            switch (HomeFragment.this.latestActivity.getActionType()) {
                            case 1:
                                Bundle bundle = new Bundle();
                                bundle.putString("TARGET_URL", HomeFragment.this.latestActivity.getTargetUrl());
                                bundle.putString("SHARE_TITLE", HomeFragment.this.latestActivity.getShareTitle());
                                bundle.putString("SHARE_CONTENT", HomeFragment.this.latestActivity.getShareContent());
                                bundle.putString("SHARE_TARGET_URL", HomeFragment.this.latestActivity.getShareTargetUrl());
                                bundle.putString("SHARE_IMAGE", HomeFragment.this.latestActivity.getShareImage());
                                // SHARE_ABLE is true only for share flag 1.
                                boolean z = HomeFragment.this.latestActivity.getShareFlag() == 1;
                                bundle.putBoolean("SHARE_ABLE", z);
                                bundle.putInt("ACTIVITY_ID", HomeFragment.this.latestActivity.getActivityId());
                                bundle.putInt("SHARE_FROM", 2);
                                bundle.putInt(PreferenceKeys.adRef, 2);
                                HomeFragment.this.startActivity(new Intent(activity, BrowserNewActivity.class).putExtras(bundle));
                                return;
                            case 2:
                                Intent intent = new Intent(new Intent(activity, QuestionDiscusBoardActivity.class).putExtra("POST_ID", HomeFragment.this.latestActivity.getPostId()));
                                // Share extras go with the post only when the share flag is 1;
                                // otherwise the board gets just POST_ID.
                                if (HomeFragment.this.latestActivity.getShareFlag() == 1) {
                                    intent.putExtra("ACTIVITY_ID", HomeFragment.this.latestActivity.getActivityId());
                                    intent.putExtra("SHARE_ABLE", true);
                                    intent.putExtra("SHARED_URL_FROM_LATEST_ACTIVITY", HomeFragment.this.latestActivity.getShareTargetUrl());
                                    intent.putExtra("SHARE_FROM", 2);
                                }
                                HomeFragment.this.startActivity(intent);
                                return;
                            case 3:
                                HomeFragment.this.startActivity(new Intent(activity, ViewPostsOfACertainUserActivity.class).putExtra("OFFICIAL_POST", true));
                                return;
                            case 4:
                                HomeFragment.this.startActivity(new Intent(activity, QuestionSquareActivity.class).putExtra("CURRENT_TYPE", 102));
                                return;
                            default:
                                return;
                        }
                    }
                }
            });
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main_new;
    }

    @Override
    protected void initViews(View contentView) {
        this.newQuestionButton = (ImageButton) contentView.findViewById(R.id.imbActivityMainNewQuestion);
        this.changeSkinButton = (Button) contentView.findViewById(R.id.btnChangeSkin);
        this.latestActivityLayout = (LinearLayout) contentView.findViewById(R.id.llLatestActivityAll);
        this.latestActivityTitle = (TextView) contentView.findViewById(R.id.tvLatestActivityTitle);
        this.questionHistoryButton = (Button) contentView.findViewById(R.id.btnQuestionHistory);
        this.homeworkEnterButton=(Button)contentView.findViewById(R.id.bt_homework_enter);
        this.newQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeFragment.this.openCamera();
            }
        });
        correctionButton = (Button) contentView.findViewById(R.id.btn_gotoCorrection);
        // The correction entry exists only for that exact channel string; every other channel gets
        // GONE, so it takes no space.
        if (TextUtils.equals(LejentUtils.getChannel(), "cn_afanti_zuoyeba")) {
            correctionButton.setVisibility(View.VISIBLE);
            correctionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), CameraActivity.class).putExtra("FROM_WHERE", 15));
                }
            });
        } else {
            correctionButton.setVisibility(View.GONE);
        }
        this.questionHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeFragment.this.startActivity(new Intent(HomeFragment.this.getActivity(), QuestionHistoryActivity.class));
            }
        });
        this.changeSkinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeFragment.this.openSkinPicker();
            }
        });
        ((BackActionBarActivity) getActivity()).setStatusBarHoldView(contentView.findViewById(R.id.statusbar_home));
        homeworkEnterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsFacade.trackEvent("enter_winter_homework_click", null);
                // HOMEWORK_ENTER 1 opens the search screen and 2 the manual search; any other
                // value only records the event.
                if (PrefsHelper.getInstance().getFirstInt("HOMEWORK_ENTER", 0) == 1) {

                    getActivity().startActivity(new Intent(getActivity(), HomeworkSearchMainActivity.class));

                } else if (PrefsHelper.getInstance().getFirstInt("HOMEWORK_ENTER", 0) == 2) {
                    getActivity().startActivity(new Intent(getActivity(), HomeworkManualSearchActivity.class));
                }
            }
        });
        // 0 shows the skin hint instead; any other value shows the homework button, e.g. 2 shows
        // it with no hint.
        if (PrefsHelper.getInstance().getFirstInt("HOMEWORK_ENTER", 0) == 0) {
            showSkinTips();
        } else {
            homeworkEnterButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void loadData() {
        refreshLatestActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so LatestActivity events can arrive before the
        // views exist, which is why onEvent and refreshLatestActivity check for unbound views.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The posted object itself is not used; the banner is re-read from the host MainActivity.
     */
    public void onEvent(LatestActivity latestActivity) {
        refreshLatestActivity();
        // The home data that brings the campaign also sets HOMEWORK_ENTER, after initViews read it.
        if (this.homeworkEnterButton != null && PrefsHelper.getInstance().getFirstInt("HOMEWORK_ENTER", 0) != 0) {
            homeworkEnterButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshLatestActivity();
        // Once the hint flag is set, e.g. after openSkinPicker slid the button away, it is removed
        // with GONE.
        if (PrefsHelper.getInstance().getFirstBoolean("SKIN_HOME_TIPS", false)) {
            this.changeSkinButton.setVisibility(View.GONE);
        }
    }
}
