/*
 * Raises the arrival alarm when the activity is created. It loads the saved alert style and
 * destination from the preferences that AlarmSettingActivity writes, then the static alert() takes
 * a wake lock and starts the ringtone and/or a repeating vibration, and a dialog names the
 * station. The wake lock, ringtone, vibrator and alarmStart flag are static, so alert() and every
 * dismissal path work on the same objects. The confirm button, the Back key and onStop each stop
 * the alert and finish; the first to run resets alarmStart so later ones skip the cleanup.
 */
package com.motorola.subway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class AlarmAlerting extends Activity {

    /**
     * Destination name looked up in onCreate and spliced into the dialog message.
     */
    private static String  stationName;
    
    /**
     * Durations in milliseconds, read by Vibrator as off/on pairs: wait 500, vibrate 500; alert()
     * passes repeat index 0, so it loops until cancel().
     */
    private static final long[] sVibratePattern = new long[] { 500, 500 };

    /**
     * Alert style loaded in onCreate; alert() unboxes these, so they must be loaded before it
     * runs.
     */
    private static Boolean alarm_sound;
    private static Boolean alarm_vibrate;

    /**
     * Static so the dismissal paths can stop exactly what alert() started.
     */
    private static Ringtone ringtone;
    private static Vibrator vibrator;

    /**
     * True from the end of alert() until a dismissal path runs; it guards release and stop so they
     * happen once.
     */
    private static boolean alarmStart = false;
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * Wakes the screen on acquire, keeps it lit briefly after release, and keeps the CPU running.
     */
    private static int WAKELOCK_OPTION =
        PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Defaults when nothing was saved are no vibration, sound on, and region and station
            // 0. A failure here is only logged; the alert below still starts.
            SharedPreferences prefs = getSharedPreferences(
                    AlarmSettingActivity.PREFERENCES, Context.MODE_PRIVATE);

            // get alert type setting 
            alarm_vibrate = prefs.getBoolean(AlarmSettingActivity.PREF_VIBRATE, false);
            alarm_sound = prefs.getBoolean(AlarmSettingActivity.PREF_SOUND, true);
     
            int resionId = prefs.getInt(AlarmSettingActivity.PREF_REGION_ID, 0);
            int stationId = prefs.getInt(AlarmSettingActivity.PREF_STATION_ID, 0);

            // Resolves the saved region and station ids to a display name.
            stationName = SubwayUtils.getStationName(this, resionId, stationId);
     
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The alert starts before the window is built, so sound and vibration begin as soon as the
        // activity is created.
        Context context = getBaseContext();

        // Play a sound and/or vibrate
        alert(context);

        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // for full screen notice popup

        // for fullscreen pop-up               
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                           WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
                           WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                           WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);             

        View view = LayoutInflater.from(this).inflate(R.layout.alarm_alerting, null);
        setContentView(view);
        
        // pop up
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setIcon(android.R.drawable.ic_dialog_alert);
        b.setTitle(R.string.arrive_title);
       
        // The $$ marker in the message resource is replaced with the destination name loaded
        // above.
        String alertMsg =  getBaseContext().getResources().getString(R.string.arrive_msg);

        // next station name insert 
        alertMsg  = alertMsg.replace("$$", stationName);
           
        b.setMessage(alertMsg);
          
        // Confirm clears the app-wide alarm-set flag, stops the alert if it is still running, and
        // closes the activity.
        b.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface d, int x) {
                SearchResultDisplayActivity.setIsAlarmSet(getBaseContext(), false);
                d.dismiss();

                // alarmStart is reset before finish() so the onStop() that finishing triggers does
                // not release again.
                if (alarmStart) {                     
                    alarmStart = false;
                    // The lock is not reference counted, so one release() frees it; the field is
                    // cleared only when the lock is no longer held, so the next alert() builds a
                    // new one.
                    if (wakeLock != null) {
                        wakeLock.release();
                        if (wakeLock.isHeld() == false ) {
                            wakeLock = null;            
                        }
                    }
                    // Stop the alert
                    if (vibrator != null) {
                        vibrator.cancel();
                    }
                    if (ringtone != null) {
                        ringtone.stop();
                    }
                }
                finish();
            }
        });
        
        // Back is handled like confirm and consumed by returning true; any other key is passed on.
        b.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface d, int which, KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.KEYCODE_BACK)
				{
	                SearchResultDisplayActivity.setIsAlarmSet(getBaseContext(), false);
	                d.dismiss();

	                if (alarmStart) {                     
	                    alarmStart = false;
	                    if (wakeLock != null) {
	                        wakeLock.release();
	                        if (wakeLock.isHeld() == false ) {
	                            wakeLock = null;            
	                        }
	                    }
	                    // Stop the alert
	                    if (vibrator != null) {
	                        vibrator.cancel();
	                    }
	                    if (ringtone != null) {
	                        ringtone.stop();
	                    }
	                }
	                finish();
	                return true;
				}
				return false;
			}
        });
        
        b.create().show();
    }
    
    /**
     * Leaving the foreground while the alarm is active, such as pressing Home, also silences it
     * and clears the flag; the activity finishes in every case.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (alarmStart) { 
            alarmStart = false;
            SearchResultDisplayActivity.setIsAlarmSet(getBaseContext(), false);
            if (wakeLock != null) {
                wakeLock.release();
                if (wakeLock.isHeld() == false ) {
                    wakeLock = null;            
                }
            }
            // Stop the alert
            if (vibrator != null) {
                vibrator.cancel();
            }
            if (ringtone != null) {
                ringtone.stop();
            }        
        }
        finish();
    }    
    
    @Override 
    protected void onPause() {        
        super.onPause();
    }        

    /**
     * Static entry point that starts the physical alert from the preference statics.
     */
    public static void alert(Context context)
    {
        PowerManager pm =
            (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Created once, then reused for later alarms while the process lives.
        if (wakeLock == null)
            wakeLock = pm.newWakeLock(WAKELOCK_OPTION, "Subway Alarm");
        // Non-counted, so repeated acquire() calls need only one release(); acquire() has no
        // timeout, so the lock stays held until a dismissal path releases it.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
 
        boolean ring;
        ring = false;

        AudioManager audioManager = (AudioManager)
        context.getSystemService(Context.AUDIO_SERVICE);

        // Sound plays only if the ring stream volume is above zero and sound is enabled. With
        // volume 0 and sound on, ring ends false and only vibration remains, if it is set.
        ring = (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0);

        // play sound only when the ringer volume is on and the sound alert is set
        ring = ring ? alarm_sound : ring;
        
        // Uses the default ringtone; getRingtone can return null, hence the check before play().
        Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(context, alertSound);
        boolean vibrate = alarm_vibrate;
        
        // Vibration depends only on alarm_vibrate and starts in both branches.
        if(ring)
        {
        	if (ringtone != null)
        		ringtone.play();
        	if(vibrate)
        	{
                vibrator =
                    (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(sVibratePattern, 0); 
        	}
        } else
        {
        	if(vibrate)
        	{
        		vibrator =
        			(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        		vibrator.vibrate(sVibratePattern, 0); 
        	}
        }
        
                        
        // Marks the alert as active so a dismissal path will release and stop it.
        alarmStart = true;
    }
}
