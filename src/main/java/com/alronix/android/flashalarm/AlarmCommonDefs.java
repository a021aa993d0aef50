/*
 * Static helpers shared by the alarm screens and receivers. They schedule and cancel alarm and
 * snooze broadcasts through AlarmManager, rebuild the schedule from the settings database, and
 * build the alarming and snooze notifications. Each scheduled PendingIntent is keyed by the id as
 * request code and by an Intent type made of a one-letter prefix plus the id, so set and cancel
 * calls must build the same intent to match. setAlarm reads the row's weekday flags and asks
 * getTriggerEpochTime for the next matching minute, while resetAllAlarm cancels and re-sets every
 * enabled row. The remaining helpers keep clock and date TextViews current through minute-tick
 * receivers, check storage and overlay permissions, load a banner ad and color the status bar.
 */
package com.alronix.android.flashalarm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AlarmCommonDefs {
	// broadcast
	public final static String ALARM_PREFERENCE_NAME = "alarm_preference";
	public final static String ALARM_START_FROM = "start_from";
	public final static int ALARM_START_FROM_NORMAL = 0;
	public final static int ALARM_START_FROM_ALARM_NOTIFIATION = 0;
	public final static int ALARM_START_FROM_SNOOZE_NOTIFIATION = 0;
	/**
	 * Extra key that carries the clicked snooze id to AlarmSnoozeCancelService in
	 * setSnoozeNotification.
	 */
	public final static String ALARM_START_FROM_SNOOZE_NOTIFIATION_ID = "snooze_id";

	// alarm
	static public final int ALARM_DB_INVALID_VALUE = -1;

	public final static String ALARM_NOTIFICATION_SNOOZE_TAG = "snooze";
	/**
	 * Tag and id used together to cancel the alarming notification; the tag keeps it apart from
	 * snooze notifications, which use the "snooze" tag with the snooze id as notification id.
	 */
	public final static String ALARM_NOTIFICATION_ALARMING_TAG = "alarming";
	public final static int ALARM_NOTIFICATION_SNOOZE_ID = 2;
	public final static int ALARM_NOTIFICATION_ALARMING_ID = Integer.MAX_VALUE;
	public final static int ALARM_NOTIFICATION_ALARM_ID = 1;
	/**
	 * Channel ids are only registered on Android O and later, in the two notification builders
	 * below.
	 */
	private final static String NOTIFICATION_ALARMING_CHANNEL = "alarming_channel";
	private final static String NOTIFICATION_SNOOZE_CHANNEL = "snooze_channel";

	/**
	 * The prefix is joined with the id to form the Intent type, so alarm 5 becomes "a5" and its
	 * snooze becomes "s5"; the two PendingIntents stay distinct even though both use request code
	 * 5.
	 */
	private final static String ALARM_TYPE_ALARM = "a";				// valid prefix of alarmID
	private final static String ALARM_TYPE_SNOOZE = "s";			// valid prefix snoozeID
	private final static int ALARM_NONE_CONFLICT_REQUEST_CODE = Integer.MAX_VALUE;
	/**
	 * Returned by getTriggerEpochTime when no weekday is checked; setAlarm then schedules nothing.
	 */
	private final static long ALARM_TRIGGER_INVALID_TIME_MIL = -1;
	/**
	 * Default multiplier for setupCurrentTime, so a 20px clock text becomes 50px.
	 */
	private final static float ALARM_CURRENT_TIME_ZOOM_RATIO = 2.5f;

	/**
	 * Schedules alarm id as an alarm clock at the next time matching its packed time value and
	 * weekday flags; time is split by AlarmSettingDb.getHour and getMin. The broadcast
	 * PendingIntent uses request code id and type "a"+id, the same identity cancelAlarm builds, so
	 * a later cancel or re-set hits this registration. setAlarmClock also gives the system a show
	 * intent that opens AlarmListActivity.
	 */
	public static void setAlarm(Context context, int time, int id){
		Log.d("alronix", "[setAlarm] time="+time+" id="+id);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, AlarmingReceiver.class);
		intent.setType(ALARM_TYPE_ALARM+Integer.toString(id));		// this is to make an alarm ID
		PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, 0);
		PendingIntent showIntent = PendingIntent.getActivity(context, 0, new Intent(context, AlarmListActivity.class), 0);

		AlarmSettingDb db = new AlarmSettingDb(context);
		// The cursor is read at once without moving it, so db.query(id) must return it already
		// positioned on the row for id.
		Cursor c = db.query(id);
		// The day value is decoded into seven weekday flags.
		int dayValue = c.getInt(AlarmSettingDb.DB_INDEX_DAY);
		boolean[] day = AlarmSettingDb.getDayValue(dayValue);
		c.close();
		long triggerTimeLong = getTriggerEpochTime(AlarmSettingDb.getHour(time), AlarmSettingDb.getMin(time), day);

		// setAlarm does not cancel an earlier registration when no day is checked; resetAllAlarm
		// cancels before calling it so a stale alarm does not stay behind.
		if(triggerTimeLong != ALARM_TRIGGER_INVALID_TIME_MIL) {
			am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTimeLong, showIntent), pi);
		}else{
			Log.d("alronix", "ALARM is NOT set since none of the week of the day is checked.");
		}
	}

	/**
	 * Builds the same component, type "a"+id and request code as setAlarm, which is what lets
	 * am.cancel find the registered PendingIntent.
	 */
	public static void cancelAlarm(Context context, int id){
		Log.d("alronix", "[cancelAlarm] id ="+id);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, AlarmingReceiver.class);
		intent.setType(ALARM_TYPE_ALARM + Integer.toString(id));
		PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, 0);
		am.cancel(pi);
	}

	public static void cancelAlarmWithOldVer(Context context, int id){
		// This function is need to be called when updating activity since alarm IDs are changed.
		// If this is not called, ghost alarm will be remained due to old ID is remained.
		Log.d("alronix", "[cancelAlarmWithOldVer] id ="+id);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		// The match here needs a service PendingIntent aimed at BellService; a broadcast
		// PendingIntent to AlarmingReceiver with the same type and code would not cancel it.
		Intent intent = new Intent(context, BellService.class);
		intent.setType(ALARM_TYPE_ALARM + Integer.toString(id));
		PendingIntent pi = PendingIntent.getService(context, id, intent, 0);
		am.cancel(pi);
	}

	/**
	 * Schedules one snooze for id at now plus the given minutes, keeping the current seconds:
	 * 10:03:20 with 5 minutes fires at 10:08:20, unlike alarms, whose seconds are set to 0.
	 */
	public static void setSnooze(Activity caller, int id, int snoozeDurationInMinute){
		Log.d("alronix", "[setSnooze] snoozeDuration="+snoozeDurationInMinute+" id="+id);
		AlarmManager am = (AlarmManager)caller.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(caller, AlarmingReceiver.class);
		intent.setType(ALARM_TYPE_SNOOZE+Integer.toString(id));		// this makes a snooze ID
		PendingIntent pi = PendingIntent.getBroadcast(caller, id, intent, 0);
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.MINUTE, snoozeDurationInMinute);
		PendingIntent showIntent = PendingIntent.getActivity(caller, 0, new Intent(caller, AlarmListActivity.class), 0);
		// The PendingIntent identity is type "s"+id and request code id, so snoozing the same
		// alarm again replaces the earlier snooze rather than adding a second one.
		am.setAlarmClock(new AlarmManager.AlarmClockInfo(cal.getTimeInMillis(), showIntent), pi);

	}

	/**
	 * Mirrors setSnooze's intent identity so am.cancel matches the pending snooze for id.
	 */
	public static void cancelSnooze(Context context, int id){
		Log.d("alronix", "[cancelSnooze] id="+id);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, AlarmingReceiver.class);
		intent.setType(ALARM_TYPE_SNOOZE + Integer.toString(id));
		PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, 0);
		am.cancel(pi);
	}

	/**
	 * Cancels pending snoozes only for rows whose enable column is true; snoozes of disabled rows
	 * are left in place. The readable database opened from the given helper is closed before
	 * returning.
	 */
	public static void cancelAllSnooze(Context caller, AlarmSettingDb alarmSettingDb) {
		SQLiteDatabase db = alarmSettingDb.getReadableDatabase();
		Cursor c = db.query(AlarmSettingDb.DB_TABLE_NAME,
				new String[]{"id", "enable", "time", "day", "sound", "soundVolume", "soundInMannerMode", "vibration",
				"snooze", "snoozeDuration", "soundFadeIn", "vibrationStrength", "soundDuration", "stopButtonSetting",
				"snoozeButtonSetting", "snoozeRepeatNum"}, null, null, null, null, null);
		// moveToFirst is required before the do-while reads the first row; an empty table skips
		// the loop through the count check.
		c.moveToFirst();
		if (c.getCount()!=0){
			do{
				if(c.getInt(AlarmSettingDb.DB_INDEX_ENABLE)==AlarmSettingDb.DB_BOOLEAN_TRUE) {
					cancelSnooze(caller, c.getInt(AlarmSettingDb.DB_INDEX_ID));
				}
			}while(c.moveToNext());
		}
		c.close();
		db.close();
	}

	/**
	 * Same as the two-argument form without cancelling the BellService registrations.
	 */
	public static void resetAllAlarm(Context context){
		resetAllAlarm(context, false);
	}

	/**
	 * For each enabled row, cancels and then re-sets its alarm from the stored time; disabled rows
	 * are not cancelled here. With strictSearchForCancel true, the BellService-based registration
	 * for each enabled id is also cancelled.
	 */
	public static void resetAllAlarm(Context context, boolean strictSearchForCancel) {
		AlarmSettingDb alarmSettingDb = new AlarmSettingDb(context);
		SQLiteDatabase db = alarmSettingDb.getReadableDatabase();
		Cursor c = db.query(AlarmSettingDb.DB_TABLE_NAME,
				new String[]{"id", "enable", "time", "day", "sound", "soundVolume", "soundInMannerMode", "vibration",
				"snooze", "snoozeDuration", "soundFadeIn", "vibrationStrength", "soundDuration", "stopButtonSetting",
				"snoozeButtonSetting", "snoozeRepeatNum"}, null, null, null, null, null);
		c.moveToFirst();
		if (c.getCount()!=0){
			do{
				if(c.getInt(AlarmSettingDb.DB_INDEX_ENABLE)==AlarmSettingDb.DB_BOOLEAN_TRUE) {
					if(strictSearchForCancel) {
						// This is for updating from an old version where BellService is used for alarming.
						cancelAlarmWithOldVer(context, c.getInt(AlarmSettingDb.DB_INDEX_ID));
					}
					cancelAlarm(context, c.getInt(AlarmSettingDb.DB_INDEX_ID));
					setAlarm(context, c.getInt(AlarmSettingDb.DB_INDEX_TIME), c.getInt(AlarmSettingDb.DB_INDEX_ID));
				}
			}while(c.moveToNext());
		}
		c.close();
		db.close();
	}

	/**
	 * Returns epoch millis for the next hour:min at second 0 falling on a checked weekday.
	 * Example: on a Thursday with only Monday checked, the loop steps Thu, Fri, Sat, Sun and stops
	 * on Monday. Since at least one flag is true, seven steps cover every weekday, so the break is
	 * always reached. Calendar.DAY_OF_WEEK values are mapped through the AlarmSettingDb day
	 * indexes rather than used as array indexes.
	 */
	private static long getTriggerEpochTime(int hour, int min, boolean[] day){
		Calendar current = Calendar.getInstance();
		current.setTime(new Date());												// current time

		Calendar trigger = Calendar.getInstance();
		trigger.setTime(new Date());
		trigger.set(Calendar.HOUR_OF_DAY, hour);
		trigger.set(Calendar.MINUTE, min);
		trigger.set(Calendar.SECOND, 0);
		trigger.set(Calendar.MILLISECOND, 0);

		// If already passed this time in day, set to the next day.
		current.add(Calendar.SECOND, 1);	// consider second near the second in next day is not triggered again.
		if(trigger.before(current)){
			trigger.add(Calendar.DATE, 1);
		}

		// With no weekday checked there is no valid time to return.
		if(day[0] == false && day[1] == false && day[2] == false && day[3] == false &&
				day[4] == false && day[5] == false && day[6] == false){
			// Nothing has to be triggered:
			return ALARM_TRIGGER_INVALID_TIME_MIL;
		}else {
			boolean isTheDay = false;
			for (int i = 0; i < 7; i++) {
				switch(trigger.get(Calendar.DAY_OF_WEEK)){
					case Calendar.SUNDAY:
						isTheDay = day[AlarmSettingDb.DB_DAY_INDEX_SUNDAY];
						break;
					case Calendar.MONDAY:
						isTheDay = day[AlarmSettingDb.DB_DAY_INDEX_MONDAY];
						break;
					case Calendar.TUESDAY:
						isTheDay = day[AlarmSettingDb.DB_DAY_INDEX_TUESDAY];
						break;
					case Calendar.WEDNESDAY:
						isTheDay = day[AlarmSettingDb.DB_DAY_INDEX_WEDNESDAY];
						break;
					case Calendar.THURSDAY:
						isTheDay = day[AlarmSettingDb.DB_DAY_INDEX_THURSDAY];
						break;
					case Calendar.FRIDAY:
						isTheDay = day[AlarmSettingDb.DB_DAY_INDEX_FRIDAY];
						break;
					case Calendar.SATURDAY:
						isTheDay = day[AlarmSettingDb.DB_DAY_INDEX_SATURDAY];
						break;
					default:
						isTheDay = false;
						break;
				}
				if(isTheDay == false){
					trigger.add(Calendar.DATE, 1);
				}else{
					break;
				}
			}
		}
		return trigger.getTimeInMillis();
	}

	/**
	 * Each call multiplies the view's current text size, so setting up the same view twice scales
	 * it by 6.25. ACTION_TIME_TICK reaches only receivers registered in code, once a minute, and
	 * the same receiver object must later go to unsetupCurrentTime. The view is refreshed at once
	 * because the first tick can be up to a minute away.
	 */
	public static void setupCurrentTime(Context context, TextView timeView, CurrentTimePicker currentTimePicker) {
		IntentFilter minIntent = new IntentFilter(Intent.ACTION_TIME_TICK);
		timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeView.getTextSize()*ALARM_CURRENT_TIME_ZOOM_RATIO);
		context.registerReceiver(currentTimePicker, minIntent);
		refreshCurrentTime(timeView);
	}

	/**
	 * Same as the form above, with the caller's zoom ratio in place of the default.
	 */
	public static void setupCurrentTime(Context context, TextView timeView, float zoomRatio, CurrentTimePicker currentTimePicker) {
		IntentFilter minIntent = new IntentFilter(Intent.ACTION_TIME_TICK);
		timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeView.getTextSize()*zoomRatio);
		context.registerReceiver(currentTimePicker, minIntent);
		refreshCurrentTime(timeView);
	}


	public static void unsetupCurrentTime(Context context, CurrentTimePicker currentTimePicker) {
		context.unregisterReceiver(currentTimePicker);
	}

	/**
	 * Writes a zero-padded 24-hour time, so 7:05 shows as "07:05"; Time.hour runs 0 to 23.
	 */
	public static void refreshCurrentTime(TextView currentTimeView){
		Time t = new Time();
		t.setToNow();
		currentTimeView.setText(String.format("%02d",t.hour)+ ":" + String.format("%02d",t.minute));
	}

	/**
	 * Only a "ja" default language registers the minute receiver; any other language hides both
	 * views instead. unsetupCurrentDate checks the language the same way, so the two calls pair up
	 * only while the locale is unchanged between them.
	 */
	public static void setupCurrentDate(Context context, TextView dayOfWeekView, TextView dateView, CurrentDatePicker currentDatePickder) {
		String lan = Locale.getDefault().getLanguage();
		if (lan.equals("ja")) {
			IntentFilter minIntent = new IntentFilter(Intent.ACTION_TIME_TICK);
			context.registerReceiver(currentDatePickder, minIntent);
			refreshCurrentDate(context, dayOfWeekView, dateView);
		}else{
			dayOfWeekView.setVisibility(View.GONE);
			dateView.setVisibility(View.GONE);
		}
	}

	public static void unsetupCurrentDate(Context context, CurrentDatePicker currentDatePickder) {
		String lan = Locale.getDefault().getLanguage();
		if (lan.equals("ja")) {
			context.unregisterReceiver(currentDatePickder);
		}
	}

	/**
	 * Only dateView is written, as year.month.day without zero padding plus the weekday
	 * abbreviation in parentheses; Calendar.MONTH is zero-based, hence the +1. dayOfWeekView is
	 * not touched here.
	 */
	public static void refreshCurrentDate(Context context, TextView dayOfWeekView, TextView dateView){
		Calendar c = Calendar.getInstance();
		Date dt = new Date();
		c.setTime(dt);
		dateView.setText(c.get(Calendar.YEAR)+"."+(c.get(Calendar.MONTH)+1)+"."+c.get(Calendar.DAY_OF_MONTH)+" ("+getDayOfWeekStr(context, c)+")");
	}

	/**
	 * Picks the abbreviation through the same day indexes as the weekday flags, so the string
	 * array must be in flag order; an unmatched day gives an empty string.
	 */
	private static String getDayOfWeekStr(Context context, Calendar c){
		String dayOfWeekStr = "";
		String[] str = context.getResources().getStringArray(R.array.setting_day_of_the_week_abbrev);

		switch(c.get(Calendar.DAY_OF_WEEK)){
			case Calendar.SUNDAY:
				dayOfWeekStr = str[AlarmSettingDb.DB_DAY_INDEX_SUNDAY];
				break;
			case Calendar.MONDAY:
				dayOfWeekStr = str[AlarmSettingDb.DB_DAY_INDEX_MONDAY];
				break;
			case Calendar.TUESDAY:
				dayOfWeekStr = str[AlarmSettingDb.DB_DAY_INDEX_TUESDAY];
				break;
			case Calendar.WEDNESDAY:
				dayOfWeekStr = str[AlarmSettingDb.DB_DAY_INDEX_WEDNESDAY];
				break;
			case Calendar.THURSDAY:
				dayOfWeekStr = str[AlarmSettingDb.DB_DAY_INDEX_THURSDAY];
				break;
			case Calendar.FRIDAY:
				dayOfWeekStr = str[AlarmSettingDb.DB_DAY_INDEX_FRIDAY];
				break;
			case Calendar.SATURDAY:
				dayOfWeekStr = str[AlarmSettingDb.DB_DAY_INDEX_SATURDAY];
				break;
		}
		return dayOfWeekStr;
	}

	/**
	 * All seven flags give the "everyday" string; otherwise the checked abbreviations are joined
	 * in flag order. Example: flags 1 and 3 build ", B, D", and dropping the first two characters
	 * gives "B, D". No checked day returns an empty string.
	 */
	public static String getDayStr(Context context, boolean[] day){
		String dayStr = "";
		String[] str = context.getResources().getStringArray(R.array.setting_day_of_the_week_abbrev);
		if(day[0] && day[1] && day[2] && day[3] && day[4] && day[5] && day[6]){
			// Everyday
			dayStr = context.getResources().getString(R.string.setting_everyday);
		}else{
			for(int i=0; i<7; i++){
				if(day[i]){
					dayStr = dayStr+", "+str[i];
				}
			}
			// Remove ", " at first of string.
			if(dayStr.length()!=0)dayStr = dayStr.substring(2);
		}
		return dayStr;
	}

	/**
	 * Child i of the layout receives flag i, so its first seven children must be ToggleButtons in
	 * flag order.
	 */
	public static void setDayStatus(LinearLayout dayLl, boolean[] day){
		for(int i=0; i<7; i++){
			((ToggleButton)dayLl.getChildAt(i)).setChecked(day[i]);
		}
	}

	/**
	 * Builds, but does not post, the notification shown while an alarm rings; tapping it opens
	 * AlarmActivity with the alarm id. On Android O and later it returns null when
	 * NotificationManager is unavailable. It is not auto-cancelled on tap, so
	 * cancelAlarmingNotification can only remove it if it was posted with
	 * ALARM_NOTIFICATION_ALARMING_TAG and ALARM_NOTIFICATION_ALARMING_ID.
	 */
	@SuppressLint("NewApi")
	public static Notification getAlarmingNotification(Context context, int id){
		Notification noti = null;

		// Setup for alarming notification;
		Intent intent = new Intent(context, AlarmActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);						// Required since startActivity is called from outside Activity.
		intent.putExtra("id", id);													// Needed since the activity gets alarm id.
		// Extras are not part of PendingIntent identity, so the alarm id is the request code.
		PendingIntent pendingtIntent = PendingIntent.getActivity(context, id, intent, 0);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Resources res = context.getResources();
		// Channels exist only from Android O; older releases use the builder without a channel id.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Setup notification channel.
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_ALARMING_CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			channel.canShowBadge();
			channel.enableLights(true);
			channel.setLightColor(Color.BLUE);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			channel.setShowBadge(true);
			if (notificationManager != null) {
				// Creating a channel whose id already exists does not fail, so doing it on each
				// call is allowed.
				notificationManager.createNotificationChannel(channel);
				noti = new Notification.Builder(context, NOTIFICATION_ALARMING_CHANNEL)
						.setContentTitle(res.getString(R.string.notification_alarming_msg_line1))
						.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
						.setContentText(res.getString(R.string.notification_alarming_msg_line2))
						.setAutoCancel(false)
						.setChannelId(NOTIFICATION_ALARMING_CHANNEL)
						.setContentIntent(pendingtIntent)
						.setWhen(System.currentTimeMillis())
						.build();
			}
		}else {
			noti = new Notification.Builder(context)
					.setContentTitle(res.getString(R.string.notification_alarming_msg_line1))
					.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
					.setContentText(res.getString(R.string.notification_alarming_msg_line2))
					.setAutoCancel(false)
					.setContentIntent(pendingtIntent)
					.setWhen(System.currentTimeMillis())
					.build();
		}

		return noti;
	}

	public static void cancelAlarmingNotification(Context context){
		// Unset notify
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(ALARM_NOTIFICATION_ALARMING_TAG, ALARM_NOTIFICATION_ALARMING_ID);
	}

	/**
	 * Posts one notification per snooze, keyed by the "snooze" tag and the snooze id; tapping it
	 * sends the one-shot service intent to AlarmSnoozeCancelService. The placeholders in the
	 * message and ticker are swapped for the original alarm time and the duration. replaceAll
	 * reads the placeholder resource as a regular expression and treats $ and \ in the replacement
	 * as special.
	 */
	@SuppressLint("NewApi")
	public static void setSnoozeNotification(Context context, int clickedSnoozeId, String alarmOrgTime, int snoozeDuration){
		Log.d("alronix", "setSnoozeNotification() id="+clickedSnoozeId);
		Intent snoozeActionIntent = new Intent(context, AlarmSnoozeCancelService.class);
		snoozeActionIntent.putExtra(ALARM_START_FROM_SNOOZE_NOTIFIATION_ID, clickedSnoozeId);
		// FLAG_ONE_SHOT lets this PendingIntent be sent only once. The snooze id is the request
		// code, since extras do not tell PendingIntents apart.
		PendingIntent pi = PendingIntent.getService(context, clickedSnoozeId, snoozeActionIntent, PendingIntent.FLAG_ONE_SHOT);

		// Stays as this empty Notification only when NotificationManager is unavailable, and then
		// nothing is posted.
		Notification n = new Notification();

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Resources res = context.getResources();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Setup notification channel.
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_SNOOZE_CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			channel.canShowBadge();
			channel.enableLights(true);
			channel.setLightColor(Color.BLUE);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			channel.setShowBadge(true);

			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
				n = new Notification.Builder(context,NOTIFICATION_ALARMING_CHANNEL)
					.setContentTitle(res.getString(R.string.notification_snooze_msg_line1))
					.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
					.setContentText(res.getString(R.string.notification_snooze_msg_line2)
						.replaceAll(context.getResources().getString(R.string.replacedStr_alarm_org_time),alarmOrgTime))
					.setAutoCancel(true)
					.setChannelId(NOTIFICATION_SNOOZE_CHANNEL)
					.setContentIntent(pi)
					.setTicker(context.getString(R.string.notification_set_snooze)
						.replaceAll(context.getString(R.string.replacedStr_snooze_duration), String.valueOf(snoozeDuration)))
					.setWhen(System.currentTimeMillis())
					.build();
			}
		}else {
			n = new Notification.Builder(context)
					.setContentTitle(res.getString(R.string.notification_snooze_msg_line1))
					.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
					.setContentText(res.getString(R.string.notification_snooze_msg_line2)
							.replaceAll(context.getResources().getString(R.string.replacedStr_alarm_org_time), alarmOrgTime))
					.setAutoCancel(true)
					.setContentIntent(pi)
					.setTicker(context.getString(R.string.notification_set_snooze)
							.replaceAll(context.getString(R.string.replacedStr_snooze_duration), String.valueOf(snoozeDuration)))
					.setWhen(System.currentTimeMillis())
					.build();
		}
		if(notificationManager != null) {
			// A second post with the same tag and id replaces the earlier snooze notification of
			// that alarm.
			notificationManager.notify(ALARM_NOTIFICATION_SNOOZE_TAG, clickedSnoozeId, n);		// use snoozeId as notification id.
		}
	}

	/**
	 * Removes the snooze notification by the tag and id it was posted with in
	 * setSnoozeNotification.
	 */
	public static void cancelSnoozeNotification(Context context, AlarmSettingDb caller, int clickedSnoozeId){
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(ALARM_NOTIFICATION_SNOOZE_TAG, clickedSnoozeId);
	}

	/**
	 * Only READ_EXTERNAL_STORAGE is checked.
	 */
	public static boolean isDangerousPermissionGranted(Context context) {
		int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED){
			return false;
		}
		return true;
	}

	/**
	 * shouldShowRequestPermissionRationale is true after an earlier denial without "don't ask
	 * again", and false both before the first request and after a permanent denial, so false alone
	 * does not mean the permission was never refused.
	 */
	public static boolean isAlreadyDangerousPermissionDenied(Activity activity){
		if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)){
			// DO NOT ask permission HERE. Because User already denied permission.
			return true;
		}else{
			// just ask permission HERE.
			return false;
		}
	}

	/**
	 * Shows the dialog only on Android Q and later when overlay permission is missing; otherwise
	 * it returns null. The button opens this package's overlay settings via startActivityForResult
	 * with request code 0, so the result arrives in the given activity. As the dialog is not
	 * cancelable, Back does not close it.
	 */
	public static AlertDialog showDrawOverOtherAppDialog(final Context context, final Activity DrawOverOtherAppActivity){
		AlertDialog alertDialog = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Settings.canDrawOverlays(context) == false){
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			final Resources res = context.getResources();
			dialog.setTitle(res.getString(R.string.overlays_dialog_title));
			dialog.setMessage(res.getString(R.string.overlays_dialog_message));
			dialog.setPositiveButton(res.getString(R.string.overlays_dialog_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+context.getPackageName()));
					DrawOverOtherAppActivity.startActivityForResult(intent, 0);
				}
			});
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Returning true consumes the search key so it does nothing while the dialog
					// is up.
					if(keyCode == KeyEvent.KEYCODE_SEARCH){
						return true;
					}
					return false;
				}
			});
			dialog.setCancelable(false);
			alertDialog = dialog.show();
		}
		return alertDialog;
	}

	/**
	 * Initializes the Mobile Ads SDK with an empty completion listener, adds a new AdView to the
	 * frame and loads one request. The ad size is set before loadAd because a banner needs its
	 * size fixed before loading. If the frame contains an ad_spacer view, its height is set to the
	 * ad height in pixels, so 50dp at density 3 becomes 150px.
	 */
	public static void loadAdBanner(FrameLayout frameLayout, Context context, Activity activity){
		MobileAds.initialize(context,
				new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {}
				});
		AdView mAdView = new AdView(context);
		mAdView.setAdUnitId(context.getString(R.string.adUnitId));
		frameLayout.addView(mAdView);

		AdRequest mAdRequest = new AdRequest.Builder().build();


		mAdView.setAdSize(getAdSize(context, activity));
		mAdView.loadAd(mAdRequest);


		// AutoMation HEIGHT for scrollview
		View spacerView = (frameLayout.findViewById(R.id.ad_spacer));
		if(spacerView != null) {
			// findViewById here searches only frameLayout and its children, so the spacer must sit
			// inside that frame to be resized.
			spacerView.getLayoutParams().height = (int) (getAdSize(context, activity).getHeight() * context.getResources().getDisplayMetrics().density);
			spacerView.requestLayout();
		}
	}

	/**
	 * Converts the display width from pixels to dp for the adaptive banner: 1080px at density
	 * 2.625 gives 411dp after truncation. The returned size is anchored to the current
	 * orientation.
	 */
	private static AdSize getAdSize(Context context, Activity activity) {
		// Determine the screen width to use for the ad width.
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		int adWidth = (int) (widthPixels / density);

		// Get adaptive ad size and return for setting on the ad view.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
	}

	/**
	 * The translucent-status flag is cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added because
	 * the window only paints the color from setStatusBarColor with that flag set and the
	 * translucent flag off.
	 */
	public static void setStatusBarColor(Context context, Window windows){
		windows.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		windows.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		windows.setStatusBarColor(context.getResources().getColor(R.color.theme_color));
	}

}
