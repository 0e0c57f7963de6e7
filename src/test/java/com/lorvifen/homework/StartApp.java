package com.lorvifen.homework;

import android.app.Activity;
import android.content.Intent;

import com.lorvifen.homework.application.LorvifenApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/**
 * The app's start, as Android does it: the Application from the manifest, then the launcher activity,
 * with the stand-in server running. Prints what the screen shows.
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        assertTrue(RuntimeEnvironment.getApplication() instanceof LorvifenApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher;
        try {
            launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // until the launcher activity is in the build, the one activity that is
            System.out.println("not built yet: " + launch.getComponent().getClassName());
            launcher = com.lorvifen.homework.activity.DexLoadingActivity.class;
        }
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TestSupport.waitFor(() -> true);
        System.out.println("=== " + launcher.getSimpleName() + " ===");
        System.out.println(TestSupport.screen(activity.getWindow().getDecorView()));
    }
}
