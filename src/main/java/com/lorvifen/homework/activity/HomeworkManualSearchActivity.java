/*
 * Lets the user pick a grade and a subject and type a book name and publisher, then opens the
 * search result screen with those values. onCreate restores the last grade, subject, book name and
 * publisher from preferences and builds one selectable label per subject in three rows. It then
 * wires the listeners and opens a grade dialog when no grade is stored. The chosen subject is held
 * in subject and selectedSubjectView, and the grade is set by the dialog callback. A global layout
 * listener watches the visible window frame to slide the form up when the soft keyboard appears,
 * and a delayed handler message slides it back after the keyboard hides.
 */
package com.lorvifen.homework.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import butterknife.BindColor;
import butterknife.BindDimen;
import butterknife.BindDrawable;
import butterknife.BindView;
import butterknife.OnClick;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.dialog.SetGradeDialog;
import com.lorvifen.homework.utils.LejentUtils;

import unnamed.AnalyticsFacade;
import unnamed.PrefsHelper;
import unnamed.ToastUtil;

public class HomeworkManualSearchActivity extends BackActionBarActivity {

    /**
     * Message id that handler treats as "slide the form back"; it is sent SCROLL_BACK_DELAY ms
     * (250) after the keyboard is seen to hide.
     */
    private final static int MSG_SCROLL_BACK = 19;
    private final static int SCROLL_BACK_DELAY = 250;

    @BindView(R.id.statusbar_standard_header)
    View statusBar;
    String grade;
    @BindView(R.id.header_subject)
    TextView headerSubject;
    @BindView(R.id.ll_scroll_space)
    LinearLayout llScrollSpace;
    @BindView(R.id.ll_holder)
    LinearLayout llHolder;
    @BindView(R.id.fl_subject_first)
    FrameLayout subjectFirst;
    @BindView(R.id.fl_subject_second)
    FrameLayout subjectSecond;
    @BindView(R.id.fl_subject_third)
    FrameLayout subjectThird;
    @BindView(R.id.iv_bookname)
    ImageView ivBookName;
    @BindView(R.id.iv_publish)
    ImageView ivPublish;
    @BindView(R.id.bt_homework_manual_search)
    Button btSearch;
    @BindView(R.id.et_book_name)
    EditText etBookName;
    @BindView(R.id.et_publish)
    EditText etBookPublish;
    String subject;
    private String tag = this.getClass().getSimpleName();
    /**
     * The one subject label currently drawn as selected, kept so its style can be reset when
     * another label is clicked; null until a stored subject matches or a label is clicked.
     */
    private View selectedSubjectView;
    private TextView historyView;
    String[] subjectNames;
    @BindColor(R.color.title_text_color)
    int txtColorNormal;
    @BindDimen(R.dimen.search_item_button_height)
    int btHeight;
    @BindDimen(R.dimen.search_item_button_width)
    int btWidth;
    @BindDimen(R.dimen.search_info_size)
    int txtSize;
    @BindDrawable(R.drawable.shape_item_subject_bg)
    Drawable unselect;
    @BindDrawable(R.drawable.shape_item_subject_selected_bg)
    Drawable selected;
    private String bookName;
    private String publishName;

    /**
     * Needs subjectNames, subject and the bound row views set first. index % 3 picks start, center
     * or end gravity inside a row, and index decides the row: 0–2 first, 3–5 second, 6 and up
     * third. For example, index 4 lands centered in subjectSecond.
     */
    private void addSubjectButtons() {

        FrameLayout.LayoutParams params;
        int index = 0;
        for (String subjectName : subjectNames) {
            params = new FrameLayout.LayoutParams(btWidth, btHeight);
            TextView btn = new TextView(this);
            btn.setText(subjectName);
            btn.setGravity(Gravity.CENTER);
            // Text size is fixed at 15 dip.
            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 + 2);

            if (index % 3 == 0) {
                params.gravity = Gravity.START;
            } else if (index % 3 == 1) {
                params.gravity = Gravity.CENTER;
            } else if (index % 3 == 2) {
                params.gravity = Gravity.END;
            }
            btn.setLayoutParams(params);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSubjectSelected(view);
                }
            });

            // A label whose text equals the restored subject starts selected; with an empty stored
            // subject no label matches and none is highlighted.
            if (TextUtils.equals(subject, subjectName)) {
                selectedSubjectView = btn;
                updateSubjectStyle(btn, true);
            } else {
                updateSubjectStyle(btn, false);
            }

            if (index < 3) {
                subjectFirst.addView(btn);
            } else if (index < 6) {
                subjectSecond.addView(btn);
            } else {
                subjectThird.addView(btn);
            }
            index++;
        }
    }

    /**
     * Selected means white text on the selected drawable, unselected means txtColorNormal on the
     * plain drawable; target is cast to TextView, so only subject labels may be passed.
     */
    private void updateSubjectStyle(View target, boolean selectedState) {
        target.setBackgroundDrawable(selectedState ? selected : unselect);
        ((TextView) target).setTextColor(selectedState ? Color.WHITE : txtColorNormal);
    }

    /**
     * Resets the previous label first so at most one label looks selected, then stores the clicked
     * label's text as subject, which the search button checks and saves.
     */
    private void onSubjectSelected(View target) {

        if (selectedSubjectView != null) {
            updateSubjectStyle(selectedSubjectView, false);
        }
        selectedSubjectView = target;
        updateSubjectStyle(target, true);

        subject = ((TextView) target).getText().toString();
    }

    /**
     * Must run after historyView is looked up in onCreate and the views are bound.
     */
    private void setupListeners() {
        //历史记录被点击
        historyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsFacade.trackEvent("history_click", HomeworkManualSearchActivity.this);
                Intent intent = new Intent(HomeworkManualSearchActivity.this, HomeworkSearchResultActivity.class)
                        .putExtra(HomeworkSearchResultActivity.ACTIVITY_TYPE, HomeworkSearchResultActivity.TYPE_HISTORY);
                startActivity(intent);
            }
        });

        //搜索按钮被点击
        btSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Grade is checked before subject, so with both empty only the grade prompt is
                // shown and no search starts.
                if (TextUtils.isEmpty(grade)) {
                    ToastUtil.show("请选择年级");
                    return;
                }
                if (TextUtils.isEmpty(subject)) {
                    ToastUtil.show("请选择学科");
                    return;
                }
                AnalyticsFacade.trackEvent("search_click", null);
                //获取当前的书名和出版社信息
                bookName = LejentUtils.getInputText(etBookName);
                publishName = LejentUtils.getInputText(etBookPublish);

                // All four values are saved before launching so the next onCreate restores them,
                // including empty book or publisher text.
                PrefsHelper.getInstance().putFirstString("homework_grade", grade)
                        .putFirstString("homework_subject", subject)
                        .putFirstString("pre_book_name", bookName)
                        .putFirstString("pre_publish", publishName)
                        .commit();

                // The results screen receives the same four values as extras together with the
                // search activity type.
                Intent intent = new Intent(HomeworkManualSearchActivity.this, HomeworkSearchResultActivity.class);
                intent.putExtra(HomeworkSearchResultActivity.ACTIVITY_TYPE, HomeworkSearchResultActivity.TYPE_SEARCH);
                intent.putExtra("search_type", 2);
                intent.putExtra("grade", grade);
                intent.putExtra("subject", subject);
                intent.putExtra("book_name", bookName);
                intent.putExtra("publish_name", publishName);
                startActivity(intent);
            }
        });

        //编辑框获取焦点时切换图标
        etBookName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Each input swaps its icon between a focused and a normal image as focus enters
                // or leaves.
                if (hasFocus)
                    ivBookName.setImageResource(R.drawable.bookname);
                else
                    ivBookName.setImageResource(R.drawable.bookname_normal);
            }
        });
        etBookPublish.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    ivPublish.setImageResource(R.drawable.publish_selecte);
                else
                    ivPublish.setImageResource(R.drawable.publish_normal);
            }
        });
    }

    /**
     * 设置年级
     */
    private void showGradeDialog() {
        // 年级选择对话框
        SetGradeDialog grade_dialog = new SetGradeDialog(new SetGradeDialog.OnGradeSelectedListener() {
            @Override
            public void onGradeSelected(String _grade) {
                // The dialog gets the current grade as its starting value; a choice updates the
                // field, the header text and the stored preference, so the search check then
                // passes.
                grade = _grade;
                headerSubject.setText(grade);
                PrefsHelper.getInstance().putFirstString("homework_grade", grade).commit();
            }
        }, grade);
        grade_dialog.show(getFragmentManager(), "SetGradeDialog");
    }

    private void setupKeyboardListener() {
        // Must run after the layout is set, since it takes the first child of the content frame.
        rootView = ((FrameLayout) findViewById(android.R.id.content)).getChildAt(0);

        // 根据可见区域变化判断软键盘的显示与隐藏，并相应移动布局
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int visibleBottom = getVisibleFrameBottom();
                // Work happens only when the visible bottom changes; lastVisibleBottom starts at
                // 0, so the first layout pass is always evaluated.
                if (visibleBottom != lastVisibleBottom) {
                    int height = rootView.getRootView().getHeight();
                    int diff = height - visibleBottom;
                    // A covered gap larger than a quarter of the screen counts as keyboard shown.
                    // With height 1920 and visible bottom 1100, diff is 820 > 480, so it is shown;
                    // with bottom 1800, diff is 120, so it is hidden.
                    if (diff > height / 4) {
                        keyboardShowTime = System.currentTimeMillis();
                        // scrolling keeps the form from sliding up again while it is already up;
                        // it moves up by llHolder's current height.
                        if (!scrolling) {
                            int holderHeight = llHolder.getHeight();
                            llScrollSpace.animate().translationYBy(-holderHeight);
                            scrolling = true;
                        }
                    } else {
                        keyboardHideTime = System.currentTimeMillis();
                        // The slide back is deferred, and the handler checks the two timestamps,
                        // so a keyboard that reappears within 250 ms updates keyboardShowTime and
                        // cancels the return.
                        handler.sendEmptyMessageDelayed(MSG_SCROLL_BACK, SCROLL_BACK_DELAY);
                    }

                    lastVisibleBottom = visibleBottom;
                }
            }
        });
    }

    /**
     * Created during field initialisation of the activity, so it runs messages on the main
     * thread's looper.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCROLL_BACK: {
                    // The form returns only if the latest hide happened after the latest show.
                    long diff = keyboardHideTime - keyboardShowTime;
                    if (diff > 0) {
                        // translationY(0) restores the original position however far the form had
                        // moved.
                        llScrollSpace.animate().translationY(0);
                        scrolling = false;
                    }
                }
                break;
                default:
                    super.handleMessage(msg);
                    break;
            }

        }
    };

    /**
     * True while the form is slid up; set by the layout listener and cleared by handler.
     */
    volatile boolean scrolling = false;
    private View rootView;
    private int lastVisibleBottom;
    private long keyboardShowTime;
    private long keyboardHideTime;

    /**
     * Fills a fresh Rect with the window's visible display frame and returns its bottom edge.
     */
    private int getVisibleFrameBottom() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        return r.bottom;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_homework_manual_search;
    }

    @OnClick(R.id.manual_search_back)
    public void onBackClick() {
        finish();
    }

    @OnClick(R.id.header_subject)
    public void showSetGradeDialog(View v) {
        showGradeDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        hideActionBar();
        setStatusBarHoldView(statusBar);
        // Empty strings mean nothing was stored; grade and subject then stay empty until the user
        // chooses.
        grade = PrefsHelper.getInstance().getFirstString("homework_grade", "");
        subject = PrefsHelper.getInstance().getFirstString("homework_subject", "");
        subjectNames = getResources().getStringArray(R.array.question_detail_subject_array);
        bookName = PrefsHelper.getInstance().getFirstString("pre_book_name", "");
        publishName = PrefsHelper.getInstance().getFirstString("pre_publish", "");
        scroller = new Scroller(this);
        historyView = (TextView) findViewById(R.id.tv_manual_history);
        historyView.setText(Html.fromHtml(getResources().getString(R.string.homework_manual_history)));

        // Order matters: subject and subjectNames must be loaded before the labels are built, and
        // historyView must be found before setupListeners.
        addSubjectButtons();
        setupListeners();
        grade = PrefsHelper.getInstance().getFirstString("homework_grade", "");

        if (!TextUtils.isEmpty(grade)) {
            headerSubject.setText(grade);
        }

        // With no stored grade, the grade dialog opens at once.
        if (TextUtils.isEmpty(grade)) {
            showGradeDialog();
        }

        // Prefills the inputs with the last searched book name and publisher, when present.
        if (!TextUtils.isEmpty(bookName))
            etBookName.setText(bookName);
        if (!TextUtils.isEmpty(publishName))
            etBookPublish.setText(publishName);

        setupKeyboardListener();
    }

    Scroller scroller;
}
