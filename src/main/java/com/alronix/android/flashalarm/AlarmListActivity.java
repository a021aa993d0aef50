/*
 * Shows the stored alarms as a scrollable table of rows, each with its time, day markers and an
 * enable checkbox, and lets the user add an alarm or open one for editing. On creation it may show
 * a chain of rating-request dialogs. On first launch it seeds two disabled default alarms. After
 * an OS release change it re-registers all alarms. It then rebuilds the table from the alarm
 * database. Rows are built by addAlarmEntry and placed either in time order or at the top,
 * depending on the stored sort setting. Opening the settings screen raises mUiRefreshFlag, so
 * onResume rebuilds the whole table once when the user returns.
 */
package com.alronix.android.flashalarm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.Calendar;

public class AlarmListActivity extends Activity {

	/**
	 * Alpha applied to the time and day views of a disabled alarm, against ENABLED_ALPHA for an
	 * enabled one.
	 */
	private static final float DISABLED_ALPHA = 0.5f;

	private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
	/**
	 * Raised when the settings screen is launched; onResume consumes it by clearing and reloading
	 * the table, then lowers it so later resumes skip the rebuild.
	 */
	private boolean mUiRefreshFlag = false;

	private static final float ENABLED_ALPHA = 1.0f;

	/**
	 * Opened on the application context; loadAlarms and the per-alarm helpers each open their own
	 * cursors on it.
	 */
	private AlarmSettingDb mDb;

	/**
	 * Kept so onDestroy can hand the same instances to the unsetup calls that pair with the setup
	 * calls in onCreate.
	 */
	private CurrentTimePicker currentTimePicker = null;
	private CurrentDatePicker currentDatePicker = null;

	/**
	 * Last overlay-permission dialog shown; onResume shows a new one only when none exists or the
	 * previous one is no longer showing, so repeated resumes do not stack dialogs.
	 */
	private AlertDialog drawOverlaysDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarmlist);

		AlarmCommonDefs.setStatusBarColor(this, getWindow());

		AlarmCommonDefs.loadAdBanner((FrameLayout)findViewById(R.id.ad_view_container),
									 this,
									 this);

		// Add the onClick functionality to the ImageButton.
		ImageButton addAlarmButton = (ImageButton) findViewById(R.id.ala_add_alarm_button);
		// The alarm is inserted, listed and scheduled first, and then the editor is opened for the
		// new id, which also raises the refresh flag.
		addAlarmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = addAlarmButtonPressed();
				startAlarmSettingActivity(id);
			}
		});


		// Current Time
		currentTimePicker = new CurrentTimePicker((TextView)findViewById(R.id.ala_currentTime));
		AlarmCommonDefs.setupCurrentTime(this, (TextView)findViewById(R.id.ala_currentTime), currentTimePicker);
		currentDatePicker = new CurrentDatePicker((TextView)findViewById(R.id.ala_currentDate_year),
												  (TextView)findViewById(R.id.ala_currentDate_month_day));
		AlarmCommonDefs.setupCurrentDate(this, (TextView)findViewById(R.id.ala_currentDate_year),(TextView)findViewById(R.id.ala_currentDate_month_day), currentDatePicker);


		mDb = new AlarmSettingDb(getApplicationContext());

		// The rating request runs only before 4:00 or after 10:59, and only when the stored
		// counter has reached exactly zero.
		if(isSuggestEvaluationProperTime()){
			if(AlarmPreference.isSuggestEvaluationFired(this)){
				show1stSuggestEvaluationDialog();
			}
		}

		if(AlarmPreference.isInitialBoot(this)){
			// Without a valid ringtone the defaults are not inserted and the boot flag stays
			// unset, so this check repeats on the next launch; the dialog that opens closes the
			// activity.
			if(RingtoneManager.getValidRingtoneUri(getApplicationContext()) == null) {
				noRingtoneFinish();
			} else {
				// Two disabled defaults are inserted: 7:00 (hour*100+minute = 700) with the first
				// five day flags set, and 8:00 (800) with the last two set. Time sort is then
				// stored so the list starts ordered.
				mDb.insert(false, 700, AlarmSettingDb.getDayValue(new boolean[]{true,  true,  true,  true,  true,  false, false}), RingtoneManager.getValidRingtoneUri(getApplicationContext()).toString(),
						AlarmSettingDb.DB_SOUND_VOLUME_DEFAULT, AlarmSettingDb.DB_SOUND_IN_MANNER_MODE_ON, true, true, AlarmSettingDb.DB_SNOOZE_DURATION_DEFAULT);
				mDb.insert(false, 800, AlarmSettingDb.getDayValue(new boolean[]{false, false, false, false, false, true,  true }), RingtoneManager.getValidRingtoneUri(getApplicationContext()).toString(),
						AlarmSettingDb.DB_SOUND_VOLUME_DEFAULT, AlarmSettingDb.DB_SOUND_IN_MANNER_MODE_ON, true, true, AlarmSettingDb.DB_SNOOZE_DURATION_DEFAULT);
				AlarmPreference.setBootFlag(this);
				AlarmPreference.setSortSetting(this, AlarmPreference.SORT_SETTING_VAL_TIME_SORT);
			}
		}

		// A changed OS release causes every alarm to be re-registered, and the user is told with a
		// long toast.
		if(AlarmPreference.isSystemUpdated(this)){
			AlarmCommonDefs.resetAllAlarm(this);
			Toast.makeText(this,
						   getResources().getString(R.string.system_update_alert_message),
						   Toast.LENGTH_LONG)
				.show();
		}

		// Permission is requested only while it is not granted and has not been denied before; the
		// list loads either way.
		if(!AlarmCommonDefs.isDangerousPermissionGranted(this) &&
		   !AlarmCommonDefs.isAlreadyDangerousPermissionDenied(this)) {
			ActivityCompat.requestPermissions(this,
											  new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
											  PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
		}

		// Clear old list if existed
		clearAlarmEntries();

		// Load the alarms from the database.
		loadAlarms();
	}

	@Override
    protected void onResume() {
		super.onResume();

		if (null == drawOverlaysDialog) {
			drawOverlaysDialog = AlarmCommonDefs.showDrawOverOtherAppDialog(this, this);
		} else {
			if (!drawOverlaysDialog.isShowing()) {
				drawOverlaysDialog = AlarmCommonDefs.showDrawOverOtherAppDialog(this, this);
			}
		}

		if (mUiRefreshFlag) {
			clearAlarmEntries();
			loadAlarms();
			mUiRefreshFlag = false;
		}
	}

	@Override
    public void onDestroy() {
		super.onDestroy();
		AlarmCommonDefs.unsetupCurrentTime(this, currentTimePicker);
		AlarmCommonDefs.unsetupCurrentDate(this, currentDatePicker);
	}

	/**
	 * Returns true for hours 0–3 and 11–23 of the 24-hour clock; for example, 10:59 gives hour 10
	 * and false, while 11:00 gives true.
	 */
	private boolean isSuggestEvaluationProperTime(){
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);

		if(hour < 4 || hour > 10){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * AddAlarmButtonの呼び出しアクション
	 */
	private int addAlarmButtonPressed(){
		return addAlarm();
	}

	/**
	 * Clears all entries in the TableLayout
	 */
	private void clearAlarmEntries() {
		// The ScrollView's single child is the table; only its rows are removed, so the table
		// itself stays in place for new rows.
		TableLayout tl = (TableLayout) ((ScrollView) findViewById(R.id.scrollView1)).getChildAt(0);
		tl.removeAllViews();
	}

	/**
	 * Loads the alarms from the alarm database.
	 */
	private void loadAlarms() {
		// The order must match the AlarmSettingDb.DB_INDEX_* positions that read the cursor below.
		String[] mapInfo = {
			"id",
			"enable",
			"time",
			"day",
			"sound",
			"soundVolume",
			"soundInMannerMode",
			"vibration",
			"snooze",
			"snoozeDuration",
			"soundFadeIn",
			"vibrationStrength",
			"soundDuration",
			"stopButtonSetting",
			"snoozeButtonSetting",
			"snoozeRepeatNum"};

		// The query has no selection or ordering, so rows arrive in the database's own order;
		// where each row is placed is decided later by addAlarmEntry.
		SQLiteDatabase db = mDb.getReadableDatabase();
		Cursor curs = db.query(AlarmSettingDb.DB_TABLE_NAME, mapInfo,
							   null, null, null, null, null);

		// moveToFirst positions on the first row so the do/while reads it before advancing; the
		// count check keeps an empty table from reading a row that does not exist.
		curs.moveToFirst();
		if(curs.getCount() != 0){
			do{
				Log.d("sampleapps", "[" +
						   curs.getInt(AlarmSettingDb.DB_INDEX_ID) + "," +
						   curs.getInt(AlarmSettingDb.DB_INDEX_ENABLE) + "," +
						   curs.getInt(AlarmSettingDb.DB_INDEX_TIME) + "," +
						   curs.getInt(AlarmSettingDb.DB_INDEX_DAY) + "," +
						   curs.getString(AlarmSettingDb.DB_INDEX_SOUND) + "," +
						   curs.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME) + "," +
						   curs.getInt(AlarmSettingDb.DB_INDEX_SOUND_IN_MANNER_MODE) + "," +
						   curs.getInt(AlarmSettingDb.DB_INDEX_VIBRATION) + "," +
						   curs.getInt(AlarmSettingDb.DB_INDEX_SNOOZE) + "," +
						   curs.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION) + "]");
				addAlarmEntry(curs.getInt(AlarmSettingDb.DB_INDEX_ID),
							  curs.getInt(AlarmSettingDb.DB_INDEX_ENABLE) == AlarmSettingDb.DB_BOOLEAN_TRUE,
							  curs.getInt(AlarmSettingDb.DB_INDEX_TIME),
							  AlarmSettingDb.getDayValue(curs.getInt(AlarmSettingDb.DB_INDEX_DAY)),
							  curs.getString(AlarmSettingDb.DB_INDEX_SOUND),
							  curs.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME),
							  curs.getInt(AlarmSettingDb.DB_INDEX_SOUND_IN_MANNER_MODE),
							  curs.getInt(AlarmSettingDb.DB_INDEX_VIBRATION) == AlarmSettingDb.DB_BOOLEAN_TRUE,
							  curs.getInt(AlarmSettingDb.DB_INDEX_SNOOZE) == AlarmSettingDb.DB_BOOLEAN_TRUE,
							  curs.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION));
			}while(curs.moveToNext());
		}

		// Both the cursor and the database handle are closed here because this method opened them.
		curs.close();
		db.close();
	}

	/**
	 * Inserts an enabled alarm that rings on all seven days at the current hour and minute, adds
	 * its row, schedules it and returns the new id.
	 */
	private int addAlarm() {
		// The default alarm time is the current time, 3 seconds back.
		Time time = new Time();
		time.setToNow();
		time.set(time.toMillis(false)-3000);

		boolean[] days = {true, true, true, true, true, true, true};
		// A device without any ringtone gives no sound; it is stored as null, and the alarm rings
		// without sound.
		Uri sound = RingtoneManager.getValidRingtoneUri(getApplicationContext());
		// The time is stored as hour*100+minute, so 9:05 becomes 905 and seconds are dropped.
		int id = mDb.insert(true,  // enable
							time.hour * 100 + time.minute, // time
							AlarmSettingDb.getDayValue(days),
							sound == null ? null : sound.toString(), // sound
							AlarmSettingDb.DB_SOUND_VOLUME_DEFAULT, // soundVolume
							AlarmSettingDb.DB_SOUND_IN_MANNER_MODE_ON, // soundInMannerMode
							true, // vibration
							true, // snooze
							AlarmSettingDb.DB_SNOOZE_DURATION_DEFAULT); // snoozeDuration

		// The alarm database has been updated, so reflect these changes in the
		// UI.
		addAlarmEntry(id);

		// Scheduling reads the time back from the database, so it must come after the insert.
		setAlarm(id);
		return id;
	}

	/**
	 * Adds an alarm entry to the list's UI based on the contents of the
	 * database.
	 *
	 * @param id
	 *            The id of the alarm.
	 */
	private void addAlarmEntry(int id) {

		Cursor curs = mDb.query(id);
		addAlarmEntry(id,
					  curs.getInt(AlarmSettingDb.DB_INDEX_ENABLE) == AlarmSettingDb.DB_BOOLEAN_TRUE,
					  curs.getInt(AlarmSettingDb.DB_INDEX_TIME),
					  AlarmSettingDb.getDayValue(curs.getInt(AlarmSettingDb.DB_INDEX_DAY)),
					  curs.getString(AlarmSettingDb.DB_INDEX_SOUND),
					  curs.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME),
					  curs.getInt(AlarmSettingDb.DB_INDEX_SOUND_IN_MANNER_MODE),
					  curs.getInt(AlarmSettingDb.DB_INDEX_VIBRATION) == AlarmSettingDb.DB_BOOLEAN_TRUE,
					  curs.getInt(AlarmSettingDb.DB_INDEX_SNOOZE) == AlarmSettingDb.DB_BOOLEAN_TRUE,
					  curs.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION));

		curs.close();
	}

	/**
	 * Adds an alarm to the list view.
	 *
	 * @param alarmId
	 *            The id of the entry that should be added.
	 * @param enabled
	 *            Indicates whether the alarm is enabled or not.
	 * @param time
	 *            Specifies the time the alarm should ring.
	 * @param days
	 *            Specifies the days when the alarm should ring.
	 * @param sound
	 *            The sound that is played when the alarm rings.
	 */
	private void addAlarmEntry(int alarmId, boolean enabled, int time,
	        boolean[] days, String sound, int soundVolume, int soundInMannerMode, boolean vibration, boolean snooze, int snoozeDuration) {
		// Do some initialization tasks
		ScrollView sv = (ScrollView) findViewById(R.id.scrollView1);
		// The row is inflated against the table for layout parameters but not attached, so it can
		// be added later at a chosen index.
		TableLayout tl = (TableLayout) sv.getChildAt(0);
		TableRow tableRow = (TableRow) getLayoutInflater()
		        .inflate(R.layout.alarmlist_element, tl, false);
		// The row id is the alarm id; the click listener below reads it back through v.getId().
		tableRow.setId(alarmId);

		LinearLayout entryLayout = (LinearLayout) tableRow.getChildAt(0);
		TextView tv = (TextView) entryLayout.getChildAt(0);
		LinearLayout days_ll = (LinearLayout) entryLayout.getChildAt(1);


		// Fill information to the new table row entry.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					   tv.getTextSize()*1.8f);
		// Two-digit HH:MM text; getTimeSortIndex depends on this exact layout to parse times back
		// out of existing rows.
		tv.setText(String.format("%02d:%02d",
								 AlarmSettingDb.getHour(time),
								 AlarmSettingDb.getMin(time)));
		updateEnabledView(enabled, tv, days_ll);
		AlarmCommonDefs.setDayStatus(days_ll, days);

		tableRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startAlarmSettingActivity(v.getId());
			}
		});

		// Initialize the CheckBox in the entry.
		View spacer = new View(this);
		// A spacer with zero width and weight 1 fills the free space, pushing the checkbox to the
		// end of the row.
		spacer.setLayoutParams(new TableRow.LayoutParams(0, 1, 1.0f));

		CheckBox enablingCheckBox = (CheckBox) getLayoutInflater().inflate(
		        R.layout.alarmlist_element_checkbox, tableRow, false);
		// The box is checked before the listener is attached, so setting the initial state neither
		// writes the database nor schedules anything.
		enablingCheckBox.setChecked(enabled);
		enablingCheckBox.setOnCheckedChangeListener(new CheckBoxOnCheckedChangeListener(alarmId, tv, days_ll));
		// Time sort inserts the row by its parsed time. Any other setting puts each new row at the
		// top, so a full reload shows the cursor's order reversed.
		if (AlarmPreference.SORT_SETTING_VAL_TIME_SORT == AlarmPreference.getSortSetting(this)) {
			Log.d("samplelab", "TIME SORT!!!!");
			tl.addView(tableRow, getTimeSortIndex(tl, time));
		} else {
			Log.d("samplelab", "NO SORT!!!!");
			tl.addView(tableRow, 0);
		}


		// Spacer and checkbox are appended after the entry layout, which must stay child 0 because
		// getTimeSortIndex reads it there.
		tableRow.addView(spacer);
		tableRow.addView(enablingCheckBox);
	}

	/**
	 * Returns the index of the first row whose time is later than time, or the row count to append
	 * at the end. Rows with an equal time stay ahead of the new one. For example, with rows 07:00
	 * and 08:00, time 730 gives index 1 and time 800 gives 2; an empty table gives 0.
	 */
	private int getTimeSortIndex(TableLayout view, int time) {
		int idx = view.getChildCount();

		for (int i = 0; i < view.getChildCount(); i++) {
			TableRow row = (TableRow)view.getChildAt(i);
			LinearLayout entryLayout = (LinearLayout)row.getChildAt(0);
			TextView timeView = (TextView)entryLayout.getChildAt(0);
			String str = timeView.getText().toString();
			// "07:30" becomes "07"+"30", which parses to 730, the same hour*100+minute form as
			// time.
			int t = Integer.parseInt(str.substring(0,2) + str.substring(3,5));
			if (time < t) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	/**
	 * Starts the activity for changing the alarm.
	 *
	 * @param id
	 *            The id of the alarm which should be changed.
	 */
	private void startAlarmSettingActivity(int id) {
		// The editor receives the alarm id under the extra key "id".
		Intent intent = new Intent(this, AlarmSetting.class);
		intent.putExtra("id", id);
		startActivity(intent);
		// Update the UI.
		// 設定変更ではリストの更新が発生する見込みなので、それを通知しておく
		mUiRefreshFlag = true;
	}

	/**
	 * Updates the UI so the user knows if the alarm is enabled or disabled.
	 *
	 * @param enabled
	 *            The new state of the UI elements.
	 * @param timeTextView
	 *            The TextView showing the time as text.
	 * @param daysLinearLayout
	 *            The LinearLayout showing the day infos.
	 */
	private void updateEnabledView(boolean enabled, TextView timeTextView,
	        LinearLayout daysLinearLayout) {
		if (enabled) {
			timeTextView.setAlpha(ENABLED_ALPHA);
			daysLinearLayout.setAlpha(ENABLED_ALPHA);
		} else {
			timeTextView.setAlpha(DISABLED_ALPHA);
			daysLinearLayout.setAlpha(DISABLED_ALPHA);
		}
	}


	/**
	 * Shows a toast that verifies the user that the alarm has been set.
	 */
	private void showSetAlarmToast() {
		Toast.makeText(this, getResources().getString(R.string.toast_set_alarm), Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Schedules from the stored time, so the database must be updated before this is called.
	 */
	private void setAlarm(int alarmId){
		// Only the stored time column is read; it is passed with the id to the shared scheduler.
		Cursor curs = mDb.query(alarmId);
		AlarmCommonDefs.setAlarm(this,
								 curs.getInt(AlarmSettingDb.DB_INDEX_TIME),
								 alarmId);
		curs.close();
	}

	private void cancelAlarm(int alarmId){
		AlarmCommonDefs.cancelAlarm(this, alarmId);
	}

	private void cancelSnooze(int alarmId){
		AlarmCommonDefs.cancelSnooze(this, alarmId);
	}

	private void cancelSnoozeNotification(int alarmId){
		AlarmCommonDefs.cancelSnoozeNotification(this, mDb, alarmId);
	}

	/**
	 * Rewrites the row with the new enable flag, copying back the time, days, sound, volume,
	 * manner-mode, vibration, snooze and snooze-duration values that were just read.
	 */
	private void updateAlarmEnable(int alarmId, boolean enable){
		Cursor curs = mDb.query(alarmId);
		int time = curs.getInt(AlarmSettingDb.DB_INDEX_TIME);
		int days = curs.getInt(AlarmSettingDb.DB_INDEX_DAY);
		String sound = curs.getString(AlarmSettingDb.DB_INDEX_SOUND);
		int soundVolume = curs.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME);
		int soundInMannerMode = curs.getInt(AlarmSettingDb.DB_INDEX_SOUND_IN_MANNER_MODE);
		boolean isVibration = curs.getInt(AlarmSettingDb.DB_INDEX_VIBRATION) == AlarmSettingDb.DB_BOOLEAN_TRUE;
		boolean isSnooze    = curs.getInt(AlarmSettingDb.DB_INDEX_SNOOZE) == AlarmSettingDb.DB_BOOLEAN_TRUE;
		int snoozeDuration = curs.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION);

		mDb.replace(enable, alarmId, time, days, sound, soundVolume, soundInMannerMode, isVibration, isSnooze, snoozeDuration);
		curs.close();
	}

	private void showLowPowerAppAlartDialog(){
		AlertDialog.Builder alartDialogBuilder = new AlertDialog.Builder(this);

		alartDialogBuilder.setTitle("title");
		alartDialogBuilder.setMessage("message");
		alartDialogBuilder.setPositiveButton("OK",
											 new DialogInterface.OnClickListener() {
												 @Override
												 public void onClick(DialogInterface dialog, int which) {
												 }
											 });
		alartDialogBuilder.show();
	}

	/**
	 * The button labelled with eval_1st_request_dialog_positive is registered as the negative
	 * button and leads to the second dialog. The other button disables the counter and shows the
	 * thank-you dialog.
	 */
	private void show1stSuggestEvaluationDialog(){
		AlertDialog.Builder alartDialogBuilder = new AlertDialog.Builder(this);

		alartDialogBuilder.setTitle(getResources().getString(R.string.eval_1st_request_dialog_title));
		alartDialogBuilder.setMessage(getResources().getString(R.string.eval_1st_request_dialog_message));
		alartDialogBuilder.setNegativeButton(getResources().getString(R.string.eval_1st_request_dialog_positive),
											 new DialogInterface.OnClickListener() {
												 public void onClick(DialogInterface dialog, int id) {
													 show2ndSuggestEvaluationDialog();
												 }
											 });
		alartDialogBuilder.setPositiveButton(getResources().getString(R.string.eval_1st_request_dialog_negative),
											 new DialogInterface.OnClickListener() {
												 @Override
												 public void onClick(DialogInterface dialog, int which) {
													 disableSuggestEvaluationCounter();
													 showSuggestThankYouDialog();
												 }
											 });
		alartDialogBuilder.show();
	}

	/**
	 * The eval_2nd_request_dialog_positive button opens the address from the google_play_url
	 * string resource in a viewer and disables the counter; the other button disables it and
	 * thanks the user. Either choice ends later requests, because a disabled counter never reaches
	 * zero.
	 */
	private void show2ndSuggestEvaluationDialog(){
		AlertDialog.Builder alartDialogBuilder = new AlertDialog.Builder(this);

		alartDialogBuilder.setTitle(getResources().getString(R.string.eval_2nd_request_dialog_title));
		alartDialogBuilder.setMessage(getResources().getString(R.string.eval_2nd_request_dialog_message));
		alartDialogBuilder.setNegativeButton(getResources().getString(R.string.eval_2nd_request_dialog_positive),
											 new DialogInterface.OnClickListener() {
												 public void onClick(DialogInterface dialog, int id) {
													 Intent i = new Intent(Intent.ACTION_VIEW);
													 i.setData(Uri.parse(getResources().getString(R.string.google_play_url)));
													 startActivity(i);

													 disableSuggestEvaluationCounter();
												 }
											 });
		alartDialogBuilder.setPositiveButton(getResources().getString(R.string.eval_2nd_request_dialog_negative),
											 new DialogInterface.OnClickListener() {
												 @Override
												 public void onClick(DialogInterface dialog, int which) {
													 disableSuggestEvaluationCounter();
													 showSuggestThankYouDialog();
												 }
											 });
		alartDialogBuilder.show();
	}

	private void showSuggestThankYouDialog(){
		AlertDialog.Builder alartDialogBuilder = new AlertDialog.Builder(this);

		alartDialogBuilder.setMessage(getResources().getString(R.string.eval_thankyou_dialog_message));
		alartDialogBuilder.setPositiveButton(getResources().getString(R.string.eval_thankyou_dialog_positive),
											 new DialogInterface.OnClickListener() {
												 @Override
												 public void onClick(DialogInterface dialog, int which) {
												 }
											 });
		alartDialogBuilder.show();
	}

	private void resetSuggestEvaluationCounter(){
		AlarmPreference.resetSuggestEvaluationCounter(this);
	}

	private void disableSuggestEvaluationCounter(){
		AlarmPreference.disableSuggestEvaluationCounter(this);
	}

	/**
	 * The dialog is not cancelable, so the OK button is the only way out, and it finishes the
	 * activity.
	 */
	private void noRingtoneFinish(){
		AlertDialog.Builder alartDialogBuilder = new AlertDialog.Builder(this);

		alartDialogBuilder.setMessage(getResources().getString(R.string.toast_no_ringtone));
		alartDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),
											 new DialogInterface.OnClickListener() {
												 @Override
												 public void onClick(DialogInterface dialog, int which) {
													 finishAlarmSetting();
												 }
											 });
		alartDialogBuilder.setCancelable(false);
		alartDialogBuilder.create().show();
	}

	private void finishAlarmSetting(){
		finish();
	}

	/**
	 * Holds one alarm's id and views, so toggling a checkbox affects only that alarm and its own
	 * row.
	 */
	private class CheckBoxOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
		private int id;
		private TextView timeTextView;
		private LinearLayout dayLinearLayout;

		CheckBoxOnCheckedChangeListener(int id, TextView timeTextView, LinearLayout daysLinearLayout) {
			this.id = id;
			this.timeTextView = timeTextView;
			this.dayLinearLayout = daysLinearLayout;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The database is updated first because setAlarm reads the stored time. Unchecking
			// cancels the alarm, any pending snooze and its notification.
			updateAlarmEnable(id, isChecked);
			if(isChecked) {
				setAlarm(id);
				showSetAlarmToast();
			} else {
				cancelAlarm(id);
				cancelSnooze(id);
				cancelSnoozeNotification(id);
			}

			updateEnabledView(isChecked, timeTextView, dayLinearLayout);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
	}
}
