package com.lorvifen.homework;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import standin.StandInServer;
import standin.TestServer;

/** What the tests share: the stand-in server on the app's setting, waiting on the main looper, the screen. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The stand-in server, started once, on the port of the app's server setting. */
    public static StandInServer server() {
        try {
            return TestServer.on(java.net.URI.create(com.lorvifen.homework.utils.LejentUtils.SERVER_HOST).getPort());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * FileProvider keeps the folders it resolved in a static cache, and each test has a data folder of
     * its own: a test that shares a file through it starts with the cache empty.
     */
    public static void forgetFileProviderRoots() {
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    /** Runs the main looper until the condition holds; fails after about ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // counted in real sleeps: the sandbox's clock stands still while the looper is idle
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries == 500) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The visible view tree as text: one line a view, with its id and text. */
    public static String screen(View view) {
        StringBuilder out = new StringBuilder();
        screen(view, "", out);
        return out.toString();
    }

    private static void screen(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id made at run time has no name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                screen(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
