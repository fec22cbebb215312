/*
 * Lets the user schedule an arrival alarm for a searched route. Departure defaults to now, arrival
 * is departure plus the trip minutes from the launching intent, and the alarm is set a chosen
 * number of minutes before arrival. Region comes from the static setter, which must be called
 * before launch; the names, trip time and station id come from intent extras. Save checks the
 * times, marks the alarm as set, stores style, region and station in the preferences that
 * AlarmAlerting reads, and schedules a one-shot broadcast to AlarmReceiver. The departure button
 * opens a time picker that recomputes both times.
 */
package com.motorola.subway;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;

public class AlarmSettingActivity extends Activity {

    private static final String TAG = "AlarmSettingActivity";

	/**
	 * Action shared with AlarmReceiver, which reacts only to broadcasts carrying it.
	 */
	public static final String ALARM_SETTING = "com.motorola.subway.ALARM_SETTING";
	
    /**
     * Preferences file name; AlarmAlerting opens the same file to read the alert settings.
     */
    static final String PREFERENCES = "AlarmClock"; // alarm manager
         
    /**
     * Keys written on save. Vibrate, sound, region and station are read back by AlarmAlerting when
     * the alarm fires.
     */
    static final String PREF_TIME = "alarm_time";
    static final String PREF_ENABLED = "alarm_enabled";
    static final String PREF_VIBRATE = "alarm_vibrate";
    static final String PREF_SOUND = "alarm_sound";
    static final String PREF_REGION_ID = "alarm_region";
    static final String PREF_STATION_ID = "alarm_station";

     
    /**
     * Static so the route can be handed in before this activity exists; mRegion is what save
     * stores as the alarm region.
     */
    private static int mStartType = 0;
    private static int mRegion = 0;
    private static SearchResult mResult = null;
    private static ArrayList<SearchResult.TransferInfo> transInfo;
        
    private String mStartName = null;
    private String mEndName = null;
    private String mTargetName = null;
    /**
     * Trip length in minutes, added to departure to get arrival; -1 when the extra is missing.
     */
    private int elapsedTime = 0;
    private int mStationId;
    
    private Button arrivalBtn;
    private Button departureBtn;
    private Button alertTimeBtn;
    private Button alertStyleBtn;
    
    private Time arrTime;
    private Time depTime;
    private Time alarmTime;
    /**
     * Departure and arrival as epoch millis, always kept in step with depTime and arrTime through
     * normalize().
     */
    private long  startMillis;
    private long  endMillis;
    public static long alarmMillis;

    private String[] alertTimeItems;
    private String[] alertStyleItems;
    /**
     * Lead times in minutes before arrival, picked by the same index as the chosen alert-time
     * label.
     */
    private int[] alertTimes = {1,3,5,10};
    private int alertTimeIdx = 0;
    /**
     * Style index mapped at save: 0 stores sound only, 1 vibrate only, any other value both.
     */
    private int alertStyleIdx = 0;
   
    private SharedPreferences mPrefs;
    
    /** Set search result */
    public static void setSearchResult_alarmSetting(
        Context context, int startType, int region, SearchResult result) {
 
        mStartType = startType;
        mRegion    = region;
        mResult = result;
        transInfo = mResult.getTransferStationInfo();
    }
    
    private void setTime(TextView btn, long time)
    {
    	// Formats time of day only, with capitalised AM/PM, switching to 24-hour when the system
    	// setting asks for it.
    	int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM;
        if (DateFormat.is24HourFormat(this)) {
            flags |= DateUtils.FORMAT_24HOUR;
        }

        btn.setText(DateUtils.formatDateTime(this, time, flags));
    }
    
    /**
     * Builds the screen from the intent extras, fills both time buttons, then wires the listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

           try {
            mStartName = getIntent().getStringExtra("mStartName");
            mEndName = getIntent().getStringExtra("mEndName");
            mTargetName = getIntent().getStringExtra("mTargetName");
            elapsedTime = getIntent().getIntExtra("elapsedTime", -1);
            mStationId = getIntent().getIntExtra("mStationId", 0);
         
            // Theme and custom-title request must come before setContentView, and setFeatureInt
            // after it, or the custom title layout is not applied.
            setTheme(R.style.fromto_theme);
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
            setContentView(R.layout.alarm_setting_activity);
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_2);

            // title resource
            int titleId = R.string.shortcut_fromto_text;
            String title;
           
            // %% is replaced before %, so a title "%% → %" becomes "Start → Target" instead of the
            // single % eating half of the pair.
            title = getResources().getString(titleId);
            title = title.replace("%%", mStartName).replace("%", mTargetName);
                        
            TextView tv = (TextView) findViewById(R.id.title_text);
            tv.setText(title);
                        
            departureBtn = (Button) findViewById(R.id.departure_btn);
            arrivalBtn = (Button) findViewById(R.id.arrival_btn);
            // Arrival is greyed and gets no click listener because it is always derived from
            // departure.
            arrivalBtn.setTextColor(Color.GRAY);
            
            depTime = new Time();
            arrTime = new Time();
            
            alarmTime = new Time();
            startMillis = System.currentTimeMillis();
            depTime.set(startMillis);
            // Seconds are zeroed so departure is a whole minute; normalize(true) returns the
            // millis.
            depTime.second = 0;
            startMillis = depTime.normalize(true);
            
            endMillis = System.currentTimeMillis();
            arrTime.set(endMillis);

            // set arrival time
            arrTime.hour = (depTime.hour*60 + depTime.minute + elapsedTime) / 60;
            arrTime.minute = (depTime.hour*60 + depTime.minute + elapsedTime) % 60 ;
            arrTime.second = 0;
            endMillis = arrTime.normalize(true);

            setTime(departureBtn, startMillis);
            setTime(arrivalBtn, endMillis);
            
            alertTimeBtn = (Button) findViewById(R.id.alert_time_btn);
            alertTimeItems = getResources().getStringArray(R.array.alert_time_labels);
            // Both choices start at index 0: the first lead time and sound only.
            alertTimeBtn.setText(alertTimeItems[alertTimeIdx]);
            
            alertStyleBtn = (Button) findViewById(R.id.alert_style_btn);
            alertStyleItems = getResources().getStringArray(R.array.alert_style_labels);
            alertStyleBtn.setText(alertStyleItems[alertStyleIdx]);
                       

        } catch (Exception e) {
            e.printStackTrace();
        }   
        
        // Only departure is editable; the picker opens at depTime's current hour and minute.
        departureBtn.setOnClickListener(new TimeClickListener(depTime));
                
        // Set listener for alert time button
        alertTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                AlertDialog.Builder builder = new AlertDialog.Builder(AlarmSettingActivity.this);
                builder.setTitle(R.string.alert_time_text);
                // A pick updates the label and index at once; it takes effect only when saved.
                builder.setSingleChoiceItems(R.array.alert_time_labels, 
                        alertTimeIdx, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichItem) {
                        alertTimeBtn.setText(alertTimeItems[whichItem]);
                        alertTimeIdx = whichItem;
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
        
        alertStyleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                AlertDialog.Builder builder = new AlertDialog.Builder(AlarmSettingActivity.this);
                builder.setTitle(R.string.alert_style_text);
                builder.setSingleChoiceItems(R.array.alert_style_labels, 
                        alertStyleIdx, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichItem) {
                        alertStyleBtn.setText(alertStyleItems[whichItem]);
                        alertStyleIdx = whichItem;
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
        
        Button saveButton = (Button) findViewById(R.id.alarm_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // set alarm manager
                // calulate alarm time and set                 
                int alarmTimeMin = arrTime.hour*60+arrTime.minute;
                
                alarmMillis =  endMillis;
                // Starting from the arrival instant keeps the arrival's date before hour and
                // minute are overwritten.
                alarmTime.set(alarmMillis);
                alarmTime.hour = (alarmTimeMin-alertTimes[alertTimeIdx])/60;
                alarmTime.minute = (alarmTimeMin-alertTimes[alertTimeIdx])%60;
                alarmTime.second = 0;
                alarmMillis = alarmTime.normalize(true);
            
                long currentTime = System.currentTimeMillis();                
                // Example: departure 09:00, a 3-minute trip and a 5-minute lead give an alarm at
                // 08:58, which is before departure and so is rejected.
                if (endMillis < currentTime ) {
                    // arrival time already passed: invalid time setting
                    dispToast(R.string.invalid_time_setting); 
                } else if (alarmMillis < startMillis) {
                    // alarm would go off before departure: invalid alert time
                    dispToast(R.string.invalid_alert_time);
                } else {                    
                    // valid case: set the alarm and save its data
                    Context context = getBaseContext();
                    // The flag is set first because PREF_ENABLED below reads it back.
                    SearchResultDisplayActivity.setIsAlarmSet(context, true);   
                    Intent intent = new Intent(AlarmSettingActivity.this, AlarmReceiver.class);
                    intent.setAction(ALARM_SETTING);                    
                    // Same request code and action every time, so with UPDATE_CURRENT a new save
                    // reuses the pending intent, and AlarmManager replaces the earlier alarm
                    // instead of adding one.
                    PendingIntent sender = PendingIntent.getBroadcast(
                            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT);
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    mPrefs = getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
                    mPrefs.edit().putBoolean(PREF_ENABLED, 
                            SearchResultDisplayActivity.getIsAlarmSet(context)).commit(); 
                    mPrefs.edit().putLong(PREF_TIME, alarmMillis).commit();
                    // Index 0 gives vibrate false and sound true, 1 gives vibrate true and sound
                    // false, 2 or more gives both true.
                    mPrefs.edit().putBoolean(PREF_VIBRATE, alertStyleIdx!=0?true:false).commit();
                    mPrefs.edit().putBoolean(PREF_SOUND, alertStyleIdx!=1?true:false).commit();
                    mPrefs.edit().putInt(PREF_REGION_ID, mRegion).commit();
                    mPrefs.edit().putInt(PREF_STATION_ID, mStationId).commit();

                    // RTC_WAKEUP fires at the wall-clock alarmMillis even if the device is asleep.
                    am.set(AlarmManager.RTC_WAKEUP, alarmMillis, sender);
                        
                    // set prompt message
                    dispToast(R.string.saved);

                    finish(); // main screen
                } // else      
            } // onClick(View v)
        });
        
        Button cancelButton = (Button) findViewById(R.id.alarm_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(); // main screen
            }
        });
    } // onCreate(Bundle savedInstanceState)
    
    private void dispToast(int id) {
        Toast.makeText(getBaseContext(), id, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Opens a time picker preset from the given Time and passes the clicked view on, so
     * TimeListener knows which button started it.
     */
    private class TimeClickListener implements View.OnClickListener {
        private Time mTime;
        
        public TimeClickListener( Time time ) {
            mTime = time;
        }
        
        @Override
        public void onClick( View v ) {
            new TimePickerDialog(AlarmSettingActivity.this, new TimeListener(v),
                        mTime.hour, mTime.minute, DateFormat.is24HourFormat(AlarmSettingActivity.this)).show();
        }
    }
    
    private class TimeListener implements TimePickerDialog.OnTimeSetListener {
        private View mView;
        
        public TimeListener( View view ) {
            mView = view;
        }
        
        @Override
        public void onTimeSet( TimePicker view, int hour, int minute ) {
            // Picking departure recomputes arrival with the same formula as onCreate; arrTime
            // keeps the date it last held.
            if (mView == departureBtn) {
                depTime.hour = hour;
                depTime.minute = minute;
                startMillis = depTime.normalize(true);
                
                // set arrival time
                arrTime.hour = (depTime.hour*60 + depTime.minute + elapsedTime) / 60;
                arrTime.minute = (depTime.hour*60 + depTime.minute + elapsedTime) % 60 ;
                endMillis = arrTime.normalize(true);
            } else {
                startMillis = depTime.toMillis(true);
                endMillis = arrTime.normalize(true);   
            }
            
            setTime(departureBtn, startMillis);
            setTime(arrivalBtn, endMillis);
            
        }
    }
    
  
}
