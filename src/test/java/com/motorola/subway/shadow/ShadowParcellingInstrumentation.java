/*
 * Replaces Robolectric's Instrumentation shadow so that execStartActivity writes the intent to a
 * Parcel, rewinds it and passes on a copy rebuilt from it. The started activity and
 * getNextStartedActivity then see the extras as they were at the call, not later changes to the
 * caller's objects.
 */
package com.motorola.subway.shadow;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Instrumentation.ActivityResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Host setting: Android parcels an intent when startActivity hands it to the system, so the
 * started activity gets the extras as they were at that call. Robolectric keeps the caller's
 * objects instead; this copies the intent through a Parcel first, the way Android does.
 */
@Implements(Instrumentation.class)
public class ShadowParcellingInstrumentation extends ShadowInstrumentation {

    @Implementation
    @Override
    protected ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
            Activity target, Intent intent, int requestCode, Bundle options) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // The read position is reset to 0; otherwise createFromParcel would start reading at
            // the end of the written data.
            parcel.setDataPosition(0);
            return super.execStartActivity(who, contextThread, token, target,
                    Intent.CREATOR.createFromParcel(parcel), requestCode, options);
        } finally {
            // Recycling in finally returns the parcel even when unparcelling or the start throws.
            parcel.recycle();
        }
    }
}
