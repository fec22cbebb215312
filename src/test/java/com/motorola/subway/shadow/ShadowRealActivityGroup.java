package com.motorola.subway.shadow;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host setting: Robolectric's own shadow of ActivityGroup fakes it, so intent tabs never start. This
 * empty one lets the framework's own code run.
 */
@Implements(ActivityGroup.class)
public class ShadowRealActivityGroup extends ShadowActivity {
}
