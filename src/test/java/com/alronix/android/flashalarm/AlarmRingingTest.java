/*
 * Robolectric tests that follow an alarm from AlarmManager delivery, through BellService ringing,
 * to the stop and snooze buttons of AlarmActivity. setUp seeds two enabled every-day alarms: 07:45
 * at volume 60 with a ten-minute snooze, and 08:00 at volume 75 with a five-minute snooze. It
 * records the MediaPlayer the service creates and swaps the static window manager for a proxy that
 * queues keyguard exit requests. fire delivers a scheduled alarm and returns the service intent,
 * which each test then builds into a BellService itself. unlock answers the oldest queued keyguard
 * request, so each test decides when the keyguard is left and checks the wake lock at that moment.
 */
package com.alronix.android.flashalarm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.IOnKeyguardExitResult;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmRingingTest {
    private Application app;
    private AlarmManager am;
    private long now;
    /**
     * Set by the create listener in setUp to the latest MediaPlayer made, together with its
     * shadow; in these tests that is the player BellService creates.
     */
    private MediaPlayer mediaPlayer;
    private ShadowMediaPlayer player;
    /**
     * exitKeyguardSecurely callbacks captured by the window manager proxy, oldest first, which
     * unlock answers one at a time.
     */
    private final List<IOnKeyguardExitResult> keyguardExits = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        now = TestHost.useRealTime();
        TestHost.addRingtone(app);
        am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            mediaPlayer = created;
            player = shadow;
        });
        AlarmSettingDb db = new AlarmSettingDb(app);
        db.insert(true, 745, 1111111, TestHost.RINGTONE.toString(), 60, 1, true, true, 10);
        db.insert(true, 800, 1111111, TestHost.RINGTONE.toString(), 75, 1, false, true, 5);
        // The window manager keeps each keyguard exit request until the user unlocks.
        IWindowManager wm = WindowManagerGlobal.getWindowManagerService();
        // Only exitKeyguardSecurely is intercepted; every other call is passed on to the real
        // window manager service captured just above.
        ReflectionHelpers.setStaticField(WindowManagerGlobal.class, "sWindowManagerService", Proxy.newProxyInstance(
                IWindowManager.class.getClassLoader(), new Class<?>[] {IWindowManager.class}, (proxy, method, args) ->
                        method.getName().equals("exitKeyguardSecurely")
                                ? keyguardExits.add((IOnKeyguardExitResult) args[0]) : method.invoke(wm, args)));
    }

    /** The user unlocks, answering the oldest keyguard exit request; returns the latest wake lock. */
    private PowerManager.WakeLock unlock() throws Exception {
        // remove(0) throws when no request is waiting, so an unlock with no pending keyguard exit
        // fails the test.
        keyguardExits.remove(0).onKeyguardExitResult(true);
        return ShadowPowerManager.getLatestWakeLock();
    }

    /** Delivers a scheduled alarm as AlarmManager does and returns the service it started. */
    private Intent fire(String type) {
        // fireAlarm sends the alarm's PendingIntent, and idling the main looper lets it run before
        // the started service is read. The service itself is not created here.
        shadowOf(am).fireAlarm(TestHost.scheduled(app, type));
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedService();
    }

    private ActivityController<AlarmActivity> alarmScreen(int id) {
        return Robolectric.buildActivity(AlarmActivity.class,
                new Intent(app, AlarmActivity.class).putExtra("id", id)).setup();
    }

    @Test
    public void alarmRingsUntilStopped() throws Exception {
        // Arming id 1 sets an alarm clock whose show intent opens the alarm list.
        AlarmCommonDefs.setAlarm(app, 745, 1);
        am.getNextAlarmClock().getShowIntent().send();
        assertEquals(AlarmListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent bellIntent = fire("a1");
        assertEquals(BellService.class.getName(), bellIntent.getComponent().getClassName());
        assertEquals(1, bellIntent.getIntExtra("id", 0));
        // Firing the alarm asked to leave the keyguard; after the unlock, the latest wake lock is
        // no longer held.
        assertFalse(unlock().isHeld());

        ServiceController<BellService> bell = Robolectric.buildService(BellService.class, bellIntent)
                .create().startCommand(0, 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(TestHost.RINGTONE, player.getSourceUri());
        assertEquals(AudioManager.STREAM_ALARM, player.getTheAudioStreamType());
        // BellService turns the stored volume 60 into 60 / 100f = 0.6.
        assertEquals(0.6f, player.getLeftVolume(), 0.001f);
        assertTrue(mediaPlayer.isLooping());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Repeat index 0 matches vibrate(pattern, 0), which loops the pattern from its start.
        assertEquals(0, shadowOf(vibrator).getRepeat());
        Notification shown = shadowOf(bell.get()).getLastForegroundNotification();
        assertEquals(AlarmCommonDefs.ALARM_NOTIFICATION_ALARMING_ID, shadowOf(bell.get()).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.notification_alarming_msg_line1),
                shown.extras.getString(Notification.EXTRA_TITLE));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("id", 0));
        assertEquals(1, shadowOf(shown.contentIntent).getSavedIntent().getIntExtra("id", 0));
        // A notification built for id 2 carries id 2, showing that the id in the content intent
        // follows the argument.
        Notification second = AlarmCommonDefs.getAlarmingNotification(app, 2);
        assertEquals(2, shadowOf(second.contentIntent).getSavedIntent().getIntExtra("id", 0));
        // onStartCommand re-arms alarm 1 for a time after now.
        assertTrue(TestHost.scheduled(app, "a1").getAlarmClockInfo().getTriggerTime() > now);

        ActivityController<AlarmActivity> controller = alarmScreen(1);
        AlarmActivity screen = controller.get();
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now)),
                screen.<TextView>findViewById(R.id.alarm_current_time).getText().toString());
        // A back press does not close the ringing screen; only the stop button does.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.alarm_stop_button).performClick();
        assertEquals(BellService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.toast_stop_alarm), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        controller.destroy();
        // Destroying the screen lets its keyguard request be answered, and the wake lock is
        // released by then.
        assertFalse(unlock().isHeld());

        // Destroying BellService releases the player, stops the vibration and removes the
        // foreground notification, leaving no notifications posted.
        bell.destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void snoozeRingsAgainLaterAndItsNotificationCancelsIt() throws Exception {
        // Each of the two ringing screens queues a keyguard request. The first unlock answers the
        // first screen's request, and that screen's wake lock is held while the screen lives.
        ActivityController<AlarmActivity> firstScreen = alarmScreen(1);
        ActivityController<AlarmActivity> secondScreen = alarmScreen(2);
        PowerManager.WakeLock firstLock = unlock();
        assertTrue(firstLock.isHeld());
        AlarmActivity screen = firstScreen.get();
        screen.findViewById(R.id.alarm_snooze_button).performClick();
        assertEquals(BellService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The snooze is alarm type "s" plus the id, set ten minutes after the press: no earlier
        // than now plus ten minutes, and within a second of the clock at the check plus ten
        // minutes.
        long trigger = TestHost.scheduled(app, "s1").getAlarmClockInfo().getTriggerTime();
        assertTrue(trigger >= now + 10 * 60000 && trigger < System.currentTimeMillis() + 10 * 60000 + 1000);
        assertEquals(app.getString(R.string.toast_set_snooze).replace("SNOOZE_DURATION", "10"),
                ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        PowerManager.WakeLock secondLock = unlock();
        firstScreen.destroy();
        secondScreen.get().findViewById(R.id.alarm_snooze_button).performClick();
        secondScreen.destroy();
        // Once both screens are gone, neither wake lock is held.
        assertFalse(firstLock.isHeld() || secondLock.isHeld());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification first = shadowOf(nm).getNotification(AlarmCommonDefs.ALARM_NOTIFICATION_SNOOZE_TAG, 1);
        // Each snooze posts a notification under the snooze tag and its alarm id, showing the
        // alarm's time.
        assertTrue(first.extras.getString(Notification.EXTRA_TEXT).contains("07:45"));

        // Tapping alarm 2's snooze notification starts AlarmSnoozeCancelService, which removes
        // snooze s2.
        shadowOf(nm).getNotification(AlarmCommonDefs.ALARM_NOTIFICATION_SNOOZE_TAG, 2).contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(AlarmSnoozeCancelService.class.getName(), cancel.getComponent().getClassName());
        Robolectric.buildService(AlarmSnoozeCancelService.class, cancel).create().startCommand(0, 1);
        assertNull(TestHost.scheduled(app, "s2"));
        assertEquals(app.getString(R.string.toast_cancel_snooze), ShadowToast.getTextOfLatestToast());

        // Alarm 1's snooze stays armed and, when fired, starts the bell for id 1.
        assertEquals(1, fire("s1").getIntExtra("id", 0));
    }
}
