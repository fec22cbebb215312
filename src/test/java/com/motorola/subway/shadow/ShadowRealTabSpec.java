package com.motorola.subway.shadow;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Host setting: lets the framework's own TabHost.TabSpec run, as ShadowRealTabHost does for the
 * host.
 */
@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
