/*
 * Robolectric shadow for a hidden platform class, marked isInAndroidSdk false, whose one static
 * check always answers false, so tab children launch as ordinary activities.
 */
package com.motorola.subway.shadow;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host setting: on SDK 35 ActivityThread asks this (with a null context) whether a child that
 * LocalActivityManager starts is an SDK sandbox activity. No app activity is one.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
        isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // Neither argument is read, so the null context does no harm here.
        return false;
    }
}
