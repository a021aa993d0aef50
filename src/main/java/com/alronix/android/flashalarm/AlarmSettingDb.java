/*
 * Keeps alarm settings in a single SQLite table with one row per alarm, and provides static
 * helpers that decode the packed values stored in it. Each instance method opens the database,
 * runs one insert, update, delete or query and closes it again, so no connection is held between
 * calls. Days are stored as a seven-digit decimal number and times as hour times 100 plus minute.
 * Snooze durations are translated between minute counts and list positions. The six columns after
 * snoozeDuration are written as -1 by both insert and replace.
 */
package com.alronix.android.flashalarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AlarmSettingDb extends SQLiteOpenHelper {
    /**
     * The same string names both the table and the database file passed to the helper constructor.
     */
    final public static String DB_TABLE_NAME = "my_map_info";
    /**
     * Booleans are kept in integer columns holding these values; hasEnabledAlarm compares the
     * enable column against DB_BOOLEAN_TRUE.
     */
    final public static int DB_BOOLEAN_TRUE = 1;
    final public static int DB_BOOLEAN_FALSE = 0;

    /**
     * Positions in the boolean array that getDayValue produces and consumes; Monday maps to the
     * leading digit of the packed day number.
     */
    final public static int DB_DAY_INDEX_MONDAY = 0;
    final public static int DB_DAY_INDEX_TUESDAY = 1;
    final public static int DB_DAY_INDEX_WEDNESDAY = 2;
    final public static int DB_DAY_INDEX_THURSDAY = 3;
    final public static int DB_DAY_INDEX_FRIDAY = 4;
    final public static int DB_DAY_INDEX_SATURDAY = 5;
    final public static int DB_DAY_INDEX_SUNDAY = 6;

    /**
     * Positions of the snooze choices; getSnoozeDuration and getSnoozeDurationIndex convert
     * between these positions and minute counts.
     */
    final public static int DB_SNOOZE_DURATION_INDEX_1MIN = 0;
    final public static int DB_SNOOZE_DURATION_INDEX_2MIN = 1;
    final public static int DB_SNOOZE_DURATION_INDEX_3MIN = 2;
    final public static int DB_SNOOZE_DURATION_INDEX_5MIN = 3;
    final public static int DB_SNOOZE_DURATION_INDEX_10MIN = 4;
    final public static int DB_SNOOZE_DURATION_INDEX_15MIN = 5;
    final public static int DB_SNOOZE_DURATION_INDEX_30MIN = 6;

    final public static String DB_CATEGORY_DEFAULT = "0000";

    /**
     * Column positions in the full-column projection that every query of the table uses. They must
     * follow the order of that column array.
     */
    final public static int DB_INDEX_ID = 0;
    final public static int DB_INDEX_ENABLE = 1;
    final public static int DB_INDEX_TIME = 2;
    final public static int DB_INDEX_DAY = 3;
    final public static int DB_INDEX_SOUND = 4;
    final public static int DB_INDEX_SOUND_VOLUME = 5;
    final public static int DB_INDEX_SOUND_IN_MANNER_MODE = 6;
    final public static int DB_INDEX_VIBRATION = 7;
    final public static int DB_INDEX_SNOOZE = 8;
    final public static int DB_INDEX_SNOOZE_DURATION = 9;
    final public static int DB_INDEX_SOUND_FADEIN = 10;
    final public static int DB_INDEX_VIBRATION_STRENGTH = 11;
    final public static int DB_INDEX_SOUND_DURATION = 12;
    final public static int DB_INDEX_STOP_BUTTON_SETTING = 13;
    final public static int DB_INDEX_SNOOZE_BUTTON_SETTING = 14;
    final public static int DB_INDEX_SNOOZE_REPEAT_NUM = 15;

    final public static int DB_SOUND_IN_MANNER_MODE_ON = 1;
    final public static int DB_SOUND_IN_MANNER_MODE_OFF = 0;

    final public static int DB_SOUND_VOLUME_DEFAULT = 75;
    final public static int DB_SNOOZE_DURATION_DEFAULT = 5;

    public AlarmSettingDb(Context context) {
        // Schema version 1; onCreate builds the table the first time the database is opened.
        super(context, DB_TABLE_NAME, null, 1);
    }

    public void onCreate(SQLiteDatabase db) {
        // id is an INTEGER PRIMARY KEY, so SQLite uses it as the row id and assigns it when an
        // insert leaves it out.
        db.execSQL("create table "+DB_TABLE_NAME+" (id integer primary key, enable integer, time integer, day integer, sound text, soundVolume integer,soundInMannerMode integer,vibration integer,snooze integer,snoozeDuration integer,soundFadeIn integer,vibrationStrength integer,soundDuration integer,stopButtonSetting integer,snoozeButtonSetting integer,snoozeRepeatNum integer);");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Adds a new alarm row and returns its assigned id, or -1 when the insert fails.
     */
    public int insert(boolean enable, int time, int day, String sound, int soundVolume, int soundInMannerMode, boolean vibration, boolean snooze, int snoozeDuration) {
        int id = -1;
        SQLiteDatabase db = getReadableDatabase();

        ContentValues values = new ContentValues();
        // Unlike vibration and snooze, which are converted explicitly, enable is stored as a
        // Boolean, which SQLite keeps as 1 or 0.
        values.put("enable", enable);
        values.put("time", time);
        values.put("day", day);
        values.put("sound", sound);
        values.put("soundVolume", soundVolume);
        values.put("soundInMannerMode", soundInMannerMode);
        if (vibration) {
            values.put("vibration", DB_BOOLEAN_TRUE);
        } else {
            values.put("vibration", DB_BOOLEAN_FALSE);
        }
        if (snooze) {
            values.put("snooze", DB_BOOLEAN_TRUE);
        } else {
            values.put("snooze", DB_BOOLEAN_FALSE);
        }
        values.put("snoozeDuration", snoozeDuration);
        values.put("soundFadeIn", -1);
        values.put("vibrationStrength", -1);
        values.put("soundDuration", -1);
        values.put("stopButtonSetting", -1);
        values.put("snoozeButtonSetting", -1);
        values.put("snoozeRepeatNum", -1);
        // db.insert returns the new row id, or -1 on failure.
        long rowid = db.insert(DB_TABLE_NAME, "", values);

        if (rowid != -1) {
            // Reads the id back by row id; because id is the integer primary key, the two share a
            // value.
            Cursor c = db.query(DB_TABLE_NAME, new String[] {"id"}, "ROWID = "+Long.toString(rowid),
                                null, null, null, null);
            c.moveToFirst();
            id = c.getInt(0);
            c.close();
        }

        db.close();
        return id;
    }

    /**
     * Returns a cursor over the row with the given id, already moved to its first row, with
     * columns in DB_INDEX_ order; the caller must close it. If no row matches, the cursor has no
     * row to read.
     */
    public Cursor query(int id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(DB_TABLE_NAME, new String[] {"id", "enable", "time", "day", "sound",
                                                         "soundVolume", "soundInMannerMode", "vibration", "snooze",
                                                         "snoozeDuration", "soundFadeIn", "vibrationStrength",
                                                         "soundDuration", "stopButtonSetting", "snoozeButtonSetting",
                                                         "snoozeRepeatNum"},
                            "id = "+Integer.toString(id), null, null, null, null);
        c.moveToFirst();
        db.close();
        return c;
    }

    public void delete(int id) {
        SQLiteDatabase db = getReadableDatabase();
        // Deleting an id that has no row removes nothing.
        db.delete(DB_TABLE_NAME, "id="+Integer.toString(id), null);
        db.close();
    }

    /**
     * Overwrites every column of the row with the given id; an id with no row leaves the table
     * unchanged.
     */
    public void replace(boolean enable, int id, int time, int day, String sound, int soundVolume, int soundInMannerMode, boolean vibration, boolean snooze, int snoozeDuration) {
        ContentValues values = new ContentValues();
        values.put("enable", enable);
        values.put("time", time);
        values.put("day", day);
        values.put("sound", sound);
        values.put("soundVolume", soundVolume);
        values.put("soundInMannerMode", soundInMannerMode);
        if (vibration) {
            values.put("vibration", DB_BOOLEAN_TRUE);
        } else {
            values.put("vibration", DB_BOOLEAN_FALSE);
        }
        if (snooze) {
            values.put("snooze", DB_BOOLEAN_TRUE);
        } else {
            values.put("snooze", DB_BOOLEAN_FALSE);
        }
        values.put("snoozeDuration", snoozeDuration);
        values.put("soundFadeIn", -1);
        values.put("vibrationStrength", -1);
        values.put("soundDuration", -1);
        values.put("stopButtonSetting", -1);
        values.put("snoozeButtonSetting", -1);
        values.put("snoozeRepeatNum", -1);

        SQLiteDatabase db = getReadableDatabase();
        db.update(DB_TABLE_NAME, values, "id = "+Integer.toString(id), null);
        db.close();
    }

    /**
     * Unpacks a day number into seven flags, from index 0 (Monday) to 6 (Sunday). Digit i, counted
     * from the right, is day/10^i minus that quotient with its last digit dropped, and only a
     * digit of exactly 1 sets the flag. Example: for 1000001, i=6 gives 1 - 0 = 1, so ret[0] is
     * true; i=0 gives 1000001 - 1000000 = 1, so ret[6] is true. All other flags are false.
     */
    public static boolean[] getDayValue(int day) {
        boolean[] ret = new boolean[7];
        for (int i = 6; i >= 0; i--) {
            int index = (int)Math.pow(10, i);
            if ((day / index - day / index / 10 * 10) == 1) {
                ret[6-i] = true;
            } else {
                ret[6-i] = false;
            }
        }
        
        return ret;
    }

    /**
     * Inverse of the method above: each set flag i adds 10^(6-i), so Monday plus Sunday gives
     * 1000000 + 1 = 1000001. Expects at least seven entries.
     */
    public static int getDayValue(boolean[] day) {
        int r = 0;
        for (int i = 0; i < 7; i++) {
            if (day[i]) {
                r += (int)Math.pow(10, 6-i);
            }
        }

        return r;
    }
    
    /**
     * Time is stored as hour*100+minute, so 730 yields minute 30 here and hour 7 from getHour.
     */
    public static int getMin(int time) {
        return (time % 100);
    }

    public static int getHour(int time) {
        return time / 100;
    }

    /**
     * Scans every row and returns true at the first one whose enable column equals
     * DB_BOOLEAN_TRUE; an empty table gives false.
     */
    public boolean hasEnabledAlarm() {
        boolean result;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(DB_TABLE_NAME, new String[] {"id", "enable", "time", "day", "sound",
                                                         "soundVolume", "soundInMannerMode", "vibration", "snooze",
                                                         "snoozeDuration", "soundFadeIn", "vibrationStrength",
                                                         "soundDuration", "stopButtonSetting", "snoozeButtonSetting",
                                                         "snoozeRepeatNum"},
                            null, null, null, null, null);
        // moveToFirst must come before the do-while so the first row is read before moveToNext
        // advances.
        c.moveToFirst();
        if (c.getCount() == 0) {
            result = false;
        } else {
            result = false;
            do {
                if (c.getInt(DB_INDEX_ENABLE) == DB_BOOLEAN_TRUE) {
                    result = true;
                    break;
                }
            } while (c.moveToNext());
        }
        c.close();
        db.close();

        return result;
    }

    /**
     * Maps a list position to minutes; any position outside 0 to 6 falls back to
     * DB_SNOOZE_DURATION_DEFAULT, which is 5 minutes.
     */
    public static int getSnoozeDuration(int snoozeDurationIndex) {
        int result = DB_SNOOZE_DURATION_DEFAULT;

        switch (snoozeDurationIndex) {
            case DB_SNOOZE_DURATION_INDEX_1MIN:
                result = 1;
                break;
            case DB_SNOOZE_DURATION_INDEX_2MIN:
                result = 2;
                break;
            case DB_SNOOZE_DURATION_INDEX_3MIN:
                result = 3;
                break;
            case DB_SNOOZE_DURATION_INDEX_5MIN:
                result = 5;
                break;
            case DB_SNOOZE_DURATION_INDEX_10MIN:
                result = 10;
                break;
            case DB_SNOOZE_DURATION_INDEX_15MIN:
                result = 15;
                break;
            case DB_SNOOZE_DURATION_INDEX_30MIN:
                result = 30;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Inverse mapping; a minute count not in the list, such as 4, yields the 5-minute position 3,
     * so getSnoozeDuration(getSnoozeDurationIndex(4)) is 5.
     */
    public static int getSnoozeDurationIndex(int snoozeDuration) {
        int result = DB_SNOOZE_DURATION_INDEX_5MIN;

        switch (snoozeDuration) {
            case 1:
                result = DB_SNOOZE_DURATION_INDEX_1MIN;
                break;
            case 2:
                result = DB_SNOOZE_DURATION_INDEX_2MIN;
                break;
            case 3:
                result = DB_SNOOZE_DURATION_INDEX_3MIN;
                break;
            case 5:
                result = DB_SNOOZE_DURATION_INDEX_5MIN;
                break;
            case 10:
                result = DB_SNOOZE_DURATION_INDEX_10MIN;
                break;
            case 15:
                result = DB_SNOOZE_DURATION_INDEX_15MIN;
                break;
            case 30:
                result = DB_SNOOZE_DURATION_INDEX_30MIN;
                break;
            default:
                break;
        }

        return result;
    }
}
