/*
 * Resets every alarm through AlarmCommonDefs.resetAllAlarm whenever a broadcast arrives, except a
 * package-replaced broadcast about some other app.
 */
package com.alronix.android.flashalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmStartupResetter extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        Log.d("alronix", "[XXX] AlarmStartupResetter::onReceive():" + intent.getAction());
        
        // Passes for any action other than PACKAGE_REPLACED, and for a PACKAGE_REPLACED broadcast
        // whose data names this app.
        if (isOwnPkgReplaced(context, intent) || !Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            AlarmCommonDefs.resetAllAlarm(context, true);
        }
        
        // MY_PACKAGE_REPLACED also passes the first test, so for that action resetAllAlarm runs a
        // second time.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            AlarmCommonDefs.resetAllAlarm(context, true);
        }
    }

    private boolean isOwnPkgReplaced(Context context, Intent intent) {
        String action = intent.getAction();
        String data = intent.getDataString();

        // The data string of a package broadcast has the form package:<name>; the action test runs
        // first, so data is read only for PACKAGE_REPLACED.
        return (Intent.ACTION_PACKAGE_REPLACED.equals(action) && data.equals("package:" + context.getPackageName()));
    }
}
