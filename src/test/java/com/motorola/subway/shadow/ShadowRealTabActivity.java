package com.motorola.subway.shadow;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/**
 * Host setting: Robolectric's own shadow of TabActivity fakes it, so intent tabs never start. This
 * empty one lets the framework's own code run.
 */
@Implements(TabActivity.class)
public class ShadowRealTabActivity extends ShadowRealActivityGroup {
}
