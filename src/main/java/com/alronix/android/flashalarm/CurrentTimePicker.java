/*
 * Receiver that redraws the given TextView with AlarmCommonDefs.refreshCurrentTime each time a
 * broadcast reaches it.
 */
package com.alronix.android.flashalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

public class CurrentTimePicker extends BroadcastReceiver {
    private TextView textView;

    public CurrentTimePicker(TextView tv) {
        textView = tv;
    }

    public void onReceive(Context context, Intent intent) {
        AlarmCommonDefs.refreshCurrentTime(textView);
    }
}
