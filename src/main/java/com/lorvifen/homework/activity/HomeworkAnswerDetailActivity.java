/*
 * Shows a homework's answers as swipeable pages with a numbered tab per page, and keeps later
 * answers behind a share gate. onCreate reads the HomeworkEntity from the intent, builds the pager
 * and tabs, and saves the entity to LocalDatabase. It then wires the listeners, prepares the share
 * manager and reads whether this book was already shared. Until shared is true, touching tab 4 or
 * higher, or flinging left from page index 2 onward, opens a dialog whose button starts sharing.
 * Reaching index 2 also locks sliding. A successful share marks the book shared locally, unlocks
 * sliding and refreshes the adapter.
 */
package com.lorvifen.homework.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import butterknife.BindString;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.entity.HomeworkEntity;
import com.lorvifen.homework.view.CustomViewPage;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import unnamed.AdoptDialog;
import unnamed.AnswerPagerAdapter;
import unnamed.LocalDatabase;
import unnamed.LogUtils;
import unnamed.ShareContent;
import unnamed.ToastUtil;
import unnamed.WxResponseEvent;

/**
 * 作业题目详情展示页面(左右滑动)(ViewPager)
 */
public class HomeworkAnswerDetailActivity extends BackActionBarActivity {

    private static final String TAG = "HomeworkAnswerDetailActivity";

    // views
    private CustomViewPage viewPager;

    private LinearLayout bottomLayout;

    private TabLayout tabLayout;

    private ImageView closeButton;

    private Button shareButton;

    /**
     * Rebuilt on each showShareDialog call unless it is currently showing.
     */
    private Dialog shareDialog;

    private PopupWindow popupWindow;

    // data
    private List<String> answers;

    /**
     * The touch, fling and page listeners read this flag when an event fires, so loading it after
     * setupListeners still takes effect.
     */
    private boolean shared = false;

    /**
     * Updated by onPageSelected; it restores the tab after a blocked tab touch and gates the fling
     * check.
     */
    private int currentPage;

    private int answerCount;

    private long bookId;

    private HomeworkEntity homework;

    // others
    private AnswerPagerAdapter pagerAdapter;

    /**
     * Created in initShare; it also receives activity results and WxResponseEvent instances.
     */
    private AdoptDialog shareManager;

    /**
     * Receives every touch through dispatchTouchEvent, so it sees swipes before the pager does.
     */
    private GestureDetector gestureDetector;

    @BindString(R.string.homework_share_title)
    String shareTitle; // 分享标题

    @BindString(R.string.homework_share_content)
    String shareContent; // 分享内容

    /**
     * Single taps flip this flag, and the getter and setter expose it; hideChrome and showChrome
     * do the actual showing and hiding.
     */
    private boolean chromeHidden = false;

    /**
     * 显示分享所需要的样式
     */
    private void share() {
        shareManager.show();
    }

    /**
     * 消失显示分享所需要的样式
     */
    private void dismissShareDialog() {
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
    }

    /**
     * 计算 needMeasure 显示在 parent 上方时的偏移
     */
    private int[] computePopupOffset(View parent, View needMeasure) {
        int[] offset = new int[2];
        int[] location = new int[2];
        parent.getLocationInWindow(location);
        needMeasure.measure(0, 0);
        int height = needMeasure.getMeasuredHeight();
        offset[0] = 0;
        offset[1] = location[1] - height;
        return offset;
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        viewPager = (CustomViewPage) findViewById(R.id.vp_answer_page);
        bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom_layout);
        tabLayout = (TabLayout) findViewById(R.id.tl_answer_index);
    }

    /**
     * 初始化 ViewPager 和题号标签
     */
    private void initPagerAndTabs() {
        // answerCount stays 0 when the entity has no answer list, so no tabs are added.
        if (answers != null) {
            answerCount = answers.size();
        }
        FragmentManager fm = getSupportFragmentManager();
        pagerAdapter = new AnswerPagerAdapter(fm, this, answers);
        viewPager.setAdapter(pagerAdapter);

        LayoutInflater layoutInflater = getLayoutInflater();
        // 渲染tabItem View
        for (int i = 0; i < answerCount; i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            // 自定义tabItem样式
            View v = layoutInflater.inflate(R.layout.item_homework_index_layout, null);
            tab.setCustomView(v);
            Button item = (Button) v.findViewById(R.id.bt_homework_index);
            item.setText((i + 1) + "");
            tabLayout.addTab(tab);
        }
    }

    private void setupListeners() {
        // The strip's child i is tab i, so starting at i = 3 covers the tabs labelled 4 and up;
        // the tabs must already exist, which is why initPagerAndTabs runs first.
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        // 未分享时，点击第4个及之后的题号会弹出分享框
        for (int i = 3; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes the touch so the tab is not selected, and the
                    // current page's tab is reselected. Once shared, false lets the tab behave
                    // normally.
                    boolean result = false;
                    if (!shared) {
                        showShareDialog();
                        try {
                            tabLayout.getTabAt(currentPage).select();
                        } catch (NullPointerException e) {
                        }
                        result = true;
                    }
                    return result;
                }
            });
        }
        // These two listeners keep the pager and the tabs in step in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        // 记录当前页，未分享时从第3页起禁止滑动
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                LogUtils.d(TAG, "current selected " + currentPage);
                if (!shared) {
                    // Indexes 0 and 1 slide freely; landing on index 2, the third answer, locks
                    // sliding. Nothing here unlocks it after sharing; onShareSuccess does that.
                    if (position >= 2) {
                        viewPager.setDisableSLide(CustomViewPage.SLIDE_LOCKED);
                    } else {
                        viewPager.setDisableSLide(0);
                    }
                }
            }
        });

        viewPager.setOnSlideListener(new CustomViewPage.OnSlideListener() {
            @Override
            public void onSlide() {
            }
        });

        gestureDetector = new GestureDetector(HomeworkAnswerDetailActivity.this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts only when horizontal travel exceeds vertical travel and is at
                // least 100 px. For example, x going from 500 to 380 gives 120, a leftward fling.
                // Only leftward flings from index 2 onward open the dialog while not shared.
                // Returning false keeps the event flowing.
                if (Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY())
                        && ((e1.getX() - e2.getX() >= 100 || e1.getX() - e2.getX() <= -100))) {
                    if (currentPage >= 2 && e1.getX() - e2.getX() >= 100 && !shared) {
                        showShareDialog();
                    }
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                LogUtils.d(TAG, "Single tap confirmed .");
                chromeHidden = !chromeHidden;
                return super.onSingleTapConfirmed(e);
            }

        });
    }

    /**
     * 显示分享所需的内容
     */
    private void initShare() {
        // 分享内容
        ShareContent content = new ShareContent.ShareInfoBuilder(homework.getShareUrl(), shareTitle, shareContent)
                .setIcon(R.drawable.homework_share_icon).build();
        // Failure and cancel both show the same failure toast; only onSuccess unlocks the pages.
        shareManager = new AdoptDialog(HomeworkAnswerDetailActivity.this, content, new AdoptDialog.ShareListener() {

            @Override
            public void onFailed() {
                ToastUtil.showShort("分享失败");
            }

            @Override
            public void onSuccess(int type) {
                HomeworkAnswerDetailActivity.this.onShareSuccess();
            }

            @Override
            public void onCanceled() {
                ToastUtil.showShort("分享失败");
            }
        });
    }

    /**
     * 分享成功后的操作
     */
    private void onShareSuccess() {
        // Records the share for bookId, and onCreate reads that record through isShared, so later
        // visits start unlocked. It then sets the flag, clears the slide lock and notifies the
        // adapter.
        MobclickAgent.onEvent(HomeworkAnswerDetailActivity.this, "share_success");
        ToastUtil.showShort("分享成功");
        // 本地标记为共享
        LocalDatabase.getInstance().setShared(bookId);
        shared = true;
        // 解锁
        viewPager.setDisableSLide(0);
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onRightItemClick(View rightItem) {
        share();
    }

    /**
     * 设置 chromeHidden 标记
     */
    public void setChromeHidden(Boolean hide) {
        chromeHidden = hide;
    }

    /**
     * 返回 chromeHidden 标记
     */
    public boolean isChromeHidden() {
        return chromeHidden;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_homework_answer_detail_layout;
    }

    public void showShareDialog() {
        // 已弹窗不再显示
        if (shareDialog == null || !shareDialog.isShowing()) {
            shareDialog = new Dialog(this, R.style.CustomDialog);
            View v = LayoutInflater.from(this).inflate(R.layout.dialog_homework_share, null);
            shareDialog.setContentView(v);
            shareButton = (Button) v.findViewById(R.id.bt_homework_dialog_share);
            shareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissShareDialog();
                    // share() is posted 100 ms after the dismissal instead of being called at
                    // once.
                    bottomLayout.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            share();
                        }
                    }, 100);
                    MobclickAgent.onEvent(HomeworkAnswerDetailActivity.this, "share_click_1");
                }
            });
            shareDialog.show();
            closeButton = (ImageView) v.findViewById(R.id.iv_homework_share_close);
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissShareDialog();
                }
            });
            shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Every dismissal, whether by the share button, the close icon or otherwise,
                    // brings back the action bar and bottom layout.
                    showChrome();
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the detector reports an event handled, the event is consumed here and never reaches
        // the pager or tabs.
        if (gestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only once initShare has created the share manager.
        if (shareManager != null) {
            shareManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // 获得本页面的展示数据
        Intent intent = getIntent();
        // The intent must carry the entity under "HOMEWORK_ENTITY", because the following lines
        // read from it right away.
        homework = intent.getParcelableExtra("HOMEWORK_ENTITY");
        answers = homework.getAnswers();
        bookId = homework.getBookId();
        setTitle(homework.getBookName());
        setRightIconRes(R.drawable.homework_share);
        initPagerAndTabs();

        LocalDatabase.getInstance().save(homework);
        setupListeners();

        // Needs homework, set above, for the share URL.
        initShare();
        shared = LocalDatabase.getInstance().isShared(bookId);

        MobclickAgent.onEvent(HomeworkAnswerDetailActivity.this, "scan_answer");
    }

    /**
     * Events that arrive before initShare are dropped.
     */
    public void onEvent(WxResponseEvent event) {
        if (shareManager != null) {
            shareManager.onEvent(event);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void hideChrome() {
        // Each method changes the bars only from the opposite state, so repeated calls do nothing.
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            hideActionBar();
            bottomLayout.setVisibility(View.GONE);
        }
    }

    public void showChrome() {
        if (bottomLayout.getVisibility() == View.GONE) {
            showActionBar();
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }
}
