/*
 * Exercises SkinActivity under Robolectric against the local test server. It downloads and applies
 * a free skin, switches back to the default skin, and buys paid skins with coins. Each test opens
 * the screen through openSkins, finds a skin's action button by the row title, and checks the
 * outcome through the header color and the button label. SkinManager's singleton state carries
 * over to screens opened later in the same test, which the second screen in the first test relies
 * on.
 */
package com.lorvifen.homework;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.SkinActivity;
import com.lorvifen.homework.utils.UserInfo;
import com.lorvifen.homework.view.AnimDownloadProgressButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import standin.Store;
import unnamed.SkinItem;
import unnamed.SkinManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** List skins, download and apply one, go back to normal, buy one with coins. */
@RunWith(AppTestRunner.class)
public class SkinTest {
    /**
     * These are ARGB header background colors, compared with the color that headerColor reads from
     * the header's ColorDrawable.
     */
    private static final int NORMAL_HEADER = 0xFF2FA8E1;
    private static final int KAIXUE_HEADER = 0xFFFF8A00;

    /**
     * Set afresh in setUp. The coin tests read and change user balances directly through its
     * store.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    private static SkinActivity openSkins() {
        // setup() runs the activity through create, start and resume. The skin list fills
        // asynchronously, so waitFor pumps the main looper until it holds more than one row.
        SkinActivity activity = Robolectric.buildActivity(SkinActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lvSkin);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 1);
        return activity;
    }

    /** The row of the skin with this title, as the list shows it. */
    private static AnimDownloadProgressButton button(SkinActivity activity, String title) {
        ListView list = (ListView) activity.findViewById(R.id.lvSkin);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row from the adapter's current data.
            // Labels read here therefore reflect state after a click even if the ListView itself
            // was not redrawn.
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.tvSkinTitle)).getText().toString())) {
                return (AnimDownloadProgressButton) row.findViewById(R.id.btnSkinAction);
            }
        }
        // The failure message includes the list's screen dump, so it shows which titles were
        // present.
        throw new AssertionError("no skin " + title + " in\n" + TestSupport.screen(list));
    }

    private static int headerColor(SkinActivity activity) {
        Drawable background = activity.findViewById(R.id.tvSkinHeader).getBackground();
        // The cast throws ClassCastException if a skin sets any other kind of drawable as the
        // header background.
        return ((ColorDrawable) background).getColor();
    }

    @Test
    public void downloadApplyAndGoBackToNormal() {
        SkinActivity activity = openSkins();
        assertEquals(NORMAL_HEADER, headerColor(activity));

        AnimDownloadProgressButton kaixue = button(activity, "开学季");
        assertEquals("下载", kaixue.getText().toString());
        kaixue.performClick();
        // downloaded (the file's length matches the listed size), applied to the open screen
        TestSupport.waitFor(() -> headerColor(activity) == KAIXUE_HEADER);
        // isSkinChanged is true while a non-default skin is applied, and the test expects it back
        // to false once the default skin is chosen below.
        assertTrue(SkinManager.getInstance().isSkinChanged());
        assertEquals(0xFF3A2A00, ((TextView) activity.findViewById(R.id.tvSkinHeader)).getCurrentTextColor());
        // button rebuilds the row, so this label comes from the adapter's updated state rather
        // than the view that was clicked.
        assertEquals("使用中", button(activity, "开学季").getText().toString());

        // a screen opened later takes the skin too
        SkinActivity again = openSkins();
        assertEquals(KAIXUE_HEADER, headerColor(again));

        AnimDownloadProgressButton normal = button(activity, "默认皮肤");
        assertEquals("使用", normal.getText().toString());
        normal.performClick();
        TestSupport.waitFor(() -> headerColor(activity) == NORMAL_HEADER);
        // There is no wait for the second screen here: once the first screen's header has changed,
        // the switch is expected to have reached every open screen already.
        assertEquals(NORMAL_HEADER, headerColor(again));
        assertFalse(SkinManager.getInstance().isSkinChanged());
        assertEquals("使用中", button(activity, "默认皮肤").getText().toString());
        // Only one skin reads 使用中 at a time, and the one applied before drops back to 使用.
        assertEquals("使用", button(activity, "开学季").getText().toString());
    }

    @Test
    public void buyingWithoutCoinsShowsTheServersAnswer() {
        // Logs in as user 1001, whose server-side balance this test zeroes.
        login();
        Store.User user = server.store().users.get(1001);
        // Zeroing the server balance while the app's cached balance stays 100 makes the app offer
        // the purchase, so only the server can refuse it.
        user.accountBalance = 0;
        // the app last saw enough coins; the server knows better
        UserInfo.getInstance().setAccount_balance(100);
        SkinActivity activity = openSkins();

        AnimDownloadProgressButton xingkong = button(activity, "星空");
        assertEquals("兑换", xingkong.getText().toString());
        xingkong.performClick();
        // This is the confirmation dialog the click showed. Null would mean the click skipped the
        // confirmation.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "余额不足！".equals(TestSupport.latestToast()));
        // The refusal leaves the server balance untouched, still zero.
        assertEquals(0, user.accountBalance);

        // with the coins the app knows of too few, the button says so
        UserInfo.getInstance().setAccount_balance(0);
        // button rebuilds the row, so the label follows the new cached balance without the screen
        // being reopened.
        assertEquals("学币不足", button(activity, "星空").getText().toString());
    }

    @Test
    public void buyingAPaidSkinChargesCoinsThenAppliesIt() {
        TestSupport.logIn("13800000002", "test5678");
        Store.User user = server.store().users.get(1002);
        // The balance is recorded before buying, to check the charge and to put it back at the
        // end.
        int coins = user.accountBalance;
        SkinActivity activity = openSkins();

        AnimDownloadProgressButton senlin = button(activity, "森林");
        assertEquals("兑换", senlin.getText().toString());
        senlin.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // charged, downloaded and applied to the open screen
        TestSupport.waitFor(() -> headerColor(activity) == 0xFF2E7D32);
        // This skin costs 50 coins, so the balance must drop by exactly that.
        assertEquals(coins - 50, user.accountBalance);
        // Puts the seed balance back in the shared store. It does not run if an assertion above
        // fails.
        user.accountBalance = coins;
    }

    private static void login() {
        TestSupport.logIn("13800000001", "test1234");
    }

}
