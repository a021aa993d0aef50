/*
 * Handles an alarm broadcast by starting BellService for the alarm it names and waking the screen
 * around that start. The alarm id travels in the intent's MIME type after one leading character,
 * so a type of "x12" starts the service with id 12. The wake lock is taken only in an asynchronous
 * keyguard-exit callback, which releases it right away; ON_AFTER_RELEASE keeps the screen on a
 * little longer after that release.
 */
package com.alronix.android.flashalarm;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

public class AlarmingReceiver extends BroadcastReceiver {
    /**
     * Kept as a field because the keyguard callback runs after onReceive has started and needs a
     * Context.
     */
    private Context mContext;
    private PowerManager.WakeLock mWakeLock;
    
    public void onReceive(Context context, Intent intent) {
        Log.d("alronix", "AlarmingReceiver is called.");
        mContext = context;
        disableWakeLockAndKeyguard();

        Intent i = new Intent(context, BellService.class);
        // A type that is null, or that is not a number after its first character, throws here.
        i.putExtra("id", Integer.parseInt(intent.getType().substring(1)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a background start must use startForegroundService, and the service
            // is then expected to call startForeground promptly.
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
        // The wake lock is acquired only inside the keyguard callback. If that callback has not
        // run yet, mWakeLock is null and nothing is released here; the callback releases its own.
        reenableWakeLockAndKeyguard();
    }

    private void disableWakeLockAndKeyguard() {
        KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        // The callback acquires the wake lock whether or not the keyguard was exited.
        km.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
                @Override
                public void onKeyguardExitResult(boolean success) {
                    PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
                    mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK 
                                               | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                               | PowerManager.ON_AFTER_RELEASE, "FindMyPhone");
                    mWakeLock.acquire();
                    reenableWakeLockAndKeyguard();
                }
            });
    }

    private void reenableWakeLockAndKeyguard() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
