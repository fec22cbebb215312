/*
 * Drives the arrival alarm end to end under Robolectric. Touching the result tab's alarm text
 * lists the stops, and picking one opens AlarmSettingActivity. Saving there schedules an
 * RTC_WAKEUP broadcast to AlarmReceiver and writes the choice to the "AlarmClock" preferences. The
 * tab's checkbox then switches that stored alarm off and on, and sending the scheduled
 * PendingIntent starts an alert screen that holds a wake lock until it is dismissed. Every test
 * starts from openResult, which fixes the clock before the route opens, and scheduled alarms must
 * be read from the AlarmManager of the context that set them.
 */
package com.motorola.subway;

import static com.motorola.subway.Screens.dialog;
import static com.motorola.subway.Screens.follow;
import static com.motorola.subway.Screens.idle;
import static com.motorola.subway.Screens.items;
import static com.motorola.subway.Screens.pick;
import static com.motorola.subway.Screens.routeFromMap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The arrival alarm on the route 서울역 → 동대문 (fastest: 3 minutes to 시청, 14 to 동대문).
 * The app's package is instrumented so that its clock is the host's, set to 08:00.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+ko", instrumentedPackages = "com.motorola.subway")
public class AlarmTest {

    /** 2026-12-16 08:00 UTC, the host's time zone. */
    private static final long EIGHT_AM = 1797408000000L;
    /**
     * Milliseconds in a minute; the int product is widened when it is added to the long times.
     */
    private static final long MINUTE = 60 * 1000;

    private final Context mApp = RuntimeEnvironment.getApplication();
    /**
     * Controller of the route screen; backOnTheTab drives its lifecycle, and follow reads the
     * activities it started.
     */
    private ActivityController<SearchRouteActivity> mRoute;
    private SearchResultDisplayActivity mTab;

    @Before
    public void openResult() throws Exception {
        // Set before the route opens, since the setting screen takes its default departure from
        // this clock (오전 8:00 below).
        SystemClock.setCurrentTimeMillis(EIGHT_AM);
        mRoute = routeFromMap();
        // The route screen hosts the result as its current activity, and the alarm widgets live
        // there.
        mTab = (SearchResultDisplayActivity) mRoute.get().getCurrentActivity();
    }

    /** Touches the alarm text and releases it at y, in the text's own coordinates. */
    private void touchAlarmText(int y) {
        View text = mTab.findViewById(R.id.alarmsetting_textview);
        // Both events go straight to the text view, so only the y of the release decides whether
        // it counts as a tap on the text.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
        // Runs posted main-looper work so the stop dialog exists before the caller looks for it.
        idle();
    }

    private AlarmSettingActivity setAlarmFor(int stop) throws Exception {
        touchAlarmText(5);
        // Only the stops after the departure station are offered, in travel order, so index 0 is
        // 시청 and index 1 is 동대문.
        assertArrayEquals(new CharSequence[] { "시청", "동대문" }, items(dialog()));
        pick(dialog(), stop);
        // The setting screen is started from the route screen, not from the tab, so the next
        // started activity is read there.
        return follow(mRoute.get());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.getWindow().findViewById(id)).getText().toString();
    }

    /**
     * The alarms scheduled through a context's AlarmManager. Android keeps one list in the
     * system; the host keeps one per AlarmManager, and a tab's activity has its own.
     */
    private static List<ScheduledAlarm> alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms();
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; the alarm state checked in these tests lives in this
        // file.
        return mApp.getSharedPreferences("AlarmClock", 0);
    }

    private void backOnTheTab() {
        // The route screen goes through a full stop and restart, after which the assertions expect
        // the tab to show the stored alarm.
        mRoute.pause().stop().restart().start().resume();
    }

    private void toggle(CheckBox box) {
        box.performClick();
        // The click handler's toast and preference changes are checked right after, so posted work
        // is flushed here.
        idle();
    }

    @Test
    public void alarmIsSetForAStopAndSwitchedOffAndOn() throws Exception {
        // a release below the text lists nothing
        Dialog before = ShadowDialog.getLatestDialog();
        // Releasing 5 pixels below the view's bottom edge must open no dialog, so the latest
        // dialog stays the one from before.
        touchAlarmText(mTab.findViewById(R.id.alarmsetting_textview).getHeight() + 5);
        assertSame(before, ShadowDialog.getLatestDialog());

        AlarmSettingActivity setting = setAlarmFor(0);
        assertEquals("서울역 → 시청", text(setting, R.id.title_text));
        // Worked defaults: leaving at 8:00 reaches 시청 3 minutes later at 8:03, and the lead
        // defaults to one minute.
        assertEquals("오전 8:00", text(setting, R.id.departure_btn));
        assertEquals("오전 8:03", text(setting, R.id.arrival_btn));
        assertEquals("1분 전", text(setting, R.id.alert_time_btn));

        setting.findViewById(R.id.alarm_save).performClick();
        assertEquals("도착 알림을 저장했습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(setting.isFinishing());
        ScheduledAlarm alarm = alarms(setting.getBaseContext()).get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The 8:03 arrival minus the one-minute lead rings at 8:02, two minutes after EIGHT_AM.
        assertEquals(EIGHT_AM + 2 * MINUTE, alarm.triggerAtTime);
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmSettingActivity.ALARM_SETTING, broadcast.getAction());
        assertEquals(AlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
        // The saved stop is kept in the preferences as a region constant and a station number.
        assertEquals(Const.REGION_CAPITAL, prefs().getInt("alarm_region", -1));
        assertEquals(8, prefs().getInt("alarm_station", -1));

        backOnTheTab();
        // After the restart the tab shows the alarm time and stop, and the checkbox reflects the
        // saved, enabled alarm.
        assertEquals(" (오전 8:02  시청)", text(mTab, R.id.noproperalarm_textview));
        CheckBox box = mTab.findViewById(R.id.alarmon_checkbox);
        assertTrue(box.isChecked());

        toggle(box);
        assertEquals("도착 알림을 껐습니다.", ShadowToast.getTextOfLatestToast());
        // A default of true makes a missing key fail the check, so the off state must actually be
        // written.
        assertFalse(prefs().getBoolean("alarm_enabled", true));
        toggle(box);
        assertEquals("도착 알림을 켰습니다.", ShadowToast.getTextOfLatestToast());
        // Switching on again schedules through the tab's own AlarmManager, at the same 8:02 that
        // was saved.
        assertEquals(EIGHT_AM + 2 * MINUTE, alarms(mTab.getBaseContext()).get(0).triggerAtTime);
        toggle(box);
        // Switching off a second time cancels the alarm, which leaves that manager's list empty.
        assertTrue(alarms(mTab.getBaseContext()).isEmpty());
    }

    private void leaveAt(AlarmSettingActivity setting, int hour, int minute) {
        setting.findViewById(R.id.departure_btn).performClick();
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(hour, minute);
        // Confirming the picker changes the departure, and the following assertions expect the
        // arrival field to be recomputed from it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void saveWithLead(AlarmSettingActivity setting, int lead) {
        setting.findViewById(R.id.alert_time_btn).performClick();
        // Lead index 0 is the one-minute default and index 3 is ten minutes, as the next test uses
        // them.
        pick(dialog(), lead);
        setting.findViewById(R.id.alarm_save).performClick();
    }

    @Test
    public void timesThatCannotWorkAreRefusedAndABetterLeadIsSaved() throws Exception {
        AlarmSettingActivity setting = setAlarmFor(0);
        // leaving at 7:00 arrives at 7:03, already past
        leaveAt(setting, 7, 0);
        assertEquals("오전 7:03", text(setting, R.id.arrival_btn));
        // Leaving at 7:00 reaches 시청 at 7:03, which is before the 8:00 clock, so the save is
        // refused with a toast.
        setting.findViewById(R.id.alarm_save).performClick();
        assertEquals("도착 시각이 이미 지났습니다.", ShadowToast.getTextOfLatestToast());

        // leaving at 8:10 arrives at 8:13; ten minutes before that rings before departure
        leaveAt(setting, 8, 10);
        assertEquals("오전 8:13", text(setting, R.id.arrival_btn));
        // 8:13 minus ten minutes is 8:03, earlier than the 8:10 departure. The save is refused,
        // the screen stays open and nothing is scheduled.
        saveWithLead(setting, 3);
        assertEquals("알림 시각이 출발 시각보다 이릅니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(setting.isFinishing());
        assertTrue(alarms(setting.getBaseContext()).isEmpty());

        // one minute before is after departure, and the arrival it counts from is unchanged
        saveWithLead(setting, 0);
        assertEquals("도착 알림을 저장했습니다.", ShadowToast.getTextOfLatestToast());
        // 8:13 minus one minute is 8:12, twelve minutes after EIGHT_AM; the departure stays at
        // 8:10 from the earlier pick.
        assertEquals(EIGHT_AM + 12 * MINUTE, alarms(setting.getBaseContext()).get(0).triggerAtTime);
    }

    @Test
    public void tripPastMidnightRingsTheNextDay() throws Exception {
        // Adding 15 h 50 min to 8:00 sets the clock to 23:50, which becomes the default departure.
        SystemClock.setCurrentTimeMillis(EIGHT_AM + (15 * 60 + 50) * MINUTE);
        AlarmSettingActivity setting = setAlarmFor(1);
        assertEquals("오후 11:50", text(setting, R.id.departure_btn));
        // 동대문 is 14 minutes away, so the arrival 23:50 + 14 wraps to 00:04.
        assertEquals("오전 12:04", text(setting, R.id.arrival_btn));
        saveWithLead(setting, 0);
        assertEquals("도착 알림을 저장했습니다.", ShadowToast.getTextOfLatestToast());
        // 00:04 less one minute is 00:03, 16 h 03 min after EIGHT_AM, so the alarm lands on the
        // following day rather than earlier on the same day.
        assertEquals(EIGHT_AM + (16 * 60 + 3) * MINUTE,
                alarms(setting.getBaseContext()).get(0).triggerAtTime);
    }

    @Test
    public void styleChoiceIsStoredAsSoundAndVibrate() throws Exception {
        // Style index 0 stores sound only, index 1 vibrate only and index 2 both, as pairs of
        // alarm_sound and alarm_vibrate.
        boolean[][] stored = { { true, false }, { false, true }, { true, true } };
        for (int style = 0; style < stored.length; style++) {
            // Each round opens a fresh setting screen from the same tab and overwrites the same
            // preference keys.
            AlarmSettingActivity setting = setAlarmFor(1);
            setting.findViewById(R.id.alert_style_btn).performClick();
            pick(dialog(), style);
            setting.findViewById(R.id.alarm_save).performClick();
            // The default is the negation of the expected value, so a key that was never written
            // fails.
            assertEquals(stored[style][0], prefs().getBoolean("alarm_sound", !stored[style][0]));
            assertEquals(stored[style][1], prefs().getBoolean("alarm_vibrate", !stored[style][1]));
        }
    }

    @Test
    public void checkingWithoutAnAlarmTimeIsRefused() {
        CheckBox box = mTab.findViewById(R.id.alarmon_checkbox);
        // With nothing saved, the tab shows the no-alarm text, and checking the box is rejected
        // and undone.
        assertEquals("(설정된 알림 없음)", text(mTab, R.id.noproperalarm_textview));
        toggle(box);
        assertEquals("설정된 알림 시각이 없습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(box.isChecked());
        assertTrue(alarms(mTab.getBaseContext()).isEmpty());
    }

    /** Saves an alarm for 동대문 with the given style and lets the alarm manager fire it. */
    private Intent fire(int style) throws Exception {
        AlarmSettingActivity setting = setAlarmFor(1);
        setting.findViewById(R.id.alert_style_btn).performClick();
        pick(dialog(), style);
        setting.findViewById(R.id.alarm_save).performClick();
        // The scheduled PendingIntent is sent by hand instead of waiting for the trigger time, and
        // idle lets AlarmReceiver run.
        alarms(setting.getBaseContext()).get(0).operation.send();
        idle();
        // The alert screen is started on the application, so its intent is found on the
        // application's shadow.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firedAlarmAlertsUntilConfirmed() throws Exception {
        // Style 2 alerts with both sound and vibration, so the vibrator runs a pattern of 500 ms
        // on and 500 ms off.
        Intent started = fire(2);
        assertEquals(AlarmAlerting.class.getName(), started.getComponent().getClassName());
        AlarmAlerting alerting = Robolectric.buildActivity(AlarmAlerting.class, started).setup().get();

        Vibrator vibrator = (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[] { 500, 500 }, shadowOf(vibrator).getPattern());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        AlertDialog alert = dialog();
        assertEquals("도착 알림", shadowOf(alert).getTitle().toString());
        assertEquals("곧 동대문에 도착합니다.", shadowOf(alert).getMessage().toString());

        // Confirming releases the wake lock, stops the vibration, stores the alarm as disabled and
        // closes the alert screen.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(prefs().getBoolean("alarm_enabled", true));
        assertTrue(alerting.isFinishing());
    }

    @Test
    public void lockedScreenGetsTheFullScreenAlertAndBackStopsIt() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE);
        // With the keyguard in restricted input mode, the fired alarm starts the full-screen alert
        // instead.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        Intent started = fire(0);
        assertEquals(AlarmAlertingFullScreen.class.getName(), started.getComponent().getClassName());
        AlarmAlertingFullScreen alerting =
                Robolectric.buildActivity(AlarmAlertingFullScreen.class, started).setup().get();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The back key on the alert dialog also releases the wake lock and finishes the screen.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(alerting.isFinishing());
    }

    @Test
    public void otherBroadcastsAreIgnored() {
        // Any broadcast other than the alarm action starts no activity.
        new AlarmReceiver().onReceive(mApp, new Intent(Intent.ACTION_TIME_CHANGED));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
