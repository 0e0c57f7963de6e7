/*
 * Robolectric's runner, adjusted in two ways. Each test's class-loader configuration leaves the
 * standin and Gson packages to the outer loader, so every sandbox shares one copy of them. A
 * custom lifecycle nulls three static singleton fields after every test. The tests here select it
 * through @RunWith.
 */
package com.lorvifen.homework;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

import de.greenrobot.event.EventBus;

import unnamed.SkinManager;

/**
 * Robolectric's runner, with the stand-in server's package (and Gson, which its API hands out) loaded once
 * for all its sandboxes.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The builder starts from the default configuration, so Robolectric's own exclusions stay
        // in place. Without the two extra exclusions, each sandbox would load its own copy of
        // these classes. Gson objects coming from the shared server would then belong to different
        // classes than the sandbox's Gson.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin").doNotAcquirePackage("com.google.gson").build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        // Robolectric builds the lifecycle from the class returned here, so afterTest below runs
        // after every test this runner executes.
        return Lifecycle.class;
    }

    /**
     * The app's event bus, local broadcasts and skin outlive a test, and the screens of that test stay registered
     * on them: the next test starts with new ones, as a new start of the app does.
     */
    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void afterTest(Method method) {
            // The default teardown runs first. The three fields are then nulled by reflection, so
            // these names must match the private static fields of EventBus, LocalBroadcastManager
            // and SkinManager.
            super.afterTest(method);
            ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            ReflectionHelpers.setStaticField(SkinManager.class, "instance", null);
        }
    }
}
