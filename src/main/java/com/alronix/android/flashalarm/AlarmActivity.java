/*
 * Shows the ringing-alarm screen over the lock screen and keeps the device awake until the screen
 * is destroyed. onCreate adds window flags and asks to leave the keyguard; that request's callback
 * takes a wake lock, which onDestroy releases before clearing the flags. Both buttons stop
 * BellService and finish the screen. Snooze also uses the row id from the launching intent to
 * schedule the snooze, post a notification and show a toast.
 */
package com.alronix.android.flashalarm;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

public class AlarmActivity extends Activity {

    /**
     * Multiplies the snooze button's current pixel text size, so a 20px label becomes 40px.
     */
    private static final float ALARM_SNOOZE_FONT_ZOOM_RATIO = 2.0f;
    /**
     * Passed with the current-time view to AlarmCommonDefs.setupCurrentTime.
     */
    private static final float ALARM_CURRENT_TIME_FONT_ZOOM_RATIO = 4.0f;

    /**
     * Each screen's own lock, so a second alarm screen does not replace it; it is released only
     * through reenableWakeLockAndKeyguard in onDestroy.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Alarm row id from the intent's "id" extra, left at 0 when the extra is absent; every snooze
     * query reads this row.
     */
    private int mId = 0;
    private AlarmSettingDb mDb;

    /**
     * Time management
     */
    private CurrentTimePicker currentTimePicker = null;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs first, so the window flags are set before any content is shown.
        disableWakeLockAndKeyguard();

        mDb = new AlarmSettingDb(getApplicationContext());

        setContentView(R.layout.alarm);

        AlarmCommonDefs.setStatusBarColor(this, getWindow());

        // ADS
        AlarmCommonDefs.loadAdBanner((FrameLayout)findViewById(R.id.ad_view_container), this, this);

        setupButtons();

        //
        // Time management
        //
        currentTimePicker = new CurrentTimePicker((TextView)findViewById(R.id.alarm_current_time));
        AlarmCommonDefs.setupCurrentTime(this,
                (TextView)findViewById(R.id.alarm_current_time), ALARM_CURRENT_TIME_FONT_ZOOM_RATIO, currentTimePicker);

        setVolumeControlStream(AudioManager.STREAM_ALARM);

        Intent intent = getIntent();
        // Read after the buttons are set up, but the listeners only use mId when clicked, by which
        // time it is set.
        mId = intent.getIntExtra("id", 0);

        AlarmPreference.decrementSuggestEvaluationCounter(AlarmActivity.this);
    }

    /*
     * @see android.app.Activity#onDestroy()
     */
    @Override public void onDestroy() {
        super.onDestroy();

        // Releases the lock only if the keyguard callback actually took one.
        reenableWakeLockAndKeyguard();

        //
        // Time management
        //
        AlarmCommonDefs.unsetupCurrentTime(this, currentTimePicker);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Returning false without calling super skips the default Back handling, so only the two
        // buttons can leave this screen.
        case KeyEvent.KEYCODE_BACK:
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // WAKELOCK

    private void disableWakeLockAndKeyguard() {
        KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        // Lets the window appear over the lock screen and dismiss a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // The wake lock is acquired only once this callback fires, and whatever the success value;
        // until then mWakeLock is null. A screen already destroyed takes none, as none would be
        // released.
        km.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
                public void onKeyguardExitResult(boolean success) {
                    // If the screen is already gone when the callback arrives, no lock is taken.
                    if (isDestroyed()) {
                        return;
                    }
                    PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                    // A full lock that also turns the screen on when acquired and keeps it lit
                    // briefly after release.
                    mWakeLock = pm.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                    | PowerManager.ON_AFTER_RELEASE, "FindMyPhone");
                    mWakeLock.acquire();
                }
            });
    }

    private void reenableWakeLockAndKeyguard() {
        // mWakeLock stays null if the keyguard callback never ran, and the isHeld check avoids
        // releasing a lock that is not held.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // VIEWS

    /**
     * setup buttons
     *
     */
    private void setupButtons() {
        Button btnStop = (Button) findViewById(R.id.alarm_stop_button);
        Button btnSnooze = (Button) findViewById(R.id.alarm_snooze_button);

        /*
         * Increase snooze button size
         */
        btnSnooze.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnSnooze.getTextSize() * ALARM_SNOOZE_FONT_ZOOM_RATIO);

        // Stop ends the ringing service, shows a toast, then closes the screen without scheduling
        // anything.
        btnStop.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    stopAlarm();
                    showStopAlarmToast();

                    AlarmActivity.this.finish();
                }
            });

        btnSnooze.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Ringing stops before the snooze is scheduled. Scheduling, the notification
                    // and the toast each query the same row separately.
                    stopAlarm();
                    setSnooze();

                    setSnoozeNotification();
                    showSetSnoozeToast();

                    AlarmActivity.this.finish();
                }
            });
    }

    private void showStopAlarmToast() {
        Resources r = this.getResources();
        Toast.makeText(this, r.getString(R.string.toast_stop_alarm), Toast.LENGTH_SHORT).show();
    }

    private void showSetSnoozeToast() {
        Resources r = this.getResources();

        // Takes only the snooze duration, and the cursor is closed before the toast is built.
        Cursor alarmCursor = mDb.query(mId);
        int snoozeDuration = alarmCursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION);
        alarmCursor.close();

        String toast = r.getString(R.string.toast_set_snooze);
        // replaceAll treats the placeholder string as a regular expression; each match becomes the
        // duration, e.g. 5.
        toast = toast.replaceAll(r.getString(R.string.replacedStr_snooze_duration), String.valueOf(snoozeDuration));

        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    private void setSnoozeNotification() {
        Cursor alarmCursor = mDb.query(mId);
        int time = alarmCursor.getInt(AlarmSettingDb.DB_INDEX_TIME);
        int snoozeDuration = alarmCursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION);
        alarmCursor.close();

        // The stored time is split into hour and minute and zero-padded, so hour 7 and minute 5
        // give "07:05".
        String timeStr = String.format("%02d:%02d",
                AlarmSettingDb.getHour(time), AlarmSettingDb.getMin(time));
        AlarmCommonDefs.setSnoozeNotification(this, mId, timeStr, snoozeDuration);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // BUSINESS LOGIC

    private void stopAlarm() {
        Intent bellServiceIntent = new Intent(this, BellService.class);
        // Stopping the service is how the ringing ends; this screen keeps no player of its own.
        this.stopService(bellServiceIntent);
    }

    private void setSnooze() {
        Cursor alarmCursor = mDb.query(mId);
        int snoozeDuration = alarmCursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION);

        // The cursor stays open until the snooze is scheduled, then is closed.
        AlarmCommonDefs.setSnooze(this, mId, snoozeDuration);
        alarmCursor.close();
    }

}
