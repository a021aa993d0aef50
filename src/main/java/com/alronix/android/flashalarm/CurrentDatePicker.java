/*
 * Receiver bound to a year view and a month-day view that redraws them through
 * AlarmCommonDefs.refreshCurrentDate only when a broadcast arrives at exactly 00:00, so the date
 * shown changes once per day.
 */
package com.alronix.android.flashalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.widget.TextView;

public class CurrentDatePicker extends BroadcastReceiver {
    private TextView yearTextView;
    private TextView monthDayTextView;
    
    public CurrentDatePicker(TextView yv, TextView mdv) {
        yearTextView = yv;
        monthDayTextView = mdv;
    }

    public void onReceive(Context context, Intent intent) {
        Time now = new Time();
        now.setToNow();

        // Any other minute is ignored, so if no broadcast lands in the 00:00 minute, the old date
        // stays on screen until the next midnight.
        if (now.hour == 0 && now.minute == 0) {
            AlarmCommonDefs.refreshCurrentDate(context, yearTextView, monthDayTextView);
        }
    }
}
