package com.lorvifen.homework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.HomeworkAnswerDetailActivity;
import com.lorvifen.homework.activity.HomeworkFeedbackActivity;
import com.lorvifen.homework.activity.HomeworkManualSearchActivity;
import com.lorvifen.homework.activity.HomeworkSearchMainActivity;
import com.lorvifen.homework.activity.HomeworkSearchResultActivity;
import com.lorvifen.homework.activity.MainActivity;
import com.lorvifen.homework.entity.HomeworkEntity;
import com.lorvifen.homework.view.CustomViewPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import unnamed.PrefsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Workbook answers by barcode, by grade/subject (with history), the answer pages, feedback. */
@RunWith(AppTestRunner.class)
public class HomeworkSearchTest {

    @Before
    public void setUp() {
        TestSupport.server();
    }

    @Test
    public void barcodeSearchOpensAnswerPages() {
        HomeworkSearchResultActivity result = searchBarCode("9787107123450");
        ListView list = list(result);
        TestSupport.waitFor(() -> !books(list).isEmpty());
        assertEquals("数学 八年级上册 课时练", books(list).get(0).getBookName());

        HomeworkAnswerDetailActivity detail = openRow(result, list, 0);
        CustomViewPage pager = (CustomViewPage) detail.findViewById(R.id.vp_answer_page);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((TabLayout) detail.findViewById(R.id.tl_answer_index)).getTabCount());
        TestSupport.waitFor(() -> pager.findViewById(R.id.pv_homework_answer) != null);
    }

    @Test
    public void manualSearchFiltersAndIsKeptInHistory() {
        HomeworkSearchMainActivity main = fromHome();
        main.findViewById(R.id.tv_manual_search).performClick();
        HomeworkManualSearchActivity manual = open(main, HomeworkManualSearchActivity.class);
        // No grade chosen yet: the grade dialog opens by itself.
        TestSupport.waitFor(() -> manual.getFragmentManager().findFragmentByTag("SetGradeDialog") != null);
        DialogFragment gradeDialog = (DialogFragment) manual.getFragmentManager().findFragmentByTag("SetGradeDialog");
        ListView grades = ((AlertDialog) gradeDialog.getDialog()).getListView();
        grades.performItemClick(null, indexOf(grades.getAdapter(), "初二"), 0);
        assertEquals("初二", ((TextView) manual.findViewById(R.id.header_subject)).getText().toString());
        subject(manual, "英语").performClick();
        manual.findViewById(R.id.bt_homework_manual_search).performClick();

        HomeworkSearchResultActivity result = open(manual, HomeworkSearchResultActivity.class);
        ListView list = list(result);
        TestSupport.waitFor(() -> !books(list).isEmpty());
        for (HomeworkEntity book : books(list)) {
            assertEquals("初二", book.getGrade());
            assertEquals("英语", book.getSubject());
        }
        assertEquals("英语 八年级上册 同步练习", books(list).get(0).getBookName());
        openRow(result, list, 0);

        // The manual screen's history link lists the book just read.
        manual.findViewById(R.id.tv_manual_history).performClick();
        HomeworkSearchResultActivity history = open(manual, HomeworkSearchResultActivity.class);
        assertEquals("英语 八年级上册 同步练习", books(list(history)).get(0).getBookName());
    }

    @Test
    public void chosenGradeIsRememberedOnReopening() {
        HomeworkSearchMainActivity main = Robolectric.buildActivity(HomeworkSearchMainActivity.class).setup().get();
        main.findViewById(R.id.tv_manual_search).performClick();
        HomeworkManualSearchActivity manual = open(main, HomeworkManualSearchActivity.class);
        TestSupport.waitFor(() -> manual.getFragmentManager().findFragmentByTag("SetGradeDialog") != null);
        DialogFragment gradeDialog = (DialogFragment) manual.getFragmentManager().findFragmentByTag("SetGradeDialog");
        ListView grades = ((AlertDialog) gradeDialog.getDialog()).getListView();
        grades.performItemClick(null, indexOf(grades.getAdapter(), "初三"), 0);
        manual.finish();

        // Opened again, the screen shows that grade and asks for none.
        main.findViewById(R.id.tv_manual_search).performClick();
        HomeworkManualSearchActivity again = open(main, HomeworkManualSearchActivity.class);
        TestSupport.waitFor(() -> true);
        assertEquals("初三", ((TextView) again.findViewById(R.id.header_subject)).getText().toString());
        assertNull(again.getFragmentManager().findFragmentByTag("SetGradeDialog"));
    }

    @Test
    public void searchNeedsTheWholeCode() {
        // A short code kept from an earlier search neither fills the field nor stops the screen.
        PrefsHelper.getInstance().putFirstString("per_search_code", "978710712345").commit();
        HomeworkSearchMainActivity main = fromHome();
        EditText code = (EditText) main.findViewById(R.id.et_bar_code);
        View search = main.findViewById(R.id.bt_search);
        assertEquals("", code.getText().toString());
        code.setText("9787107123450");
        assertTrue(search.isEnabled());
        code.getText().delete(12, 13);
        assertFalse(search.isEnabled());
    }

    @Test
    public void unknownCodeShowsEmptyResult() {
        HomeworkSearchResultActivity result = searchBarCode("9787111111115");
        View failure = result.findViewById(R.id.ll_homework_search_failure);
        TestSupport.waitFor(() -> failure.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, result.findViewById(R.id.lv_homework).getVisibility());
        assertEquals("请检查条形码是否输入正确",
                ((TextView) result.findViewById(R.id.tv_search_failure_main_msg)).getText().toString());
    }

    @Test
    public void feedbackReachesServer() {
        HomeworkSearchResultActivity result = searchBarCode("9787530345672");
        ListView list = list(result);
        TestSupport.waitFor(() -> !books(list).isEmpty());
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.tv_homework_feedback).performClick();
        HomeworkFeedbackActivity feedback = open(result, HomeworkFeedbackActivity.class);
        View submit = feedback.findViewById(R.id.bt_submit);
        assertFalse(submit.isEnabled());
        feedback.findViewById(R.id.bt_blurred).performClick();
        ((EditText) feedback.findViewById(R.id.et_suggestions)).setText("第2页看不清");
        submit.performClick();
        // The screen closes only on the server's status 0 (it checks the book and the reasons).
        TestSupport.waitFor(feedback::isFinishing);
    }

    /** The Home tab's workbook button, shown once the server's home data set it (mode 1: the barcode screen). */
    private static HomeworkSearchMainActivity fromHome() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View enter = home.findViewById(R.id.bt_homework_enter);
        TestSupport.waitFor(() -> enter.getVisibility() == View.VISIBLE);
        enter.performClick();
        return open(home, HomeworkSearchMainActivity.class);
    }

    /** From the barcode screen: type the code and search. */
    private static HomeworkSearchResultActivity searchBarCode(String code) {
        HomeworkSearchMainActivity main = fromHome();
        ((EditText) main.findViewById(R.id.et_bar_code)).setText(code);
        View search = main.findViewById(R.id.bt_search);
        assertTrue(search.isEnabled());
        search.performClick();
        return open(main, HomeworkSearchResultActivity.class);
    }

    private static HomeworkAnswerDetailActivity openRow(Activity from, ListView list, int row) {
        list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list).performClick();
        return open(from, HomeworkAnswerDetailActivity.class);
    }

    private static ListView list(HomeworkSearchResultActivity result) {
        return ((PullToRefreshListView) result.findViewById(R.id.lv_homework)).getRefreshableView();
    }

    private static List<HomeworkEntity> books(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<HomeworkEntity> books = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            books.add((HomeworkEntity) adapter.getItem(i));
        }
        return books;
    }

    private static int indexOf(ListAdapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(adapter.getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    private static View subject(Activity manual, String name) {
        for (int id : new int[]{R.id.fl_subject_first, R.id.fl_subject_second, R.id.fl_subject_third}) {
            ViewGroup row = (ViewGroup) manual.findViewById(id);
            for (int i = 0; i < row.getChildCount(); i++) {
                if (name.equals(((TextView) row.getChildAt(i)).getText().toString())) {
                    return row.getChildAt(i);
                }
            }
        }
        throw new AssertionError(name + " not offered");
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
