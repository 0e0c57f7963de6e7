/*
 * Follows a first run end to end. It resets the start-up singletons, calls StartupHelper.init, and
 * waits until the shared server's Store holds a new install record whose to_version is the app's
 * version string. It then creates the service that the start queued and checks for a repeating
 * one-minute alarm and an enabled receiver. Finally it fires the alarm's PendingIntent and expects
 * a new start of the same service with the ALARM action. The Store is only read under its own
 * lock, through installs().
 */
package com.lorvifen.homework;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.receiver.LejentAndroidReceiver;
import com.lorvifen.homework.service.LejentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Store;
import unnamed.StartupHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class BackgroundTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The install records the server holds. */
    private static List<Map<String, String>> installs() {
        // The copy is taken while holding the store's monitor, so callers get a snapshot they can
        // size and index after the lock is released.
        Store store = TestSupport.server().store();
        synchronized (store) {
            return new ArrayList<>(store.installs);
        }
    }

    @Test
    public void firstRunRecordsTheInstallAndSchedulesTheMinuteAlarm() throws Exception {
        // a new install: what earlier tests of this run left in the start-up singletons is forgotten
        org.robolectric.util.ReflectionHelpers.setStaticField(unnamed.VersionHelper.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(unnamed.AppSetup.class, "initialized", false);
        org.robolectric.util.ReflectionHelpers.setStaticField(unnamed.AppFirstRunManager.class, "instance", null);
        // Counting first lets the test find its own record even when earlier tests in the run left
        // installs behind. With 2 records already stored, the new one is get(2).
        final int before = installs().size();

        // what the home screen runs at its start
        StartupHelper.init();
        // waitFor polls until the record arrives. A check made straight after init could run
        // before the install has reached the store.
        TestSupport.waitFor(() -> installs().size() > before);
        assertEquals(app.getString(R.string.version), installs().get(before).get("to_version"));

        // the service the start asked for sets the alarm when Android creates it
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LejentService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records started services, so building the service and calling create
        // and then startCommand (flags 0, start ID 1) plays the part of Android running it.
        Robolectric.buildService(LejentService.class, service).create().startCommand(0, 1);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertNotNull(alarm);
        // 60 * 1000 ms is one minute. An alarm that repeats at a different interval, or does not
        // repeat, fails here.
        assertEquals(60 * 1000, alarm.getIntervalMs());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, LejentAndroidReceiver.class)));

        // the alarm goes off: the receiver hands it to the service
        alarm.operation.send();
        // Idling the main looper delivers the broadcast that send() dispatched, so the receiver
        // has started the service before the next queue check.
        shadowOf(Looper.getMainLooper()).idle();
        Intent woken = shadowOf(app).getNextStartedService();
        assertNotNull(woken);
        assertEquals(LejentService.class.getName(), woken.getComponent().getClassName());
        assertEquals("com.lorvifen.homework.ALARM", woken.getAction());
    }
}
