/*
 * Starts whichever activity the manifest's launch intent names, then prints the clock text
 * followed by one line per alarm row. It asserts nothing; the rows are read from the view tree by
 * position, so it only shows what the screen built.
 */
package com.alronix.android.flashalarm;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host: launches the manifest's MAIN/LAUNCHER activity on a host with the
 * real time and one ringtone, and prints what the screen shows. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.useRealTime();
        TestHost.addRingtone(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent's component name, so the run follows whatever
        // activity the manifest marks as the launcher.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Clock " + ((TextView) activity.findViewById(R.id.ala_currentTime)).getText());
        // The scroll view's first child is the table; in each row the first child is a cell with
        // the alarm's text at index 0 and its day buttons at index 1, and the last child is the
        // enable check box.
        TableLayout table = (TableLayout) ((ScrollView) activity.findViewById(R.id.scrollView1)).getChildAt(0);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            LinearLayout cell = (LinearLayout) row.getChildAt(0);
            LinearLayout days = (LinearLayout) cell.getChildAt(1);
            StringBuilder line = new StringBuilder(((TextView) cell.getChildAt(0)).getText());
            for (int d = 0; d < days.getChildCount(); d++) {
                ToggleButton day = (ToggleButton) days.getChildAt(d);
                if (day.isChecked()) {
                    line.append(' ').append(day.getText());
                }
            }
            boolean enabled = ((CheckBox) row.getChildAt(row.getChildCount() - 1)).isChecked();
            // Only checked day buttons are appended, so a line reads the text, the labels of the
            // active days, then "  [x]" when enabled or "  [ ]" when not.
            System.out.println(line.append(enabled ? "  [x]" : "  [ ]"));
        }
    }
}
