/*
 * Drives the Chinese and English composition screens through Robolectric against the shared test
 * server. Each screen is built with setup(); the next one is opened from the intent its
 * predecessor recorded, so extras pass along as in the app. Lists are read back as titles through
 * their adapters, and every network result is awaited with waitFor, sometimes while advancing the
 * looper clock. Collecting is checked three ways: the star's drawable, the toast text from the
 * server's answer, and a fresh collection screen.
 */
package com.lorvifen.homework;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.ChineseCompositionCollectionBookActivity;
import com.lorvifen.homework.activity.ChineseCompositionDetailActivity;
import com.lorvifen.homework.activity.ChineseCompositionMainActivity;
import com.lorvifen.homework.activity.ChineseCompositionSearchActivity;
import com.lorvifen.homework.activity.ChineseSpecialCompositionActivity;
import com.lorvifen.homework.activity.EnglishCompositionCollectionActivity;
import com.lorvifen.homework.activity.EnglishCompositionDetailActivity;
import com.lorvifen.homework.activity.EnglishCompositionMainActivity;
import com.lorvifen.homework.activity.EnglishCompositionSearchActivity;
import com.lorvifen.homework.activity.EnglishProverbActivity;
import com.lorvifen.homework.activity.EnglishTemplateListActivity;
import com.lorvifen.homework.view.SearchBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.PaperItem;
import unnamed.Proverb;
import unnamed.ProverbView;

import static com.lorvifen.homework.TestSupport.server;
import static com.lorvifen.homework.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chinese and English compositions (search, filter, pages, categories, collect) and proverbs. */
@RunWith(AppTestRunner.class)
public class CompositionTest {

    @Before
    public void setUp() {
        // The call is made only for its effect, before any screen is built, and its result is
        // ignored.
        server();
    }

    /** Logs in as a seed user the way the password screen does. */
    private static void login() {
        TestSupport.logIn("13800000001", "test1234");
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, resume and visible. The views are
        // therefore attached and the first requests sent when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen the activity started last, opened with the intent it was given. */
    private static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start.
        // Checking the class name first gives a plain failure when a click opened a different
        // screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    /** The titles (a proverb: its English line) a list's adapter holds now. */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter yet yields an empty list, so waitFor conditions stay false
        // instead of throwing. Items that are neither Proverb nor PaperItem, such as header rows,
        // are skipped.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Proverb) {
                titles.add(((Proverb) item).english);
            } else if (item instanceof PaperItem) {
                titles.add(((PaperItem) item).title);
            }
        }
        return titles;
    }

    private static ListView list(Activity screen, int id) {
        // The ids name PullToRefreshListView wrappers. The inner ListView holds the adapter and
        // the header views that clickRow counts.
        return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
    }

    /** Clicks the row with this title (the list's header row comes first). */
    private static void clickRow(ListView list, String title) {
        int index = titles(list).indexOf(title);
        assertTrue(title + " in " + titles(list), index >= 0);
        // titles() skips header items, so the header count is added back to get the list position.
        // With one header, a title at index 3 is clicked at position 4.
        list.performItemClick(null, index + list.getHeaderViewsCount(), 0);
    }

    private static void search(Activity screen, String words) {
        SearchBar bar = (SearchBar) screen.findViewById(R.id.search_bar);
        bar.setSearchStr(words);
        // The search key's editor action on the EditText runs the screen's search, as the keyboard
        // button would.
        bar.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Opens a filter chip and picks one of its options. */
    private static void pick(Activity screen, int chip, String option) {
        screen.findViewById(chip).performClick();
        // isShowing confirms that this click opened the latest recorded popup, not an older one.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup's content is expected to be a group whose first child holds the option
        // TextViews. The first option whose text matches exactly is clicked.
        ViewGroup options = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (((TextView) options.getChildAt(i)).getText().toString().equals(option)) {
                options.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    /** The text of the last toast (the app's toasts are a view with a title). */
    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // getLatestToast is null after a reset until a new toast is shown, which lets waitFor keep
        // polling. The text is read from the custom view's title_tv.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.title_tv)).getText().toString();
    }

    /** Taps a star and waits for the toast of the server's answer. */
    private static void toggleCollect(View star, String toast) {
        // Resetting first stops a toast with the same text from an earlier tap from ending the
        // wait at once.
        ShadowToast.reset();
        star.performClick();
        waitFor(() -> toast.equals(lastToast()));
    }

    /** Waits until a detail screen shows the collect state the server has, then taps its star. */
    private static void toggleCollect(Activity detail, boolean collected, String toast) {
        ImageView star = (ImageView) detail.findViewById(R.id.action_bar_right_icon);
        // The star's drawable shows the state: selector_decollect when collected, selector_collect
        // when not. Waiting for the expected one makes sure the server's state has arrived, so the
        // tap toggles in the intended direction.
        int icon = collected ? R.drawable.selector_decollect : R.drawable.selector_collect;
        waitFor(() -> star.getDrawable() != null && shadowOf(star.getDrawable()).getCreatedFromResId() == icon);
        toggleCollect(star, toast);
    }

    /** Like waitFor, but lets the clock run so that views lay out and scroll. */
    private static void waitWithLayout(BooleanSupplier condition) {
        waitFor(() -> {
            // Each poll advances the main looper by 50 ms before checking. Posted layout, scroll
            // and page-load work therefore runs between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** A collection screen opened anew: the titles once it shows its list or its empty text. */
    private static List<String> reloadedCollection(Class<? extends Activity> screen) {
        Activity book = open(screen, null);
        ListView list = list(book, R.id.ptr_composition_collection);
        View empty = book.findViewById(R.id.tv_empty);
        // Either the empty text or a row means the load has finished. Waiting for rows alone would
        // never end for an empty collection.
        waitFor(() -> empty.getVisibility() == View.VISIBLE || !titles(list).isEmpty());
        return titles(list);
    }

    @Test
    public void chineseSearchByWordAndGradePagesAndCollects() {
        login();
        ChineseCompositionMainActivity main = open(ChineseCompositionMainActivity.class, null);
        ListView hot = (ListView) main.findViewById(R.id.list_view_hot_composition);
        // Waiting for hot rows makes the main screen finish its first load before the search
        // screen is opened from it.
        waitFor(() -> hot.getAdapter().getCount() > 0);
        ((SearchBar) main.findViewById(R.id.search_bar)).getEditText().performClick();
        ChineseCompositionSearchActivity search = follow(main, ChineseCompositionSearchActivity.class);

        ListView results = list(search, R.id.ptr_composition_main_list);
        search(search, "我");
        waitFor(() -> titles(results).contains("一件难忘的事"));
        pick(search, R.id.condition_grade, "小学");
        // The earlier result disappearing shows the grade-filtered reply has replaced the
        // word-only one. The first filtered page then holds 10 rows.
        waitFor(() -> !titles(results).contains("一件难忘的事"));
        assertEquals(10, titles(results).size());
        // scrolling to the end loads the second page, after the id of the last row
        waitWithLayout(() -> {
            // Each poll scrolls by one list height until the end-of-list load appends the next
            // page. Exactly 11 means page two added one row to the first 10.
            results.scrollListBy(results.getHeight());
            return titles(results).size() == 11;
        });
        assertTrue(titles(results).contains("我的梦想"));

        clickRow(results, "我的同桌");
        ChineseCompositionDetailActivity detail = follow(search, ChineseCompositionDetailActivity.class);
        // The fresh detail must show "not collected" before the tap; the success toast confirms
        // the server accepted it.
        toggleCollect(detail, false, "收藏成功");

        main.findViewById(R.id.tvRightTextC).performClick();
        ChineseCompositionCollectionBookActivity book = follow(main, ChineseCompositionCollectionBookActivity.class);
        ListView collected = list(book, R.id.ptr_composition_collection);
        waitFor(() -> titles(collected).contains("我的同桌"));
        clickRow(collected, "我的同桌");
        // The word is uncollected from the book's own detail screen. reloadedCollection then
        // builds a new book, so the check covers what the server lists, not only the open screen.
        toggleCollect(follow(book, ChineseCompositionDetailActivity.class), true, "取消收藏成功");
        assertFalse(reloadedCollection(ChineseCompositionCollectionBookActivity.class).contains("我的同桌"));
    }

    @Test
    public void chineseSearchWithoutHitShowsItsEmptyText() {
        // The screen is opened directly, without a login, with the hot_query_list extra it
        // normally receives from the main screen.
        ChineseCompositionSearchActivity search = open(ChineseCompositionSearchActivity.class,
                new Intent().putExtra("hot_query_list", new String[] {"春天"}));
        search(search, "外星人飞碟");
        TextView empty = (TextView) search.findViewById(R.id.tv_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("没有找到相关作文", empty.getText().toString());
        // With no hit, the list itself is hidden, not just left empty.
        assertEquals(View.GONE, search.findViewById(R.id.ptr_composition_main_list).getVisibility());
    }

    @Test
    public void categoriesOpenTheirLists() {
        ChineseCompositionMainActivity main = open(ChineseCompositionMainActivity.class, null);
        main.findViewById(R.id.tag_2).performClick();
        ChineseSpecialCompositionActivity gaokao = follow(main, ChineseSpecialCompositionActivity.class);
        ListView papers = list(gaokao, R.id.ptr_composition_collection);
        // A title from this category must appear and one from another must not, so the screen
        // shows the category it was opened for.
        waitFor(() -> titles(papers).contains("论坚持"));
        assertFalse(titles(papers).contains("我的妈妈"));

        EnglishCompositionMainActivity english = open(EnglishCompositionMainActivity.class, null);
        english.findViewById(R.id.tag_1).performClick();
        // On the English main screen, tag_1 leads to the template list. The same check applies:
        // its template title appears and an ordinary composition does not.
        ListView templates = list(follow(english, EnglishTemplateListActivity.class), R.id.ptr_composition_collection);
        waitFor(() -> titles(templates).contains("Template: A Letter of Advice"));
        assertFalse(titles(templates).contains("My Family"));
    }

    @Test
    public void englishSearchByWordAndGradeAndCollect() {
        login();
        EnglishCompositionMainActivity main = open(EnglishCompositionMainActivity.class, null);
        ListView hot = (ListView) main.findViewById(R.id.list_view_hot_composition);
        waitFor(() -> hot.getAdapter().getCount() > 0);
        ((SearchBar) main.findViewById(R.id.search_bar)).getEditText().performClick();
        EnglishCompositionSearchActivity search = follow(main, EnglishCompositionSearchActivity.class);

        ListView results = list(search, R.id.ptr_composition_main_list);
        search(search, "the");
        waitFor(() -> titles(results).contains("The Spring Festival"));
        pick(search, R.id.condition_grade, "初中");
        // Filtering by grade must drop "The Spring Festival" while keeping "My Family".
        waitFor(() -> !titles(results).contains("The Spring Festival"));
        assertTrue(titles(results).contains("My Family"));

        clickRow(results, "My Family");
        EnglishCompositionDetailActivity detail = follow(search, EnglishCompositionDetailActivity.class);
        toggleCollect(detail, false, "收藏成功");

        main.findViewById(R.id.tvRightTextC).performClick();
        EnglishCompositionCollectionActivity book = follow(main, EnglishCompositionCollectionActivity.class);
        ListView collected = list(book, R.id.ptr_composition_collection);
        waitFor(() -> titles(collected).contains("My Family"));
        clickRow(collected, "My Family");
        toggleCollect(follow(book, EnglishCompositionDetailActivity.class), true, "取消收藏成功");
        assertFalse(reloadedCollection(EnglishCompositionCollectionActivity.class).contains("My Family"));
    }

    @Test
    public void proverbsListAndCollect() {
        login();
        EnglishCompositionMainActivity main = open(EnglishCompositionMainActivity.class, null);
        main.findViewById(R.id.tag_2).performClick();
        EnglishProverbActivity proverbs = follow(main, EnglishProverbActivity.class);
        LinearLayout cards = (LinearLayout) proverbs.findViewById(R.id.layout_proverb_container);
        waitFor(() -> cards.getChildCount() > 0);
        ProverbView card = (ProverbView) cards.getChildAt(0);
        // A card's first child holds the English line in its first view, and its second child is
        // the star. The line is read before collecting so it can be matched later.
        String english = ((TextView) ((ViewGroup) card.getChildAt(0)).getChildAt(0)).getText().toString();
        toggleCollect(card.getChildAt(1), "收藏成功");

        // titles() shows a proverb by its English line, so the collected card is found in the
        // English collection by that text.
        ListView collected = list(open(EnglishCompositionCollectionActivity.class, null), R.id.ptr_composition_collection);
        waitFor(() -> titles(collected).contains(english));
    }
}
