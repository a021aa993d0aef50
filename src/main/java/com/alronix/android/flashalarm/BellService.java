package com.alronix.android.flashalarm;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;

/**
 * Rings the alarm given by the "id" extra in the foreground: plays its ringtone looping on the
 * alarm stream at its volume, vibrates when set, opens AlarmActivity and re-arms the alarm for its
 * next checked day. Stopping the service silences it and removes the alarming notification.
 */
public class BellService extends Service {
    private static final long[] VIBRATION_PATTERN = {0, 1000, 1000};

    private MediaPlayer mPlayer;
    private Vibrator mVibrator;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int id = intent.getIntExtra("id", 0);
        startForeground(AlarmCommonDefs.ALARM_NOTIFICATION_ALARMING_ID,
                AlarmCommonDefs.getAlarmingNotification(this, id));

        Cursor c = new AlarmSettingDb(this).query(id);
        String sound = c.getString(AlarmSettingDb.DB_INDEX_SOUND);
        int soundVolume = c.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME);
        boolean vibration = c.getInt(AlarmSettingDb.DB_INDEX_VIBRATION) == AlarmSettingDb.DB_BOOLEAN_TRUE;
        int time = c.getInt(AlarmSettingDb.DB_INDEX_TIME);
        c.close();

        // A second alarm while one rings replaces it, so one Stop silences everything.
        stopBell();
        // An alarm added on a device without any ringtone has no sound to play.
        if (sound != null) {
            ring(sound, soundVolume);
        }
        if (vibration) {
            mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            mVibrator.vibrate(VIBRATION_PATTERN, 0);
        }

        Intent alarmIntent = new Intent(this, AlarmActivity.class);
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alarmIntent.putExtra("id", id);
        startActivity(alarmIntent);

        // setAlarmClock fires once, so the alarm is armed again for its next checked day.
        AlarmCommonDefs.setAlarm(this, time, id);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopBell();
        stopForeground(true);
        AlarmCommonDefs.cancelAlarmingNotification(this);
        super.onDestroy();
    }

    private void ring(String sound, int soundVolume) {
        float volume = soundVolume / 100f;
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mPlayer.setDataSource(this, Uri.parse(sound));
            mPlayer.setLooping(true);
            mPlayer.setVolume(volume, volume);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            Log.e("alronix", "BellService cannot play " + sound, e);
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void stopBell() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
    }
}
