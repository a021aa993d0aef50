/*
 * Robolectric tests that build AlarmListActivity and check its rows, clock, dialogs and the alarms
 * it schedules, reading the results back from AlarmSettingDb, AlarmPreference, shadow toasts and
 * dialogs, and started intents. setUp takes the test clock from TestHost.useRealTime, adds a
 * ringtone and grants overlay permission. A test that builds the activity straight away therefore
 * sees a first start, with two disabled alarms seeded using that ringtone. Tests that call
 * AlarmPreference.setBootFlag first get no seeded rows and see only what they insert. The row
 * helpers walk a fixed view tree by child position, and setLocalHour shifts the default time zone,
 * which tearDown puts back.
 */
package com.alronix.android.flashalarm;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmListActivityTest {
    /**
     * Taken when the test object is made, before any setLocalHour call, so tearDown can restore
     * it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    /**
     * Time returned by TestHost.useRealTime; the expected clock text, trigger windows and midnight
     * step are all worked out from it.
     */
    private long now;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        now = TestHost.useRealTime();
        TestHost.addRingtone(app);
        // With overlays denied, the list opens a permission dialog (see the overlay test), which
        // would otherwise become the latest dialog in tests that check other dialogs.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // TimeZone.setDefault changes the zone for the whole JVM, so a zone moved by setLocalHour
        // would carry over into later tests unless it is put back here.
        TimeZone.setDefault(zone);
    }

    /** Moves the default time zone so that the local hour is the given one now. */
    static void setLocalHour(int hour) {
        // The offset is the wanted hour minus the current UTC hour, mod 24, then folded into
        // -11..+12. At 15 UTC, asking for 12 gives floorMod(-3, 24) = 21, folded to -3, so
        // UTC-03:00 reads 12 locally. Asking for 7 at 02 UTC gives +05:00.
        int offset = Math.floorMod(hour - Instant.now().atZone(ZoneOffset.UTC).getHour(), 24);
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 12 ? offset - 24 : offset)));
    }

    /**
     * Rows are the children of the TableLayout that is the ScrollView's first child, in display
     * order from index 0.
     */
    private static TableRow row(AlarmListActivity activity, int index) {
        ScrollView sv = activity.findViewById(R.id.scrollView1);
        return (TableRow) ((TableLayout) sv.getChildAt(0)).getChildAt(index);
    }

    private static int rowCount(AlarmListActivity activity) {
        return ((TableLayout) ((ScrollView) activity.findViewById(R.id.scrollView1)).getChildAt(0)).getChildCount();
    }

    /**
     * A row's first child is a LinearLayout whose first child is the time text and whose second
     * holds the day toggles; the row's last child is its enable CheckBox.
     */
    private static TextView rowTime(TableRow row) {
        return (TextView) ((LinearLayout) row.getChildAt(0)).getChildAt(0);
    }

    /**
     * Reads the seven toggles in child order as '1' or '0', so the string matches the digits of
     * the stored day mask; a row stored with mask 1 reads "0000001".
     */
    private static String rowDays(TableRow row) {
        LinearLayout days = (LinearLayout) ((LinearLayout) row.getChildAt(0)).getChildAt(1);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            s.append(((ToggleButton) days.getChildAt(i)).isChecked() ? '1' : '0');
        }
        return s.toString();
    }

    private static CheckBox rowCheckBox(TableRow row) {
        return (CheckBox) row.getChildAt(row.getChildCount() - 1);
    }

    @Test
    public void firstStartSeedsTwoDisabledAlarmsAndRunsTheClock() {
        // No boot flag is set, so this start counts as the first and seeds the two alarms checked
        // below.
        AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();

        assertEquals(2, rowCount(activity));
        assertEquals("07:00", rowTime(row(activity, 0)).getText().toString());
        assertEquals("1111100", rowDays(row(activity, 0)));
        assertEquals("08:00", rowTime(row(activity, 1)).getText().toString());
        assertEquals("0000011", rowDays(row(activity, 1)));
        assertFalse(rowCheckBox(row(activity, 0)).isChecked());
        assertFalse(rowCheckBox(row(activity, 1)).isChecked());
        // The seeded rows are ids 1 and 2; id 1 is the weekday alarm, stored disabled and using
        // the ringtone added in setUp.
        Cursor c = new AlarmSettingDb(app).query(1);
        assertEquals(0, c.getInt(AlarmSettingDb.DB_INDEX_ENABLE));
        assertEquals(TestHost.RINGTONE.toString(), c.getString(AlarmSettingDb.DB_INDEX_SOUND));
        c.close();
        assertEquals(AlarmPreference.SORT_SETTING_VAL_TIME_SORT, AlarmPreference.getSortSetting(app));

        TextView clock = activity.findViewById(R.id.ala_currentTime);
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now)), clock.getText().toString());
        // A freshly inflated layout gives the text size before the activity enlarges it, so the
        // 2.5 factor is checked against whatever size the layout defines.
        float laidOut = activity.getLayoutInflater().inflate(R.layout.alarmlist, null)
                .<TextView>findViewById(R.id.ala_currentTime).getTextSize();
        assertEquals(laidOut * 2.5f, clock.getTextSize(), 0.01f);
        // Outside the Japanese locale the date line is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ala_currentDate_month_day).getVisibility());
        assertEquals(app.getColor(R.color.theme_color), activity.getWindow().getStatusBarColor());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Moving the clock on a minute and sending TIME_TICK, then idling the main looper so the
        // broadcast is delivered, must redraw the clock with the new minute.
        SystemClock.setCurrentTimeMillis(now + 60000);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        ShadowLooper.idleMainLooper();
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now + 60000)), clock.getText().toString());
    }

    @Test
    @Config(qualifiers = "ja")
    public void japaneseShowsTheDateAndRefreshesItAtMidnight() {
        AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        TextView date = activity.findViewById(R.id.ala_currentDate_month_day);
        Calendar today = Calendar.getInstance();
        String[] days = app.getResources().getStringArray(R.array.setting_day_of_the_week_abbrev);
        // (DAY_OF_WEEK + 5) % 7 gives a Monday-first index into the abbreviation array: Monday, 2,
        // gives 0 and Sunday, 1, gives 6.
        String expected = today.get(Calendar.YEAR) + "." + (today.get(Calendar.MONTH) + 1) + "."
                + today.get(Calendar.DAY_OF_MONTH) + " (" + days[(today.get(Calendar.DAY_OF_WEEK) + 5) % 7] + ")";
        assertEquals(expected, date.getText().toString());
        assertEquals(View.VISIBLE, date.getVisibility());

        // Blanking the text shows whether a later tick rewrote it.
        date.setText("");
        // The next local 00:00, with seconds and milliseconds still those of now.
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(now);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.add(Calendar.DATE, 1);
        // A tick one minute on must leave the date alone unless that minute already reaches
        // midnight, so this check is skipped during the last minute of the day.
        if (midnight.getTimeInMillis() - now > 60000) {
            SystemClock.setCurrentTimeMillis(now + 60000);
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            ShadowLooper.idleMainLooper();
            assertEquals("", date.getText().toString());
        }
        // A tick at midnight must refresh the blanked date line.
        SystemClock.setCurrentTimeMillis(midnight.getTimeInMillis());
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        ShadowLooper.idleMainLooper();
        assertEquals(expected, date.getText().toString());
    }

    @Test
    public void overlayDialogShowsUntilPermittedAndOpensTheSettings() {
        // With overlays denied, building the activity shows the overlay dialog; its positive
        // button starts the system overlay settings for this package and waits for a result.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<AlarmListActivity> controller = Robolectric.buildActivity(AlarmListActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.overlays_dialog_title), shadowOf(dialog).getTitle().toString());
        TestHost.clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Each resume while permission is still denied shows a new dialog rather than reusing the
        // old one.
        controller.pause().resume();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
        ShadowSettings.setCanDrawOverlays(true);
        // Dismissing the shown dialog and clearing ShadowAlertDialog's record means that a null
        // latest dialog after the next resume proves none was made once permission was granted.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowAlertDialog.reset();
        controller.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rowsAreSortedByTimeOrNewestFirstAndRebuiltAfterSettings() {
        // With the boot flag set nothing is seeded, so the rows are ids 1 to 3 as inserted here.
        // Times are stored as hhmm, so 630 shows as "06:30".
        AlarmPreference.setBootFlag(app);
        AlarmPreference.setSortSetting(app, AlarmPreference.SORT_SETTING_VAL_TIME_SORT);
        AlarmSettingDb db = new AlarmSettingDb(app);
        String sound = TestHost.RINGTONE.toString();
        db.insert(true, 900, 1000000, sound, 75, 1, true, true, 5);
        db.insert(false, 630, 1, sound, 75, 1, true, true, 5);
        db.insert(true, 2200, 1111111, sound, 75, 1, true, true, 5);

        ActivityController<AlarmListActivity> controller = Robolectric.buildActivity(AlarmListActivity.class).setup();
        AlarmListActivity activity = controller.get();
        // The time sort orders rows by time of day, not by id: id 2 at 06:30, id 1 at 09:00, id 3
        // at 22:00. The disabled row is drawn at half alpha.
        assertEquals("06:30", rowTime(row(activity, 0)).getText().toString());
        assertEquals("0000001", rowDays(row(activity, 0)));
        assertEquals(0.5f, rowTime(row(activity, 0)).getAlpha(), 0f);
        assertEquals("09:00", rowTime(row(activity, 1)).getText().toString());
        assertEquals(1.0f, rowTime(row(activity, 1)).getAlpha(), 0f);
        assertTrue(rowCheckBox(row(activity, 1)).isChecked());
        assertEquals("22:00", rowTime(row(activity, 2)).getText().toString());

        // The sort setting is changed before the edit and takes effect only when the rows are
        // rebuilt on the next resume.
        AlarmPreference.setSortSetting(app, AlarmPreference.SORT_SETTING_VAL_NO_SORT);
        // Row 1 is the 09:00 alarm, so the edit screen opens for id 1.
        row(activity, 1).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmSetting.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("id", -1));
        AlarmSetting setting = Robolectric.buildActivity(AlarmSetting.class, edit).setup().get();
        setting.<android.widget.TimePicker>findViewById(R.id.setting_time_picker).setHour(23);
        setting.findViewById(R.id.setting_save).performClick();

        // With no sort the rows run from the highest id down, so id 3 leads and id 1, now at
        // 23:00, moves to the end.
        controller.pause().resume();
        assertEquals(3, rowCount(activity));
        assertEquals("22:00", rowTime(row(activity, 0)).getText().toString());
        assertEquals("06:30", rowTime(row(activity, 1)).getText().toString());
        assertEquals("23:00", rowTime(row(activity, 2)).getText().toString());
    }

    @Test
    public void addButtonInsertsSchedulesAndOpensTheNewAlarm() {
        // The two seeded rows mean the alarm added here gets id 3.
        AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        activity.findViewById(R.id.ala_add_alarm_button).performClick();

        // The new alarm takes the current local hour and minute as hhmm; the expected value is
        // read from three seconds before now.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(now - 3000);
        int time = at.get(Calendar.HOUR_OF_DAY) * 100 + at.get(Calendar.MINUTE);
        Cursor c = new AlarmSettingDb(app).query(3);
        assertEquals(1, c.getInt(AlarmSettingDb.DB_INDEX_ENABLE));
        assertEquals(time, c.getInt(AlarmSettingDb.DB_INDEX_TIME));
        assertEquals(1111111, c.getInt(AlarmSettingDb.DB_INDEX_DAY));
        assertEquals(TestHost.RINGTONE.toString(), c.getString(AlarmSettingDb.DB_INDEX_SOUND));
        assertEquals(75, c.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME));
        assertEquals(1, c.getInt(AlarmSettingDb.DB_INDEX_VIBRATION));
        assertEquals(1, c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE));
        assertEquals(5, c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION));
        c.close();
        assertEquals(3, rowCount(activity));
        // Scheduled alarms are looked up by the type "a" plus the alarm id. Adding an alarm arms
        // it at once and then opens its edit screen.
        assertNotNull(TestHost.scheduled(app, "a3"));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmSetting.class.getName(), edit.getComponent().getClassName());
        assertEquals(3, edit.getIntExtra("id", -1));
    }

    @Test
    public void alarmAddedWithoutARingtoneOpensAndRingsSilently() {
        // With the boot flag set nothing is seeded, so the added alarm is id 1.
        AlarmPreference.setBootFlag(app);
        // A MediaStore provider whose queries return an empty cursor with the requested columns
        // leaves no sound to pick, so the new alarm stores a null sound.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new TestHost.MediaStoreProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return new MatrixCursor(projection);
            }
        });
        AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        activity.findViewById(R.id.ala_add_alarm_button).performClick();

        Cursor c = new AlarmSettingDb(app).query(1);
        assertNull(c.getString(AlarmSettingDb.DB_INDEX_SOUND));
        c.close();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, edit.getIntExtra("id", -1));
        // Saving in the edit screen and then ringing the alarm must both get through a null sound.
        // BellService then skips playback but still opens AlarmActivity.
        Robolectric.buildActivity(AlarmSetting.class, edit).setup().get().findViewById(R.id.setting_save).performClick();
        Robolectric.buildService(BellService.class, new Intent().putExtra("id", 1)).create().startCommand(0, 1);
        assertEquals(AlarmActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkboxEnablesAndDisablesTheAlarm() {
        // Row 0 is the seeded 07:00 weekday alarm, id 1, which is stored disabled.
        AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        TableRow row = row(activity, 0);
        rowCheckBox(row).performClick();

        Cursor c = new AlarmSettingDb(app).query(1);
        assertEquals(1, c.getInt(AlarmSettingDb.DB_INDEX_ENABLE));
        c.close();
        ScheduledAlarm alarm = TestHost.scheduled(app, "a1");
        // The trigger must be 07:00 on a weekday and no more than three days ahead. From Friday
        // after 07:00, the next trigger is Monday 07:00, just under three days away.
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.getAlarmClockInfo().getTriggerTime());
        assertEquals(7, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, trigger.get(Calendar.MINUTE));
        assertTrue(trigger.get(Calendar.DAY_OF_WEEK) >= Calendar.MONDAY
                && trigger.get(Calendar.DAY_OF_WEEK) <= Calendar.FRIDAY);
        assertTrue(trigger.getTimeInMillis() > now && trigger.getTimeInMillis() <= now + 3 * 86400000L);
        assertEquals(app.getString(R.string.toast_set_alarm), ShadowToast.getTextOfLatestToast());
        assertEquals(1.0f, rowTime(row).getAlpha(), 0f);

        // A pending snooze and its notification for alarm 1 are put in place, so unchecking can be
        // seen to clear them as well as the main alarm.
        AlarmCommonDefs.setSnooze(activity, 1, 5);
        AlarmCommonDefs.setSnoozeNotification(app, 1, "07:00", 5);
        rowCheckBox(row).performClick();
        c = new AlarmSettingDb(app).query(1);
        assertEquals(0, c.getInt(AlarmSettingDb.DB_INDEX_ENABLE));
        c.close();
        assertNull(TestHost.scheduled(app, "a1"));
        assertNull(TestHost.scheduled(app, "s1"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Snooze notifications are keyed by the snooze tag and the alarm id.
        assertNull(shadowOf(nm).getNotification(AlarmCommonDefs.ALARM_NOTIFICATION_SNOOZE_TAG, 1));
        assertEquals(0.5f, rowTime(row).getAlpha(), 0f);
    }

    @Test
    public void startAfterASystemUpdateReArmsEnabledAlarms() {
        // A stored release that differs from the running one makes this start count as one after a
        // system update. That start re-arms the enabled alarm and shows a long toast.
        AlarmPreference.setBootFlag(app);
        new AlarmSettingDb(app).insert(true, 700, 1111111, TestHost.RINGTONE.toString(), 75, 1, true, true, 5);
        app.getSharedPreferences(AlarmPreference.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString(AlarmPreference.BUILD_VERSION_RELEASE_KEY_NAME, "older release").commit();

        Robolectric.buildActivity(AlarmListActivity.class).setup();
        assertNotNull(TestHost.scheduled(app, "a1"));
        assertEquals(app.getString(R.string.system_update_alert_message), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void ratingRequestAtZeroLeadsToTheStoreAndStops() {
        // Noon local time, an hour at which the request is shown.
        setLocalHour(12);
        // The first call starts the countdown (see AlarmRulesTest); the counter is then forced to
        // 0 so the request is due at this start.
        AlarmPreference.isSuggestEvaluationFired(app);
        app.getSharedPreferences(AlarmPreference.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putInt(AlarmPreference.SUGGEST_EVALUATION_COUNTER_KEY_NAME, 0).commit();

        AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        assertEquals(app.getString(R.string.eval_1st_request_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The negative button on the first request brings up a second request, and the negative
        // button there opens the store page.
        TestHost.clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.eval_2nd_request_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        TestHost.clickDialog(AlertDialog.BUTTON_NEGATIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.google_play_url), store.getDataString());

        // After the store visit, a new start shows no request.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(AlarmListActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ratingRequestWaitsOutsideMorningAndOtherChoicesThank() {
        // The countdown is started and then forced to 0, as in the test above.
        AlarmPreference.isSuggestEvaluationFired(app);
        app.getSharedPreferences(AlarmPreference.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putInt(AlarmPreference.SUGGEST_EVALUATION_COUNTER_KEY_NAME, 0).commit();
        // At 07:00 local time the due request is held back; at 23:00 it is shown.
        setLocalHour(7);
        Robolectric.buildActivity(AlarmListActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        setLocalHour(23);
        Robolectric.buildActivity(AlarmListActivity.class).setup();
        // The positive button on the request leads to a thank-you dialog and leaves the request no
        // longer fired.
        TestHost.clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.eval_thankyou_dialog_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(AlarmPreference.isSuggestEvaluationFired(app));
    }
}
