/*
 * Drives the English dictionary screens against the shared server. Typing a prefix gives local
 * suggestions, picking one loads a server explanation into a WebView, and an unknown word ends in
 * the screen's network status message. Lookups appear on a new home screen as history, which its
 * last row clears. The word book is filled and emptied through the page's JavaScript bridge,
 * called by reflection. Each next screen is built from the intent its predecessor recorded, and
 * results are awaited with waitFor or by idling the main looper.
 */
package com.lorvifen.homework;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.EnglishDictionaryActivity;
import com.lorvifen.homework.activity.EnglishDictionaryCollectionActivity;
import com.lorvifen.homework.activity.EnglishDictionaryDetailActivity;
import com.lorvifen.homework.activity.EnglishDictionarySearchActivity;
import com.lorvifen.homework.entity.EnglishWordEntity;
import com.lorvifen.homework.view.SearchBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Look up English words (local suggestions, online explanation, history) and keep a word book. */
@RunWith(AppTestRunner.class)
public class DictionaryTest {

    @Before
    public void setUp() {
        // Called only for its effect, before any screen is built.
        TestSupport.server();
    }

    @Test
    public void lookUpWordsAndHistory() {
        EnglishDictionaryActivity home = Robolectric.buildActivity(EnglishDictionaryActivity.class).setup().get();
        // The history check below expects exactly the two words looked up here, so it relies on
        // the home screen starting with its empty view.
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_view).getVisibility());

        // The home search bar opens the search screen.
        SearchBar homeBar = (SearchBar) home.findViewById(R.id.search_bar);
        homeBar.getEditText().performClick();
        EnglishDictionarySearchActivity search = open(home, EnglishDictionarySearchActivity.class);

        // A prefix suggests the dictionary's words starting with it.
        type(search, "ap");
        // Suggestions appear in the same list view that later shows search history. words() keeps
        // only EnglishWordEntity items.
        List<String> suggested = words(((ListView) search.findViewById(R.id.search_history_list_view)).getAdapter());
        assertTrue(suggested.toString(), suggested.contains("apple") && suggested.contains("april"));
        for (String w : suggested) {
            assertTrue(w, w.startsWith("ap"));
        }

        // Picking "apple" shows its explanation from the server.
        ListView list = (ListView) search.findViewById(R.id.search_history_list_view);
        // The index in suggested is used as the list position with no header offset, unlike the
        // word-book click below.
        list.performItemClick(null, suggested.indexOf("apple"), 0);
        WebView explanation = (WebView) search.findViewById(R.id.wv_explanation);
        TestSupport.waitFor(() -> explanation.getVisibility() == View.VISIBLE);
        // The explanation is loaded with loadDataWithBaseURL, so the shadow's last data holds the
        // HTML. The Chinese gloss in it shows the server's content arrived.
        assertTrue(shadowOf(explanation).getLastLoadDataWithBaseURL().data.contains("苹果"));

        // A word the dictionary lacks: the hint offers a search, which ends in the screen's own message.
        type(search, "qzxv");
        TextView hint = (TextView) search.findViewById(R.id.tv_search_hint);
        // For a word with no suggestion, the hint repeats the typed text after its fixed prefix.
        assertEquals("搜索qzxv", hint.getText().toString());
        hint.performClick();
        View status = search.findViewById(R.id.ll_network_status);
        TestSupport.waitFor(() -> status.getVisibility() == View.VISIBLE);
        // Only part of the status text is checked, enough to tell the screen's own message from
        // another one.
        assertTrue(((TextView) search.findViewById(R.id.tv_network_status)).getText().toString().contains("外星人"));

        // Back home, the history lists the looked-up words, latest first; the last row clears it.
        search.finish();
        // A second home screen is built so the history is read again. The expected "[qzxv, apple]"
        // shows the latest lookup comes first, and that both the picked suggestion and the hint
        // search were stored.
        ActivityController<EnglishDictionaryActivity> again = Robolectric.buildActivity(EnglishDictionaryActivity.class).setup();
        ListView history = (ListView) again.get().findViewById(R.id.list_view_searched_history);
        assertEquals("[qzxv, apple]", words(history.getAdapter()).toString());
        // The last adapter row is the clear row. Idling 500 ms afterwards lets the clearing and
        // its view update run before the check.
        history.performItemClick(null, history.getAdapter().getCount() - 1, 0);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, again.get().findViewById(R.id.empty_view).getVisibility());
        // Pausing and resuming the same screen checks that the empty state is still shown after a
        // resume.
        again.pause().resume();
        assertEquals(View.VISIBLE, again.get().findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void wordBook() throws Exception {
        logIn("13800000001", "test1234");
        EnglishDictionaryActivity home = Robolectric.buildActivity(EnglishDictionaryActivity.class).setup().get();

        // Look up "apple" and collect it from its explanation page.
        Intent lookUp = new Intent(home, EnglishDictionarySearchActivity.class)
                .putExtra("SEARCH_WORD", new EnglishWordEntity("apple", "n. 苹果"));
        EnglishDictionarySearchActivity search = Robolectric.buildActivity(EnglishDictionarySearchActivity.class, lookUp).setup().get();
        WebView explanation = (WebView) search.findViewById(R.id.wv_explanation);
        TestSupport.waitFor(() -> explanation.getVisibility() == View.VISIBLE);
        collectWord(explanation, true);
        // The page's updateFavorite(1) call is taken as the sign that the collect request has
        // finished. The shadow records it as the last loaded URL.
        TestSupport.waitFor(() -> "javascript:updateFavorite(1)".equals(shadowOf(explanation).getLastLoadedUrl()));

        // The home's "单词本" opens the word book, which lists it.
        home.findViewById(R.id.tvRightTextC).performClick();
        EnglishDictionaryCollectionActivity book = open(home, EnglishDictionaryCollectionActivity.class);
        ListView bookList = ((PullToRefreshListView) book.findViewById(R.id.ptr_lv_english_dictionary)).getRefreshableView();
        TestSupport.waitFor(() -> words(bookList.getAdapter()).contains("apple"));

        // A word in the book opens that word's explanation from the server.
        int row = words(bookList.getAdapter()).indexOf("apple");
        // The row's own view is built from the adapter at the data index plus the header count and
        // clicked directly; with one header, index 0 is position 1.
        bookList.getAdapter().getView(row + bookList.getHeaderViewsCount(), null, bookList).performClick();
        EnglishDictionaryDetailActivity detail = open(book, EnglishDictionaryDetailActivity.class);
        assertEquals("apple", ((SearchBar) detail.findViewById(R.id.search_bar)).getSearchStr());
        WebView page = (WebView) detail.findViewById(R.id.wv_word_explain);
        TestSupport.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("苹果"));

        // Removing it on the explanation page takes it out of the open book, and out of the server's.
        collectWord(explanation, false);
        TestSupport.waitFor(() -> !words(bookList.getAdapter()).contains("apple"));
        assertTrue(((TextView) book.findViewById(R.id.tv_network_status)).getText().toString().contains("还没有收藏任何单词"));
        // A newly built book asks the server again. Its status area showing confirms the word is
        // gone there as well.
        EnglishDictionaryCollectionActivity reopened = Robolectric.buildActivity(EnglishDictionaryCollectionActivity.class).setup().get();
        TestSupport.waitFor(() -> reopened.findViewById(R.id.rl_network_status).getVisibility() == View.VISIBLE);
    }

    private static void logIn(String phone, String password) {
        TestSupport.logIn(phone, password);
    }

    /** What the page's star does: english_word_collection.collectWord('{"collect":...}'). */
    private static void collectWord(WebView page, boolean collect) throws Exception {
        // The shadow keeps objects added with addJavascriptInterface by name. The method is found
        // by reflection, and setAccessible allows the call even if the bridge class is not public.
        Object bridge = shadowOf(page).getJavascriptInterface("english_word_collection");
        Method m = bridge.getClass().getMethod("collectWord", String.class);
        m.setAccessible(true);
        // The argument is the page's JSON with a boolean, for example {"collect":true}.
        m.invoke(bridge, "{\"collect\":" + collect + "}");
    }

    private static void type(EnglishDictionarySearchActivity search, String text) {
        ((SearchBar) search.findViewById(R.id.search_bar)).getEditText().setText(text);
        // setText triggers the screen's text handling, and idling the main looper runs the work it
        // posted. Suggestions and the hint are in place when this returns.
        ShadowLooper.idleMainLooper();
    }

    /** The activity the screen started last, created as Android would. */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // Same approach as in CompositionTest: the recorded intent is consumed and checked, then
        // the screen is built from it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static List<String> words(ListAdapter adapter) {
        List<String> list = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Rows that are not EnglishWordEntity, such as headers or the clear row, are left out.
            if (adapter.getItem(i) instanceof EnglishWordEntity) {
                list.add(((EnglishWordEntity) adapter.getItem(i)).getWord());
            }
        }
        return list;
    }
}
