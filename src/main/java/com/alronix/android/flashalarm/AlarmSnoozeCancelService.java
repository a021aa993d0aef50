/*
 * Started service that cancels one snooze through AlarmCommonDefs.cancelSnooze, shows a short
 * toast and then stops itself. START_NOT_STICKY means the system does not restart it after it is
 * killed, so an interrupted cancel request is not retried.
 */
package com.alronix.android.flashalarm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

public class AlarmSnoozeCancelService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // If the intent has no snooze id extra, -1 is passed on.
        AlarmCommonDefs.cancelSnooze(this,
                intent.getIntExtra(AlarmCommonDefs.ALARM_START_FROM_SNOOZE_NOTIFIATION_ID, -1));
        Toast.makeText(this, getResources().getString(R.string.toast_cancel_snooze),
                       Toast.LENGTH_SHORT).show();
        stopSelf();

        return Service.START_NOT_STICKY ;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
