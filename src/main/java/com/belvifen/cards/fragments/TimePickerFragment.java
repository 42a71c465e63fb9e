/*
 * Lets the user pick a reminder time in a TimePickerDialog that opens at the current time and
 * follows the device's 12/24-hour setting. On confirmation it cancels the current reminder through
 * AppPrefs, formats the choice as zero-padded HH:MM, shows it in the host activity's
 * learningReminderChosenTime view, and stores it both under reminderTime in the reprefs
 * preferences and through AppPrefs.setReminderTime.
 */
package com.belvifen.cards.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements
TimePickerDialog.OnTimeSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        AppPrefs.cancelReminder(getActivity());

        // Update UI time.
        TextView tv = (TextView)getActivity().findViewById(R.id.learningReminderChosenTime);

        String selectedHour = String.valueOf(hour);
        String selectedMinutes = String.valueOf(minute);

        // Hour
        if(selectedHour.length() == 1){
            selectedHour = "0" + selectedHour;
        }

        // Minute
        if(selectedMinutes.length() == 1){
            selectedMinutes = "0" + selectedMinutes;
        }

        // Final String
        String reminderTime = selectedHour + ":" + selectedMinutes;

        tv.setText(reminderTime);

        SharedPreferences pref = getActivity()
                .getSharedPreferences("reprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // commit writes synchronously, so the value is stored before AppPrefs.setReminderTime
        // runs.
        edit.putString("reminderTime", reminderTime).commit();

        AppPrefs.setReminderTime(getActivity(), reminderTime);
    }


}
