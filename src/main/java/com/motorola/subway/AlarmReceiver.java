/*
 * Starts the arrival alert when the scheduled alarm broadcast arrives, choosing the full-screen
 * variant while the lock screen restricts input.
 */
package com.motorola.subway;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    public String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (AlarmSettingActivity.ALARM_SETTING.equals(intent.getAction())) {
            
            
	        Class claz = AlarmAlerting.class;

	        KeyguardManager km = (KeyguardManager)
	        context.getSystemService(Context.KEYGUARD_SERVICE);
	
	        if (km.inKeyguardRestrictedInputMode()) {
	            claz = AlarmAlertingFullScreen.class;
	        }
	
	        Intent alarmAlert = new Intent(context, claz);
	        // A receiver context has no task of its own, so NEW_TASK is required to start an
	        // activity from it.
	        alarmAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(alarmAlert);
        
        }
        
    }
}
