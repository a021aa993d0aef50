/*
 * Preference that edits a time of day in a dialog holding a 24-hour TimePicker and persists it as
 * one int, minutes since midnight. The dialog view is rebuilt from the stored value each time it
 * opens, with 0 (00:00) as the default. The listener copies each change into hourOfDay and minute.
 * onDialogClosed stores them only when the dialog is confirmed.
 */
package com.alronix.android.flashalarm;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

public class TimePickerPreference extends DialogPreference {
    private int hourOfDay;
    private int minute;

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        TimePicker tp = new TimePicker(getContext());
        int[] hm = parseTime(getPersistedInt(0));
        // OK without a change stores the time the picker opened at.
        hourOfDay = hm[0];
        minute = hm[1];
        tp.setCurrentHour(hm[0]);
        tp.setCurrentMinute(hm[1]);
        tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int h, int m) {
                    hourOfDay = h;
                    minute = m;
                }
            });
        tp.setIs24HourView(true);


        return tp;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // For example, 7:30 becomes 7*60+30 = 450, and parseTime(450) returns {7, 30}.
            int h2m = hourOfDay * 60 + minute;
            persistInt(h2m);
            // The listener's return value is ignored, so the value is already persisted even if a
            // listener rejects it.
            callChangeListener(h2m);
        }
        super.onDialogClosed(positiveResult);
    }

    public static int[] parseTime(int minutes) {
        return new int[] { minutes / 60, minutes % 60 };
    }
}
