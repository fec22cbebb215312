/*
 * Lock-screen variant of the alert activity: same setup, but Back presses are ignored.
 */
package com.motorola.subway;

import android.os.Bundle;

public class AlarmAlertingFullScreen extends AlarmAlerting {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }
    
    @Override
    public void onBackPressed() {
    }
}
