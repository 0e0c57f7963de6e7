package com.lorvifen.homework;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps the tabs in a list of its own and never puts their indicators
 * in the TabWidget, which the main screen reads; these empty shadows let TabHost run as it does on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Its tab specs, likewise. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
