/*
 * Edits one stored alarm, picked by the integer "id" intent extra, on a screen that loads its row
 * from AlarmSettingDb into member fields, shows them, and lets the user change time, weekdays,
 * ringtone, volume, vibration and snooze length. Widget listeners and dialogs write into those
 * fields, which act as the pending copy of the row until the save button writes them back with
 * replace and reschedules through AlarmCommonDefs. Choosing a ringtone first passes a
 * storage-permission check, and the picker's answer returns through onActivityResult. Delete asks
 * for confirmation, removes the row and cancels its alarm, snooze and snooze notification.
 */
package com.alronix.android.flashalarm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

public class AlarmSetting extends Activity {

    /**
     * Request code for the ringtone picker; onActivityResult only handles a result carrying this
     * code.
     */
    private static final int RINGTONE_PICKER = 10001;
    /**
     * Request code for the storage permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;

    private AlarmSettingDb mDb;
    /**
     * Row key taken from the intent; it is 0 when the extra is absent, and every database write
     * and schedule or cancel call uses it.
     */
    private int mId = 0;
    /**
     * Only ever set to true, at save time, so saving an alarm always enables it.
     */
    private boolean mEnable = false;
    /**
     * Time packed as hour * 100 + minute, so 07:30 is 730; the -1 placeholder is overwritten when
     * the row is loaded.
     */
    private int mTime = -1;
    /**
     * Checked at save time to decide whether the scheduled alarm is cancelled and set again.
     */
    private boolean mTimeUpdated = false;
    /**
     * One flag per weekday, indexed by the AlarmSettingDb DB_DAY_INDEX constants; this initial
     * array is replaced by the one getDayValue returns on load.
     */
    private boolean[] mDay = new boolean[7];
    /**
     * Scratch copy for the day dialog, so choices only reach mDay when OK is pressed.
     */
    private boolean[] mTmpSettingDay = new boolean[7];
    /**
     * Ringtone URI as a string; null leaves the sound label as laid out and makes the picker
     * preselect a default.
     */
    private String mSound = null;
    /**
     * Volume as the seekbar's progress value, displayed as a percentage.
     */
    private int mSoundVolume = -1;
    private int mSoundInMannerMode = -1;
    private boolean mVibration = false;
    private boolean mSnooze = false;
    /**
     * Snooze length, displayed with the minute unit string.
     */
    private int mSnoozeDuration = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alarm_setting);

        AlarmCommonDefs.setStatusBarColor(this, getWindow());
        AlarmCommonDefs.loadAdBanner((FrameLayout) findViewById(R.id.ad_view_container), this, this);

        // Order matters: the fields must be loaded from the database before refreshSettingData and
        // setupSettingMenu read them to fill the views.
        setupInitialSettingData();
        refreshSettingData();
        setupSettingMenu();
        setupBottomButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d("alronix", "onRequestPermissionsResult:" + requestCode);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // An empty result array, as well as a refusal, falls through to the explanatory
                // dialog instead of opening the picker.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showSoundDialog();

                } else {
                    showPermissionMsgDialog();
                }
                return;
            }
        }
    }

    /**
     * Only informs the user; OK just closes it, so the user must tap the sound row again to be
     * asked once more.
     */
    private void showPermissionMsgDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.please_permit))
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK button pressed
                            }
                        }
                        )
                .show();
    }

    private void setupInitialSettingData() {
        // Set up data based on intent (id)
        mDb = new AlarmSettingDb(getApplicationContext());
        mId = getIntent().getIntExtra("id", 0);
        // Columns are read without moving the cursor, so this relies on query returning a cursor
        // already positioned on the row for mId.
        Cursor c = mDb.query(mId);
        mEnable = c.getInt(AlarmSettingDb.DB_INDEX_ENABLE) == AlarmSettingDb.DB_BOOLEAN_TRUE;
        mTime = c.getInt(AlarmSettingDb.DB_INDEX_TIME);
        // Converts the stored day column into seven booleans; the save path converts back with the
        // boolean[] form of getDayValue.
        mDay = AlarmSettingDb.getDayValue(c.getInt(AlarmSettingDb.DB_INDEX_DAY));
        mSound = c.getString(AlarmSettingDb.DB_INDEX_SOUND);
        mSoundVolume = c.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME);
        mSoundInMannerMode = c.getInt(AlarmSettingDb.DB_INDEX_SOUND_IN_MANNER_MODE);
        mVibration = c.getInt(AlarmSettingDb.DB_INDEX_VIBRATION) == AlarmSettingDb.DB_BOOLEAN_TRUE;
        mSnooze = c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE) == AlarmSettingDb.DB_BOOLEAN_TRUE;
        mSnoozeDuration = c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION);
        // The cursor is closed once every column has been copied into fields, so nothing else
        // reads from it.
        c.close();
    }

    private void refreshSettingData() {
        // Set up data to be displayed
        setTimeText(AlarmSettingDb.getHour(mTime), AlarmSettingDb.getMin(mTime));
        setDayText(mDay);
        setSoundText(mSound);
        setSoundVolumeText(mSoundVolume);
        setToggleButtons(mSoundInMannerMode, mVibration, mSnooze);
        setSnoozeDurationText(mSnoozeDuration);
    }

    private void setupSettingMenu() {
        TimePicker tp = (TimePicker) findViewById(R.id.setting_time_picker);
        LinearLayout dc = (LinearLayout) findViewById(R.id.setting_day_container);
        TableRow sr = (TableRow) findViewById(R.id.setting_sound_row);
        TableRow svr = (TableRow) findViewById(R.id.setting_sound_volume_row);
        TableRow vbr = (TableRow) findViewById(R.id.setting_vibration_row);
        TableRow sdr = (TableRow) findViewById(R.id.setting_snooze_duration_row);
        ToggleButton vibToggle = (ToggleButton) findViewById(R.id.setting_vibration_toggleButton);

        // Setup time
        tp.setIs24HourView(true);
        // The picker is filled before its listener is registered, so loading the stored time does
        // not run the change callback.
        tp.setCurrentHour(AlarmSettingDb.getHour(mTime));
        tp.setCurrentMinute(AlarmSettingDb.getMin(mTime));
        tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                setTimeText(hourOfDay, minute);
                // For 13:05 this stores 1305, the same packing the database uses.
                mTime = hourOfDay * 100 + minute;
                mTimeUpdated = true;
            }
        });

        // Setup day
        for (int i = 0; i < 7; i++) {
            // Relies on the day container's first seven children being ToggleButtons in the same
            // order as mDay; each is checked before its listener is attached, so initialising does
            // not write back.
            ToggleButton tb = (ToggleButton) dc.getChildAt(i);
            tb.setChecked(mDay[i]);

            tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Maps by view id rather than by the loop index, so each button updates the
                    // DB_DAY_INDEX slot of its own weekday.
                    switch (buttonView.getId()) {
                        case R.id.setting_day_mon:
                            mDay[AlarmSettingDb.DB_DAY_INDEX_MONDAY] = isChecked;
                            break;
                        case R.id.setting_day_tue:
                            mDay[AlarmSettingDb.DB_DAY_INDEX_TUESDAY] = isChecked;
                            break;
                        case R.id.setting_day_wed:
                            mDay[AlarmSettingDb.DB_DAY_INDEX_WEDNESDAY] = isChecked;
                            break;
                        case R.id.setting_day_thu:
                            mDay[AlarmSettingDb.DB_DAY_INDEX_THURSDAY] = isChecked;
                            break;
                        case R.id.setting_day_fri:
                            mDay[AlarmSettingDb.DB_DAY_INDEX_FRIDAY] = isChecked;
                            break;
                        case R.id.setting_day_sat:
                            mDay[AlarmSettingDb.DB_DAY_INDEX_SATURDAY] = isChecked;
                            break;
                        case R.id.setting_day_sun:
                            mDay[AlarmSettingDb.DB_DAY_INDEX_SUNDAY] = isChecked;
                            break;
                    }
                }
            });
        }

        // The sound row goes through the permission check instead of opening the picker directly.
        sr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundRowSelected();
            }
        });

        svr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoundVolumeDialog();
            }
        });

        // Flipping the toggle fires vibToggle's listener, so taps on the row and on the button
        // both update mVibration through one path.
        vbr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reverseVibrationToggleButton();
            }
        });

        sdr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSnoozeDurationDialog();
            }
        });


        vibToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mVibration = isChecked;
            }
        });

    }

    private void reverseVibrationToggleButton() {
        ToggleButton vibToggle = (ToggleButton) findViewById(R.id.setting_vibration_toggleButton);
        vibToggle.setChecked(!vibToggle.isChecked());
    }

    private void setupBottomButton() {
        Button save = (Button) findViewById(R.id.setting_save);
        Button back = (Button) findViewById(R.id.setting_back);
        Button delete = (Button) findViewById(R.id.setting_delete);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Saving marks the alarm enabled before the whole row is written with replace.
                mEnable = true;
                mDb.replace(mEnable, mId, mTime, AlarmSettingDb.getDayValue(mDay), mSound,
                        mSoundVolume, mSoundInMannerMode, mVibration, mSnooze, mSnoozeDuration);
                // A pending snooze is cancelled only when snooze is now off; with snooze on it is
                // left in place.
                updateSnooze();
                // The alarm is rescheduled only when the time flag is set, after the row has been
                // written.
                if (mTimeUpdated) {
                    resetAlarm();
                }
                finish();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                deleteConfirmation();
            }
        });
    }

    private void soundRowSelected() {
        // check permission
        if (AlarmCommonDefs.isDangerousPermissionGranted(this)) {
            showSoundDialog();

        } else {
            // The user's answer arrives in onRequestPermissionsResult, which opens the picker if
            // granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }
    }

    private void updateSnooze() {
        if (!mSnooze) {
            cancelSnooze(mId);
        }
    }

    /**
     * Cancels before setting so the schedule for mId is rebuilt from the current mTime.
     */
    private void resetAlarm() {
        cancelAlarm(mId);
        setAlarm(mId);
    }

    private void deleteConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirmation);
        // Confirming removes the row, then cancels the alarm, any snooze and its notification, and
        // closes the screen.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                mDb.delete(mId);
                cancelAlarm(mId);
                cancelSnooze(mId);
                cancelSnoozeNotification(mId);
                finish();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void cancelSnoozeNotification(int id) {
        // Passes mDb along so AlarmCommonDefs can consult the database while cancelling.
        AlarmCommonDefs.cancelSnoozeNotification(this, mDb, id);
    }

    private void setAlarm(int id) {
        // Schedules using the current mTime value held by this screen.
        AlarmCommonDefs.setAlarm(this, mTime, mId);
    }

    private void cancelAlarm(int id) {
        AlarmCommonDefs.cancelAlarm(this, mId);
    }

    private void cancelSnooze(int id) {
        AlarmCommonDefs.cancelSnooze(this, mId);
    }

    /**
     * Stores the packed time, raises mTimeUpdated and moves the picker; because refreshSettingData
     * calls this during onCreate, the flag is already true before any user change.
     */
    private void setTimeText(int hour, int minute) {
        TimePicker tp = (TimePicker) findViewById(R.id.setting_time_picker);
        mTime = hour * 100 + minute;
        mTimeUpdated = true;
        tp.setCurrentHour(hour);
        tp.setCurrentMinute(minute);
    }

    /**
     * Offers the weekdays as a multi-choice list; ticks go to mTmpSettingDay, and OK copies them
     * into mDay and redraws the day buttons.
     */
    private void showDayDialog() {
        String[] dayOfWeek = getResources().getStringArray(R.array.setting_day_of_the_week);

        for (int i = 0; i < 7; i++) {
            // Starts the scratch copy from the current days so untouched items keep their values.
            mTmpSettingDay[i] = mDay[i];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMultiChoiceItems(dayOfWeek, mDay, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                mTmpSettingDay[which] = isChecked;
            }
        })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        for (int i = 0; i < 7; i++) {
                            mDay[i] = mTmpSettingDay[i];
                            setDayText(mDay);

                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    private void setDayText(boolean[] days) {
        // Day display is delegated to AlarmCommonDefs.setDayStatus on the day button container.
        AlarmCommonDefs.setDayStatus((LinearLayout) findViewById(R.id.setting_day_container), days);
    }

    /**
     * The dialog label follows the seekbar live, while mSoundVolume only changes when OK is
     * pressed; Cancel discards the movement.
     */
    private void showSoundVolumeDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        View textEntryView = factory.inflate(R.layout.alarm_sound_volume_dialog,
                (ViewGroup) findViewById(R.id.dialog_root));
        final TextView soundVolumeDialogVal =
                (TextView) textEntryView.findViewById(R.id.setting_sound_volume_dialog_val);
        soundVolumeDialogVal.setText(Integer.toString(mSoundVolume) + "%");

        final SeekBar seekbar = (SeekBar) textEntryView.findViewById(R.id.setting_sound_volume_seekbar);
        // Starts the seekbar at the stored volume.
        seekbar.setProgress(mSoundVolume);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                soundVolumeDialogVal.setText(Integer.toString(progress) + "%");
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.setting_sound_volume).setView(textEntryView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Commits the seekbar value and refreshes the main screen label.
                        mSoundVolume = seekbar.getProgress();
                        setSoundVolumeText(mSoundVolume);

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void setSoundVolumeText(int progress) {
        TextView tv = (TextView) findViewById(R.id.setting_sound_volume_val);
        // For a progress of 80 this shows "80 %", with a space unlike the dialog's "80%".
        tv.setText(Integer.toString(progress) + " %");

    }

    private void showSnoozeDurationDialog() {
        String[] durationItems = getResources().getStringArray(R.array.setting_snooze_duration_items);
        // The preselected row comes from AlarmSettingDb.getSnoozeDurationIndex, and tapping a row
        // commits at once without an OK button.
        new AlertDialog.Builder(this).setSingleChoiceItems(durationItems,
                AlarmSettingDb.getSnoozeDurationIndex(mSnoozeDuration), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Converts the tapped row index back to a duration; setSnoozeDurationText
                        // both stores it in mSnoozeDuration and updates the label.
                        setSnoozeDurationText(AlarmSettingDb.getSnoozeDuration(item));
                        dialog.dismiss();
                    }
                }).show();
    }

    private void setSnoozeDurationText(int duration) {
        String[] durationItems = getResources().getStringArray(R.array.setting_snooze_duration_items);
        // The stored value is replaced here, so every caller of this method also changes what save
        // writes.
        mSnoozeDuration = duration;
        TextView sdTextView = (TextView) findViewById(R.id.setting_snooze_duration_val);
        String minuteUnit = getString(R.string.setting_minute);
        // A duration of 5 shows as "5 " followed by the minute unit string.
        sdTextView.setText(Integer.toString(mSnoozeDuration) + " " + minuteUnit);
    }

    private void showSoundDialog() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.setting_sound));
        // Hides the silent choice and limits the list to alarm sounds.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        // Preselect the current sound, or a valid default one
        Uri ringtoneUri = null;
        // A stored URI is preselected; otherwise RingtoneManager supplies a valid default.
        if (mSound != null) {
            ringtoneUri = Uri.parse(mSound);
        }
        if (ringtoneUri != null) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
        } else {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    RingtoneManager.getValidRingtoneUri(getApplicationContext()));
        }
        // The chosen sound comes back to onActivityResult under RINGTONE_PICKER.
        startActivityForResult(intent, RINGTONE_PICKER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled picker, or any other request code, leaves mSound and the label unchanged.
        if (resultCode == RESULT_OK && requestCode == RINGTONE_PICKER) {

            Uri uri = (Uri) intent
                    .getExtras()
                    .get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            Ringtone rt = RingtoneManager.getRingtone(getApplicationContext(), uri);
            TextView tv = (TextView) findViewById(R.id.setting_sound_val);
            // The label shows the ringtone's title, while the field keeps the URI for the
            // database.
            tv.setText(rt.getTitle(getApplicationContext()));
            // Stored as a string because the database column holds text.
            mSound = uri.toString();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void setSoundText(String uriStr) {
        // A null URI string leaves the sound label as laid out.
        if (uriStr != null) {
            Uri uri = Uri.parse(uriStr);
            if (uri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                // When the stored sound cannot be resolved, the screen cannot be used and the user
                // is sent back through a blocking dialog.
                if (ringtone == null) {
                    noRingtoneFinish();

                } else {
                    TextView tv = (TextView) findViewById(R.id.setting_sound_val);
                    tv.setText(ringtone.getTitle(getApplicationContext()));
                }
            }
        }
    }

    private void noRingtoneFinish() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.toast_no_ringtone));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finishAlarmSetting();
            }
        });
        // Not cancelable, so the only way out is OK, which closes the settings screen.
        builder.setCancelable(false);
        builder.create().show();
    }

    private void finishAlarmSetting() {
        finish();
    }

    private void setToggleButtons(int soundInMannerMode, boolean vibration, boolean snooze) {
        ((ToggleButton) findViewById(R.id.setting_vibration_toggleButton)).setChecked(vibration);
    }
}
