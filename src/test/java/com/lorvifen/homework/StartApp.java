/*
 * Boots the app the way the launcher does and prints each tab's screen as text, for reading rather
 * than checking. Only the Application's class is asserted.
 */
package com.lorvifen.homework;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/**
 * The app's start, as Android does it: the Application from the manifest, then the launcher activity,
 * with the stand-in server running. Prints what the screen shows, tab by tab.
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        assertTrue(RuntimeEnvironment.getApplication() instanceof LorvifenApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class is looked up from the manifest's intent, so this runs whatever
        // activity is declared there.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
        for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
            tabs.setCurrentTab(i);
            // waitFor with a condition that is already true just runs the looper once. Running it,
            // sleeping half a second for background replies and running it again lets the tab show
            // loaded data before it is printed.
            TestSupport.waitFor(() -> true);
            Thread.sleep(500);
            TestSupport.waitFor(() -> true);
            System.out.println("=== " + launcher.getSimpleName() + ", tab " + tabs.getCurrentTabTag() + " ===");
            System.out.println(TestSupport.screen(activity.getWindow().getDecorView()));
        }
    }
}
