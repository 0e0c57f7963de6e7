/*
 * Drives the profile screens end to end under Robolectric against the server from TestSupport:
 * each test builds an activity, clicks its views, waits for background work to land, then checks
 * both the screen and the server's store. setUp runs before every test, so each test starts logged
 * in as user 1001. The helpers walk the view tree, follow a started intent into the next activity,
 * and read list rows out of pager fragments. The store is always read inside a block synchronized
 * on it, so the test does not read it while the app's requests are changing it.
 */
package com.lorvifen.homework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.PersonalityDetailActivity;
import com.lorvifen.homework.activity.PersonalityOthersActivity;
import com.lorvifen.homework.activity.ProcessUserPhotoActivity;
import com.lorvifen.homework.activity.ViewFriendsActivity;
import com.lorvifen.homework.activity.ViewPostsOfACertainUserActivity;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.basicclass.User;
import com.lorvifen.homework.utils.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import standin.Store;
import unnamed.ProfileClickListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My profile and avatar; another user's page, follow, friends and posts. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    /**
     * Set in setUp; used to lock and read the server's store.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        // Every test starts logged in, and anEmptyNameIsRefused reads the name this login left in
        // UserInfo.
        login();
    }

    /** Logs in as seed user 1001 (小明) the way the password screen does. */
    private static void login() {
        TestSupport.logIn("13800000001", "test1234");
    }

    /**
     * Returns the text TestSupport.screen gives for the view with this id, so a test can check
     * what a row shows.
     */
    private static String rowText(Activity activity, int id) {
        return TestSupport.screen(activity.findViewById(id));
    }

    private static Dialog shownDialog() {
        // Polls until the newest dialog exists and is showing, because a click may open it only
        // after queued work runs.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null when the
     * tree holds none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row, types into the picker's text dialog and taps "确定". */
    private static void typeInRow(Activity activity, int rowId, String text) {
        activity.findViewById(rowId).performClick();
        AlertDialog dialog = (AlertDialog) shownDialog();
        // The picker's text dialog creates its own EditText, so it is found by walking the
        // dialog's decor view rather than by id.
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        // Pressing the positive button submits the text, and the activity then accepts or refuses
        // it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // The start can follow background work, so wait until an intent is queued before taking
        // it.
        TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the queue, so a later call to next on the
        // same activity sees the following start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if the click opened some other screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Robolectric only records the start, so the activity is built here from the captured
        // intent and taken through create, start and resume by setup.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T> List<T> rows(ListAdapter adapter, Class<T> type) {
        List<T> out = new ArrayList<>();
        // A null adapter gives an empty list, and items of other types are skipped, so only rows
        // of the asked type are returned.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (type.isInstance(item)) {
                out.add(type.cast(item));
            }
        }
        return out;
    }

    /** The rows of a pager page (ViewFriendsFragment / ViewPostsOfACertainUserFragment), once loaded. */
    private static <T> List<T> pageRows(android.support.v4.app.FragmentActivity activity, int pagerId, int position,
                                        int listId, Class<T> type) {
        // The tag FragmentPagerAdapter gives a page, for example pager id 7 at position 1 gives
        // android:switcher:7:1.
        String tag = "android:switcher:" + pagerId + ":" + position;
        TestSupport.waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // A page counts as loaded once it exists, has a view, and its private loading field,
            // read by reflection, is false.
            return f != null && f.getView() != null && !(Boolean) field(f, "loading");
        });
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The pull-to-refresh wrapper holds the real ListView, and that ListView's adapter carries
        // the rows.
        ListView list = ((PullToRefreshListView) page.getView().findViewById(listId)).getRefreshableView();
        return rows(list.getAdapter(), type);
    }

    /**
     * Looks only at fields declared on the object's own class, not inherited ones. A reflection
     * failure becomes an AssertionError, so the test fails instead of throwing a checked
     * exception.
     */
    private static Object field(Object target, String name) {
        try {
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void editMyNameAndGradeAndSeeThemAfterReopening() {
        // setup() takes the screen through create, start and resume, so its rows exist and can be
        // clicked.
        PersonalityDetailActivity detail = Robolectric.buildActivity(PersonalityDetailActivity.class).setup().get();
        typeInRow(detail, R.id.personalityDetailChangeUsername, "小明同学");
        // The rename completes asynchronously, so wait until the row shows the new name.
        TestSupport.waitFor(() -> rowText(detail, R.id.personalityDetailChangeUsername).contains("小明同学"));

        detail.findViewById(R.id.personalityDetailChangeGrade).performClick();
        ListView grades = ((AlertDialog) shownDialog()).getListView();
        // Scans every item and keeps the last index whose item equals 高一. If no item matches, the
        // index stays -1.
        int index = -1;
        for (int i = 0; i < grades.getAdapter().getCount(); i++) {
            index = "高一".equals(grades.getAdapter().getItem(i)) ? i : index;
        }
        // Even with a null view, performItemClick passes this position to the dialog's item
        // listener.
        grades.performItemClick(null, index, index);
        TestSupport.waitFor(() -> rowText(detail, R.id.personalityDetailChangeGrade).contains("高一"));
        assertEquals("修改年级成功", TestSupport.latestToast());
        // The check on the server's store shows the change was sent and not only shown on screen.
        synchronized (server.store()) {
            assertEquals("小明同学", server.store().users.get(1001).name);
            assertEquals("高一", server.store().users.get(1001).grade);
        }
        detail.finish();

        // log in again (the profile comes from the server) and reopen the screen
        UserInfo.getInstance().clearAll();
        // After clearAll, only this login can put the name and grade back into UserInfo.
        login();
        PersonalityDetailActivity again = Robolectric.buildActivity(PersonalityDetailActivity.class).setup().get();
        // Checked straight after setup with no wait, so the rows must already hold what login
        // stored.
        assertTrue(rowText(again, R.id.personalityDetailChangeUsername).contains("小明同学"));
        assertTrue(rowText(again, R.id.personalityDetailChangeGrade).contains("高一"));
    }

    @Test
    public void anEmptyNameIsRefused() {
        // Taken before the attempt so the same name can be checked afterwards in UserInfo, on
        // screen and on the server.
        String before = UserInfo.getInstance().getUserName();
        PersonalityDetailActivity detail = Robolectric.buildActivity(PersonalityDetailActivity.class).setup().get();
        // A name made only of spaces must get the length toast, so the app treats it as empty.
        typeInRow(detail, R.id.personalityDetailChangeUsername, "  ");
        TestSupport.waitFor(() -> "昵称长度应为1到16个字".equals(TestSupport.latestToast()));
        // The dialog closes even though the name was refused.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(before, UserInfo.getInstance().getUserName());
        assertTrue(rowText(detail, R.id.personalityDetailChangeUsername).contains(before));
        synchronized (server.store()) {
            assertEquals(before, server.store().users.get(1001).name);
        }
    }

    @Test
    public void changeTheAvatarFromAPictureFile() throws Exception {
        // The picture is 300x200, wider than tall, so the crop step can be seen to make it square.
        File picture = new File(LorvifenApplication.getInstance().getCacheDir(), "avatar.png");
        Bitmap source = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Kept so the wait below can tell when the upload has replaced the icon URL.
        String oldUrl = UserInfo.getInstance().iconURL;

        PersonalityDetailActivity detail = Robolectric.buildActivity(PersonalityDetailActivity.class).setup().get();
        // The avatar tap opens a choice dialog, and its album button starts a picker that waits
        // for a result.
        detail.findViewById(R.id.ivbPersonalityDetailAvator).performClick();
        shownDialog().findViewById(R.id.btnPhotoFromAlbum).performClick();
        ShadowActivity.IntentForResult album = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(10, album.requestCode);
        // A file Uri returned as the picked image makes the detail screen start the crop screen
        // next.
        shadowOf(detail).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        ShadowActivity.IntentForResult crop = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(ProcessUserPhotoActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The cropper is built from the exact intent the detail screen sent, so it receives the
        // picked image.
        ProcessUserPhotoActivity cropper = Robolectric.buildActivity(ProcessUserPhotoActivity.class, crop.intent)
                .setup().get();
        // Confirming finishes the cropper with a result intent whose COMPRESSED_PATH extra names
        // the saved file.
        cropper.findViewById(R.id.btnProcessUserPhotoConfirm).performClick();
        assertTrue(cropper.isFinishing());
        Intent cropped = shadowOf(cropper).getResultIntent();
        byte[] saved = java.nio.file.Files.readAllBytes(new File(cropped.getStringExtra("COMPRESSED_PATH")).toPath());
        Bitmap square = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        // The 300x200 source has come back with equal width and height.
        assertEquals(square.getWidth(), square.getHeight());

        // Passing that result back to the detail screen starts the upload.
        shadowOf(detail).receiveResult(crop.intent, Activity.RESULT_OK, cropped);
        // The upload has finished when UserInfo's iconURL differs from the old one.
        TestSupport.waitFor(() -> !UserInfo.getInstance().iconURL.equals(oldUrl));
        String url = UserInfo.getInstance().iconURL;
        synchronized (server.store()) {
            Store.User me = server.store().users.get(1001);
            // The client's full URL ends with the stored path, which begins with /files/.
            assertTrue(url.endsWith(me.photoUrl));
            // The server keys files by the part of the path after /files/, so the uploaded bytes
            // can be looked up and decoded.
            byte[] stored = server.store().files.get(me.photoUrl.substring("/files/".length()));
            Bitmap uploaded = BitmapFactory.decodeByteArray(stored, 0, stored.length);
            assertEquals(uploaded.getWidth(), uploaded.getHeight());
        }
    }

    @Test
    public void openAnotherUserFollowUnfollowAndSeeTheirFans() {
        Store.User other;
        synchronized (server.store()) {
            // Creates a new user with no followers. The name gets a numeric suffix taken from
            // nanoTime.
            other = server.store().newUser("13912349001", null, "新同学" + System.nanoTime() % 1000);
        }
        // a tap on a user's name in an answer
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // onClick is called with a null view, so opening PersonalityOthersActivity depends only on
        // the User and the host activity.
        new ProfileClickListener(new User(other.id, other.name, "", 0, 0, false), host).onClick(null);
        PersonalityOthersActivity page = next(host, PersonalityOthersActivity.class);
        View follow = page.findViewById(R.id.ibPersonalityRelationFollow);
        // The follow button reports its state through its content description: 关注 before
        // following, 已关注 after. Appending "" turns a null description into the text "null" instead
        // of throwing.
        TestSupport.waitFor(() -> "关注".contentEquals(follow.getContentDescription() + ""));
        assertTrue(TestSupport.screen(page.getWindow().getDecorView()).contains(other.name));

        follow.performClick();
        TestSupport.waitFor(() -> "已关注".contentEquals(follow.getContentDescription() + ""));
        synchronized (server.store()) {
            assertTrue(server.store().isFollowing(1001, other.id));
        }

        page.findViewById(R.id.linearLayoutPersonalityOthersFriends).performClick();
        ViewFriendsActivity friends = next(page, ViewFriendsActivity.class);
        // Page 1 of the friends pager lists fans, and after the follow there is exactly one, user
        // 1001. Page 0 is empty for the new user.
        List<User> fans = pageRows(friends, R.id.pagerViewFriends, 1, R.id.lvFragmentViewFriends, User.class);
        assertEquals(1, fans.size());
        assertEquals(1001, fans.get(0).getUserId());
        assertEquals(0, pageRows(friends, R.id.pagerViewFriends, 0, R.id.lvFragmentViewFriends, User.class).size());

        // The same button unfollows.
        follow.performClick();
        TestSupport.waitFor(() -> "关注".contentEquals(follow.getContentDescription() + ""));
        // A new friends screen is built so its pages load again after the unfollow. It gets the
        // user through the USER extra.
        ViewFriendsActivity after = Robolectric.buildActivity(ViewFriendsActivity.class,
                new Intent().putExtra("USER", new User(other.id, other.name, "", 0, 1, false))).setup().get();
        assertEquals(0, pageRows(after, R.id.pagerViewFriends, 1, R.id.lvFragmentViewFriends, User.class).size());
        synchronized (server.store()) {
            assertFalse(server.store().isFollowing(1001, other.id));
        }
    }

    @Test
    public void listTheQuestionsAUserAskedAndAnswered() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // User 1002 comes from the seeded data.
        new ProfileClickListener(new User(1002, "李老师", "", 1, 0, false), host).onClick(null);
        PersonalityOthersActivity page = next(host, PersonalityOthersActivity.class);
        // The news section becomes visible once this user's posts have loaded.
        TestSupport.waitFor(() -> page.findViewById(R.id.llPersonalityNewsRelated).getVisibility() == View.VISIBLE);
        ListView news = (ListView) page.findViewById(R.id.lvPersonalityOthersPosts);
        assertNotEquals(0, news.getAdapter().getCount());

        page.findViewById(R.id.llPersonalityOthersSeeAllNews).performClick();
        ViewPostsOfACertainUserActivity posts = next(page, ViewPostsOfACertainUserActivity.class);
        // Page 0 of the pager lists the questions the user asked, and page 1 those they answered.
        List<Post> asked = pageRows(posts, R.id.pagerViewPostsOfACertainUser, 0,
                R.id.lvFragmentViewPostsOfACertainUser, Post.class);
        List<Post> answered = pageRows(posts, R.id.pagerViewPostsOfACertainUser, 1,
                R.id.lvFragmentViewPostsOfACertainUser, Post.class);
        synchronized (server.store()) {
            for (Post p : asked) {
                // Every asked row must belong to user 1002 in the store.
                assertEquals(1002, server.store().posts.get(p.getPostId()).userId);
            }
        }
        // The seeded post 105 must show as asked, 102 and 103 as answered, and 105 must not also
        // appear among the answered.
        assertTrue(asked.stream().anyMatch(p -> p.getPostId() == 105));
        assertTrue(answered.stream().anyMatch(p -> p.getPostId() == 102));
        assertTrue(answered.stream().anyMatch(p -> p.getPostId() == 103));
        assertFalse(answered.stream().anyMatch(p -> p.getPostId() == 105));
    }
}
