/*
 * Drives the alarm edit screen through Robolectric against a real AlarmSettingDb. Each test opens
 * the screen for the row that setUp inserts, acts on its views and dialogs, then checks the stored
 * row, the broadcasts the host's AlarmManager holds and whether the screen finishes. Broadcasts
 * are found by their intent type through TestHost.scheduled. Dialog buttons are pressed with
 * TestHost.clickDialog, which idles the main looper so the click's handler has run before the next
 * assertion.
 */
package com.alronix.android.flashalarm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmSettingTest {
    private Application app;
    private AlarmSettingDb db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The clock is set to now before any alarm is armed, so trigger times are computed from
        // the real date rather than the host's 1970 start.
        TestHost.useRealTime();
        TestHost.addRingtone(app);
        db = new AlarmSettingDb(app);
        // The row is a disabled alarm at 700 (07:00), days 1111100 (the first five day buttons
        // come up checked), volume 75, vibration 1 and a 5-minute snooze; the tests open it as id
        // 1.
        db.insert(false, 700, 1111100, TestHost.RINGTONE.toString(), 75, 1, true, true, 5);
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are already filled
     * from the row named by the "id" extra.
     */
    private AlarmSetting open(int id) {
        return Robolectric.buildActivity(AlarmSetting.class,
                new Intent(app, AlarmSetting.class).putExtra("id", id)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void editShowsTheAlarmAndSaveStoresItEnabledAndReArmed() {
        AlarmSetting activity = open(1);
        TimePicker picker = activity.findViewById(R.id.setting_time_picker);
        assertTrue(picker.is24HourView());
        assertEquals(7, picker.getHour());
        assertEquals(0, picker.getMinute());
        LinearLayout days = activity.findViewById(R.id.setting_day_container);
        for (int i = 0; i < 7; i++) {
            assertEquals(i < 5, ((ToggleButton) days.getChildAt(i)).isChecked());
        }
        assertEquals(TestHost.RINGTONE_TITLE, text(activity, R.id.setting_sound_val));
        assertEquals("75 %", text(activity, R.id.setting_sound_volume_val));
        assertTrue(activity.<ToggleButton>findViewById(R.id.setting_vibration_toggleButton).isChecked());
        assertEquals("5 " + app.getString(R.string.setting_minute), text(activity, R.id.setting_snooze_duration_val));

        picker.setHour(6);
        picker.setMinute(30);
        // Toggling the first day off and the last one on turns 1111100 into 0111101, which is
        // stored as the int 111101 at the save below.
        days.getChildAt(0).performClick();
        days.getChildAt(6).performClick();
        activity.findViewById(R.id.setting_vibration_row).performClick();

        // The dialog shows "40%" without a space while the row shows "40 %". OK copies the seek
        // bar value to the row, and Cancel in the second round drops the 90.
        activity.findViewById(R.id.setting_sound_volume_row).performClick();
        AlertDialog volume = ShadowAlertDialog.getLatestAlertDialog();
        volume.<SeekBar>findViewById(R.id.setting_sound_volume_seekbar).setProgress(40);
        assertEquals("40%", volume.<TextView>findViewById(R.id.setting_sound_volume_dialog_val).getText().toString());
        TestHost.clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("40 %", text(activity, R.id.setting_sound_volume_val));
        activity.findViewById(R.id.setting_sound_volume_row).performClick();
        ShadowAlertDialog.getLatestAlertDialog().<SeekBar>findViewById(R.id.setting_sound_volume_seekbar).setProgress(90);
        TestHost.clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("40 %", text(activity, R.id.setting_sound_volume_val));

        activity.findViewById(R.id.setting_snooze_duration_row).performClick();
        // The list offers seven durations; picking the 10-minute index makes the row read 10
        // minutes, and 10 is stored.
        assertEquals(7, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(AlarmSettingDb.DB_SNOOZE_DURATION_INDEX_10MIN);
        assertEquals("10 " + app.getString(R.string.setting_minute), text(activity, R.id.setting_snooze_duration_val));

        // Saving writes enable 1 although the row was inserted disabled, 630 for 6:30 and
        // vibration 0 after the row click. It arms broadcast "a1" with an alarm-clock trigger at
        // 6:30 local time, then finishes the screen.
        activity.findViewById(R.id.setting_save).performClick();
        Cursor c = db.query(1);
        assertEquals(1, c.getInt(AlarmSettingDb.DB_INDEX_ENABLE));
        assertEquals(630, c.getInt(AlarmSettingDb.DB_INDEX_TIME));
        assertEquals(111101, c.getInt(AlarmSettingDb.DB_INDEX_DAY));
        assertEquals(40, c.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME));
        assertEquals(0, c.getInt(AlarmSettingDb.DB_INDEX_VIBRATION));
        assertEquals(10, c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION));
        c.close();
        ScheduledAlarm alarm = TestHost.scheduled(app, "a1");
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.getAlarmClockInfo().getTriggerTime());
        assertEquals(6, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, trigger.get(Calendar.MINUTE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesWithoutSavingAndSaveWithSnoozeOffCancelsTheSnooze() {
        AlarmSetting activity = open(1);
        activity.<TimePicker>findViewById(R.id.setting_time_picker).setHour(9);
        // Back finishes the screen without writing, so the 9 set on the picker is lost and the
        // stored time and enable flag stay 700 and 0.
        activity.findViewById(R.id.setting_back).performClick();
        assertTrue(activity.isFinishing());
        Cursor c = db.query(1);
        assertEquals(700, c.getInt(AlarmSettingDb.DB_INDEX_TIME));
        assertEquals(0, c.getInt(AlarmSettingDb.DB_INDEX_ENABLE));
        c.close();

        // Row 1 is rewritten with the flag before the duration set false, the snooze-off case
        // named by the test. A snooze is then armed so the save has an "s1" broadcast to cancel,
        // while "a1" must still be armed.
        db.replace(true, 1, 700, 1111100, TestHost.RINGTONE.toString(), 75, 1, true, false, 5);
        activity = open(1);
        AlarmCommonDefs.setSnooze(activity, 1, 5);
        activity.findViewById(R.id.setting_save).performClick();
        assertNull(TestHost.scheduled(app, "s1"));
        assertNotNull(TestHost.scheduled(app, "a1"));
    }

    @Test
    public void soundRowAsksPermissionThenPicksARingtone() {
        AlarmSetting activity = open(1);
        // Without READ_EXTERNAL_STORAGE granted, the sound row requests it instead of opening the
        // picker.
        activity.findViewById(R.id.setting_sound_row).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial shows the please_permit message and starts exactly one activity for result, the
        // permission request; the null check proves no picker started as well.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.please_permit),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With the permission granted and no stored sound, the label is empty, yet the picker
        // still opens with TestHost.RINGTONE as its existing URI and the alarm type.
        db.replace(false, 1, 700, 1111100, null, 75, 1, true, true, 5);
        activity = open(1);
        assertEquals("", text(activity, R.id.setting_sound_val));
        activity.findViewById(R.id.setting_sound_row).performClick();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(TestHost.RINGTONE, picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        assertEquals(RingtoneManager.TYPE_ALARM, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        // A RESULT_OK reply with a picked URI sets the label to that ringtone's title, and the
        // save stores the URI as a string.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, TestHost.RINGTONE));
        assertEquals(TestHost.RINGTONE_TITLE, text(activity, R.id.setting_sound_val));
        activity.findViewById(R.id.setting_save).performClick();
        Cursor c = db.query(1);
        assertEquals(TestHost.RINGTONE.toString(), c.getString(AlarmSettingDb.DB_INDEX_SOUND));
        c.close();
    }

    @Test
    public void deleteAsksThenRemovesTheAlarmAndItsSnooze() {
        AlarmSetting activity = open(1);
        // The alarm, its snooze and the snooze notification are armed first so the delete has each
        // to remove.
        AlarmCommonDefs.setAlarm(app, 700, 1);
        AlarmCommonDefs.setSnooze(activity, 1, 5);
        AlarmCommonDefs.setSnoozeNotification(app, 1, "07:00", 5);

        activity.findViewById(R.id.setting_delete).performClick();
        assertEquals(app.getString(R.string.confirmation),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        TestHost.clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertEquals(1, db.query(1).getCount());

        activity.findViewById(R.id.setting_delete).performClick();
        // Confirming removes the row, both broadcasts and the notification under the snooze tag
        // with id 1, then finishes the screen.
        TestHost.clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, db.query(1).getCount());
        assertNull(TestHost.scheduled(app, "a1"));
        assertNull(TestHost.scheduled(app, "s1"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(AlarmCommonDefs.ALARM_NOTIFICATION_SNOOZE_TAG, 1));
        assertTrue(activity.isFinishing());
    }
}
