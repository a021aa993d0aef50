package com.alronix.android.flashalarm;

import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a device, which Robolectric lacks: the clock at the real time and one alarm
 * ringtone in the media store that RingtoneManager and MediaPlayer can find and play.
 */
public final class TestHost {
    public static final Uri RINGTONE = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "1");
    public static final String RINGTONE_TITLE = "Morning Bell";

    private TestHost() {
    }

    /** Sets the host's clock, which starts in 1970, to the real time, and returns that time. */
    public static long useRealTime() {
        long now = System.currentTimeMillis();
        SystemClock.setCurrentTimeMillis(now);
        return now;
    }

    /** The alarm broadcast that AlarmManager holds for a type such as "a1" or "s1", or null. */
    public static ScheduledAlarm scheduled(Context context, String type) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).isBroadcast()
                    && type.equals(shadowOf(alarm.operation).getSavedIntent().getType())) {
                return alarm;
            }
        }
        return null;
    }

    /** Presses a button of the latest dialog, as a user's tap does. */
    public static void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Puts one playable alarm ringtone into the host's media store. */
    public static void addRingtone(Context context) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RINGTONE),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** The media store's internal audio table, holding the one ringtone. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI) || uri.equals(RINGTONE)) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    if (column.equals(MediaStore.Audio.Media._ID)) {
                        row[i] = 1;
                    } else if (column.equals(MediaStore.Audio.Media.TITLE)) {
                        row[i] = RINGTONE_TITLE;
                    } else if (column.startsWith("\"")) {
                        row[i] = column.substring(1, column.length() - 1);
                    } else {
                        row[i] = 1;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
