/*
 * Robolectric tests that mostly call AlarmSettingDb, AlarmCommonDefs, AlarmPreference,
 * AlarmStartupResetter and TimePickerPreference directly, building activities only where a rule
 * shows in the UI. Each test inserts its own database rows and reads or writes the preferences
 * file through raw keys. This lets countdown dates and stored releases be set to chosen values
 * before the rule under test runs. Scheduled alarms are found through TestHost.scheduled by "a"
 * plus the row id. The default time zone is restored after each test because the trigger test
 * shifts it.
 */
package com.alronix.android.flashalarm;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scheduling, stored-value, preference and start-up rules; no ringtone unless a test adds one. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private AlarmSettingDb db;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.useRealTime();
        ShadowSettings.setCanDrawOverlays(true);
        db = new AlarmSettingDb(app);
        prefs = app.getSharedPreferences(AlarmPreference.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * The default of -100 tells an unset counter apart from real values such as 0 or the disabled
     * value.
     */
    private int counter() {
        return prefs.getInt(AlarmPreference.SUGGEST_EVALUATION_COUNTER_KEY_NAME, -100);
    }

    @Test
    public void dayMaskAndSnoozeIndexMapBothWays() {
        // Day masks are seven decimal digits, Monday first: true at indexes 0 and 6 (Monday and
        // Sunday) is 1000001.
        boolean[] monSun = {true, false, false, false, false, false, true};
        assertArrayEquals(monSun, AlarmSettingDb.getDayValue(1000001));
        assertEquals(1000001, AlarmSettingDb.getDayValue(monSun));
        // Only the digit 1 marks a day, so 2000000 decodes to no days, and no days encodes to 0.
        assertArrayEquals(new boolean[7], AlarmSettingDb.getDayValue(2000000));
        assertEquals(0, AlarmSettingDb.getDayValue(new boolean[7]));

        // Snooze indexes 0 to 6 map to 1, 2, 3, 5, 10, 15 and 30 minutes, in both directions.
        int[] minutes = {1, 2, 3, 5, 10, 15, 30};
        for (int index = 0; index < minutes.length; index++) {
            assertEquals(minutes[index], AlarmSettingDb.getSnoozeDuration(index));
            assertEquals(index, AlarmSettingDb.getSnoozeDurationIndex(minutes[index]));
        }
        // An index outside the table gives 5 minutes, and an unlisted duration such as 4 gives the
        // 5-minute index.
        assertEquals(5, AlarmSettingDb.getSnoozeDuration(9));
        assertEquals(AlarmSettingDb.DB_SNOOZE_DURATION_INDEX_5MIN, AlarmSettingDb.getSnoozeDurationIndex(4));
    }

    @Test
    public void nextTriggerIsTheNextCheckedDayAtTheAlarmTime() {
        // At noon local time, 11:00 has already passed today and 13:00 has not, whatever the real
        // clock says.
        AlarmListActivityTest.setLocalHour(12);
        Calendar today = Calendar.getInstance();
        // Calendar counts Sunday as 1 and Monday as 2; adding 5 mod 7 gives the Monday-first mask
        // index, so Monday is 0 and Sunday is 6.
        int todayIndex = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        boolean[] onlyToday = new boolean[7];
        onlyToday[todayIndex] = true;
        boolean[] inTwoDays = new boolean[7];
        inTwoDays[(todayIndex + 2) % 7] = true;
        String sound = "content://media/internal/audio/media/1";
        // Every day at 11:00 means tomorrow and at 13:00 means today. Only today at 11:00 waits a
        // full week. A day two ahead gives 2 days, and an empty mask schedules nothing.
        int[][] cases = {
            // time, day mask, days from today (-1: nothing scheduled)
            {1100, 1111111, 1}, {1300, 1111111, 0}, {1100, AlarmSettingDb.getDayValue(onlyToday), 7},
            {1100, AlarmSettingDb.getDayValue(inTwoDays), 2}, {1100, 0, -1}};
        for (int[] c : cases) {
            // insert returns the new row id, which also names the scheduled alarm.
            int id = db.insert(true, c[0], c[1], sound, 75, 1, true, true, 5);
            AlarmCommonDefs.setAlarm(app, c[0], id);
            if (c[2] < 0) {
                assertNull(TestHost.scheduled(app, "a" + id));
                continue;
            }
            Calendar expected = (Calendar) today.clone();
            // Every case time is a whole hour, so the expected minute is 0.
            expected.set(Calendar.HOUR_OF_DAY, c[0] / 100);
            expected.set(Calendar.MINUTE, 0);
            expected.set(Calendar.SECOND, 0);
            expected.set(Calendar.MILLISECOND, 0);
            expected.add(Calendar.DATE, c[2]);
            assertEquals(Arrays.toString(c), expected.getTimeInMillis(),
                    TestHost.scheduled(app, "a" + id).getAlarmClockInfo().getTriggerTime());
        }

        // Four of the five alarms have a checked day. Resetting twice still leaves four scheduled,
        // so re-arming replaces alarms rather than adding new ones.
        AlarmCommonDefs.resetAllAlarm(app);
        AlarmCommonDefs.resetAllAlarm(app);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(4, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void ratingCountdownStartsCountsDailyFiresAndStaysOffOnceDisabled() {
        // The first call starts the countdown: the request is not yet fired and the counter starts
        // between 15 and 29.
        assertFalse(AlarmPreference.isSuggestEvaluationFired(app));
        int start = counter();
        assertTrue(start >= 15 && start <= 29);

        // A last-count date far in the past makes the next AlarmActivity start a new day, which
        // counts down once; a second start on the same day does not.
        prefs.edit().putInt(AlarmPreference.SUGGEST_EVALUATION_DATE_KEY_NAME, 20000101).commit();
        db.insert(true, 700, 1111111, "content://media/internal/audio/media/1", 75, 1, true, true, 5);
        Intent alarm = new Intent(app, AlarmActivity.class).putExtra("id", 1);
        Robolectric.buildActivity(AlarmActivity.class, alarm).setup();
        assertEquals(start - 1, counter());
        Robolectric.buildActivity(AlarmActivity.class, alarm).setup();
        assertEquals(start - 1, counter());

        // With the counter at 1, a count on a new day makes the request fired.
        prefs.edit().putInt(AlarmPreference.SUGGEST_EVALUATION_COUNTER_KEY_NAME, 1)
                .putInt(AlarmPreference.SUGGEST_EVALUATION_DATE_KEY_NAME, 20000101).commit();
        AlarmPreference.decrementSuggestEvaluationCounter(app);
        assertTrue(AlarmPreference.isSuggestEvaluationFired(app));

        // Once the counter is disabled, even a new-day count leaves it at the disabled value and
        // unfired.
        AlarmPreference.disableSuggestEvaluationCounter(app);
        prefs.edit().putInt(AlarmPreference.SUGGEST_EVALUATION_DATE_KEY_NAME, 20000101).commit();
        AlarmPreference.decrementSuggestEvaluationCounter(app);
        assertFalse(AlarmPreference.isSuggestEvaluationFired(app));
        assertEquals(AlarmPreference.SUGGEST_EVALUATION_COUNTER_DISABLED, counter());
    }

    @Test
    public void systemUpdateIsTheReleaseChangingSinceTheLastStart() {
        // The first call records the running release and reports false, and so does a repeat call;
        // a different stored release reports true once and is then recorded.
        assertFalse(AlarmPreference.isSystemUpdated(app));
        assertFalse(AlarmPreference.isSystemUpdated(app));
        prefs.edit().putString(AlarmPreference.BUILD_VERSION_RELEASE_KEY_NAME, "older release").commit();
        assertTrue(AlarmPreference.isSystemUpdated(app));
        assertFalse(AlarmPreference.isSystemUpdated(app));
    }

    @Test
    public void bootAndOwnUpdatesReArmEnabledAlarmsAndOtherPackagesDoNothing() {
        String sound = "content://media/internal/audio/media/1";
        db.insert(true, 700, 1111111, sound, 75, 1, true, true, 5);
        db.insert(false, 800, 1111111, sound, 75, 1, true, true, 5);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // A plain set() alarm for the same BellService intent and type; the count of one scheduled
        // alarm after boot shows that re-arming leaves only a single alarm, not this one beside a
        // new one.
        Intent old = new Intent(app, BellService.class).setType("a1");
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, PendingIntent.getService(app, 1, old, 0));

        // Replacing a package other than this app must not arm anything.
        Intent otherPackage = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other"));
        new AlarmStartupResetter().onReceive(app, otherPackage);
        assertNull(TestHost.scheduled(app, "a1"));

        // The boot broadcast re-arms only the enabled alarm, id 1.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNotNull(TestHost.scheduled(app, "a1"));
        assertNull(TestHost.scheduled(app, "a2"));
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());

        // Both an own-package update and a PACKAGE_REPLACED that names this package re-arm alarm 1
        // after it has been cancelled.
        for (Intent update : new Intent[]{new Intent(Intent.ACTION_MY_PACKAGE_REPLACED),
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()))}) {
            AlarmCommonDefs.cancelAlarm(app, 1);
            new AlarmStartupResetter().onReceive(app, update);
            assertNotNull(update.getAction(), TestHost.scheduled(app, "a1"));
        }
    }

    @Test
    public void withoutARingtoneStartAndSettingsShowTheDialogThatCloses() {
        // No ringtone is added here, so the start shows a non-cancelable no-ringtone dialog, and
        // its button finishes the activity.
        Activity start = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        assertEquals(app.getString(R.string.toast_no_ringtone),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        TestHost.clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(start.isFinishing());
        // The start ends before seeding: the first-boot flag stays set and no row 1 exists.
        assertTrue(AlarmPreference.isInitialBoot(app));
        Cursor seeded = db.query(1);
        assertEquals(0, seeded.getCount());
        seeded.close();

        // Even after a ringtone is added, AlarmSetting for an alarm stored with this sound URI
        // shows the same dialog and finishes.
        TestHost.addRingtone(app);
        db.insert(true, 700, 1111111, "content://media/internal/audio/media/99", 75, 1, true, true, 5);
        Activity setting = Robolectric.buildActivity(AlarmSetting.class,
                new Intent(app, AlarmSetting.class).putExtra("id", 1)).setup().get();
        assertEquals(app.getString(R.string.toast_no_ringtone),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        TestHost.clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(setting.isFinishing());
    }

    @Test
    public void storagePermissionIsNotAskedAgainOnceDenied() {
        // A true rationale flag stands for an earlier denial, and then the start asks for no
        // permission.
        TestHost.addRingtone(app);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_EXTERNAL_STORAGE, true);
        Activity start = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        assertNull(shadowOf(start).getLastRequestedPermission());
    }

    @Test
    public void timePickerPreferenceOpensAtTheStoredTimeAndStoresMinutes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare activity hosts a preference screen built by hand, so the preference is exercised
        // outside any settings screen.
        PreferenceManager manager = new PreferenceManager(activity, 0);
        PreferenceScreen screen = manager.createPreferenceScreen(activity);
        TimePickerPreference preference = new TimePickerPreference(activity, null);
        preference.setKey("wake_time");
        screen.addPreference(preference);
        // The stored value is minutes since midnight: 450 = 7 × 60 + 30, so the 24-hour picker
        // opens at 07:30, and accepting it unchanged keeps 450.
        manager.getSharedPreferences().edit().putInt("wake_time", 450).commit();

        preference.performClick(screen);
        TimePicker picker = (TimePicker) shadowOf((AlertDialog) preference.getDialog()).getView();
        assertTrue(picker.is24HourView());
        assertEquals(7, picker.getHour());
        assertEquals(30, picker.getMinute());
        TestHost.clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(450, manager.getSharedPreferences().getInt("wake_time", -1));

        preference.performClick(screen);
        picker = (TimePicker) shadowOf((AlertDialog) preference.getDialog()).getView();
        // 08:15 is stored as 8 × 60 + 15 = 495, and parseTime splits that back into {8, 15}.
        picker.setHour(8);
        picker.setMinute(15);
        TestHost.clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(495, manager.getSharedPreferences().getInt("wake_time", -1));
        assertArrayEquals(new int[]{8, 15}, TimePickerPreference.parseTime(495));
    }
}
