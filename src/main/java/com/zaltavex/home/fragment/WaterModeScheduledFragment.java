/*
 * Edits the start time, end time and frequency of a scheduled water plan and reports the plan to
 * the host WaterModeActivity. The feeder id and the plan arrive in the argument Bundle built by
 * newInstance, and onCreateView copies the plan's "HH:mm" times into two Calendar fields. Each
 * time picker writes its choice into its Calendar, its label and the plan, then calls the opposite
 * check. That check keeps the end at least a minimum gap after the start, wrapping past midnight,
 * by moving the other time. The frequency sheet writes the frequency and the feeder id into the
 * same plan object.
 */
package com.zaltavex.home.fragment;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zaltavex.home.R;
import com.zaltavex.home.activity.WaterModeActivity;
import com.zaltavex.home.model.WaterPlanningScheduled;
import com.zaltavex.home.util.DateUtil;
import com.zaltavex.home.view.SeekTimeView;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class WaterModeScheduledFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "FELIWAY_HOME";
    /**
     * Only hour and minute matter. The date and the seconds keep their values from when the
     * fragment was created, and both checks pin the day to 1 before comparing. These Calendars are
     * shared by the pickers and the two check methods.
     */
    final Calendar calendarActivation = Calendar.getInstance();
    final Calendar calendarDesactivation = Calendar.getInstance();
    private View activationTimeLayout;
    private View desactivationTimeLayout;
    private TextView activationTimeTextView;
    private TextView desactivationTimeTextView;
    private View frequencyLayout;
    private TextView frequencyTextView;
    private WaterPlanningScheduled waterPlanningScheduled;
    private TimePickerDialog pickerDesactivation;
    private TimePickerDialog pickerActivation;
    private LayoutInflater layoutInflater;
    /**
     * Written to the plan through setCatspad when a frequency is confirmed.
     */
    private int feederId;

    /**
     * The keys "id" and "waterPlanningScheduled" must match the ones read in onCreateView.
     */
    public static WaterModeScheduledFragment newInstance(int feederId, WaterPlanningScheduled waterPlanningScheduled) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", feederId);
        bundle.putParcelable("waterPlanningScheduled", waterPlanningScheduled);
        WaterModeScheduledFragment waterModeScheduledFragment = new WaterModeScheduledFragment();
        waterModeScheduledFragment.setArguments(bundle);

        return waterModeScheduledFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be present, so the fragment has to be created through newInstance;
        // otherwise getArguments() is null and this line throws.
        waterPlanningScheduled = getArguments().getParcelable("waterPlanningScheduled");
        feederId = getArguments().getInt("id");

        View rootView = inflater.inflate(R.layout.fragment_water_mode_scheduled, container, false);
        layoutInflater = inflater;
        activationTimeTextView = rootView.findViewById(R.id.activation_time_text);
        desactivationTimeTextView = rootView.findViewById(R.id.desactivation_time_text);
        frequencyTextView = rootView.findViewById(R.id.frequency_text);

        activationTimeLayout = rootView.findViewById(R.id.activation_time_layout);
        desactivationTimeLayout = rootView.findViewById(R.id.desactivation_time_layout);
        frequencyLayout = rootView.findViewById(R.id.frequency_layout);

        activationTimeLayout.setOnClickListener(this);
        desactivationTimeLayout.setOnClickListener(this);
        frequencyLayout.setOnClickListener(this);

        activationTimeTextView.setText(DateUtil.getLocaleTime(getActivity(), waterPlanningScheduled.getStartTime()));
        desactivationTimeTextView.setText(DateUtil.getLocaleTime(getActivity(), waterPlanningScheduled.getEndTime()));
        // Times must be "HH:mm": "07:30" splits into 7 and 30. A string with no colon, or with
        // non-digits, throws here.
        calendarActivation.set(Calendar.HOUR_OF_DAY, Integer.parseInt(waterPlanningScheduled.getStartTime().split(":")[0]));
        calendarActivation.set(Calendar.MINUTE, Integer.parseInt(waterPlanningScheduled.getStartTime().split(":")[1]));

        calendarDesactivation.set(Calendar.HOUR_OF_DAY, Integer.parseInt(waterPlanningScheduled.getEndTime().split(":")[0]));
        calendarDesactivation.set(Calendar.MINUTE, Integer.parseInt(waterPlanningScheduled.getEndTime().split(":")[1]));

        frequencyTextView.setText(String.valueOf(waterPlanningScheduled.getFrequency()));

        return rootView;
    }

    private void openFrequencyDialog() {

        View view = layoutInflater.inflate(R.layout.sheet_water_frequency, null);

        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext());

        SeekTimeView seekTimeView = view.findViewById(R.id.delay_seekview);
        // The seek view offers values from 10 to 30 and starts at the plan's current frequency.
        seekTimeView.setMinMax(10, 30);
        seekTimeView.setValue(waterPlanningScheduled.getFrequency());
        Button validFrequencyButton = view.findViewById(R.id.ok_button);


        validFrequencyButton.setOnClickListener(v -> {
            // Only the OK button commits a change. Closing the sheet any other way leaves the plan
            // and its label unchanged.
            waterPlanningScheduled.setFrequency(seekTimeView.getValue());
            waterPlanningScheduled.setCatspad(feederId);
            frequencyTextView.setText(String.valueOf(waterPlanningScheduled.getFrequency()));
            bottomSheetDialog.dismiss();
        });
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.show();
    }

    /**
     * The host update after the switch runs as soon as a picker or sheet opens, before the user
     * picks anything. The plan it receives is the same object the dialogs change later.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activation_time_layout:
                int hour = calendarActivation.get(Calendar.HOUR_OF_DAY);
                int minute = calendarActivation.get(Calendar.MINUTE);
                pickerActivation = new TimePickerDialog(getActivity(),
                        (view, hourOfDay, minuteOfHour) -> {
                            // Zero-padded 24-hour text, so 7 and 5 give "07:05". The plan always
                            // stores this form, while the label uses the locale's format.
                            String time = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minuteOfHour);
                            calendarActivation.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendarActivation.set(Calendar.MINUTE, minuteOfHour);
                            activationTimeTextView.setText(DateUtil.getLocaleTime(getActivity(), time));
                            waterPlanningScheduled.setStartTime(time);
                            // A new start can leave too short a window, so the end is pushed later
                            // and the chosen start is kept.
                            checkDesactivationTime();
                        }, hour, minute, DateFormat.is24HourFormat(getActivity()));
                pickerActivation.show();
                break;
            case R.id.desactivation_time_layout:
                int hour2 = calendarDesactivation.get(Calendar.HOUR_OF_DAY);
                int minute2 = calendarDesactivation.get(Calendar.MINUTE);
                pickerDesactivation = new TimePickerDialog(getActivity(),
                        (view, hourOfDay, minuteOfHour) -> {
                            String time = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minuteOfHour) ;
                            calendarDesactivation.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendarDesactivation.set(Calendar.MINUTE, minuteOfHour);
                            desactivationTimeTextView.setText(DateUtil.getLocaleTime(getActivity(), time));
                            waterPlanningScheduled.setEndTime(time);
                            // A new end is checked the other way: the start is pulled earlier if
                            // the window is too short.
                            checkActivationTime();
                        }, hour2, minute2, DateFormat.is24HourFormat(getActivity()));
                pickerDesactivation.show();
                break;
            case R.id.frequency_layout:
                openFrequencyDialog();
                break;
        }
        ((WaterModeActivity)getActivity()).updateWaterSchedule(waterPlanningScheduled);
    }

    /**
     * Pins both Calendars to day 1 so only the time of day counts. An end earlier than the start
     * is read as the next day: start 22:00 and end 02:00 give -20 h, and adding 24 h gives a 4 h
     * window.
     */
    private void checkActivationTime() {
        calendarDesactivation.set(Calendar.DAY_OF_YEAR, 1);
        calendarActivation.set(Calendar.DAY_OF_YEAR, 1);

        long millisActivation = calendarDesactivation.getTimeInMillis() - calendarActivation.getTimeInMillis();
        if (millisActivation < 0) {
            calendarDesactivation.add(Calendar.HOUR_OF_DAY, 24);
            millisActivation = calendarDesactivation.getTimeInMillis() - calendarActivation.getTimeInMillis();
        }
        long minutesActivation = TimeUnit.MILLISECONDS.toMinutes(millisActivation);
        // If the window is shorter than MINIMUM_TIME_IN_MINUTES, the start becomes the end minus
        // MINIMUM_TIME_IN_HOURS, and both the label and the plan take that time.
        if (minutesActivation < WaterPlanningScheduled.MINIMUM_TIME_IN_MINUTES) {
            // Copies the whole end instant, which may be on day 2 after the 24 h shift, before the
            // hours are rolled back.
            calendarActivation.setTime(calendarDesactivation.getTime());
            // Rolled within the day, so the date stays (an end at 03:00 gives a start at 22:00 the
            // same day, not one in the previous year). Only hour and minute are read, and the next
            // check pins the day again.
            calendarActivation.roll(Calendar.HOUR_OF_DAY, -WaterPlanningScheduled.MINIMUM_TIME_IN_HOURS);
            String time = String.format("%02d", calendarActivation.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calendarActivation.get(Calendar.MINUTE));
            activationTimeTextView.setText(DateUtil.getLocaleTime(getActivity(), time));
            waterPlanningScheduled.setStartTime(time);
        }
    }

    /**
     * Runs after the start changes and normalises the window the same way as checkActivationTime,
     * but moves the end instead of the start.
     */
    private void checkDesactivationTime() {
        calendarDesactivation.set(Calendar.DAY_OF_YEAR, 1);
        calendarActivation.set(Calendar.DAY_OF_YEAR, 1);
        long millisDesactivation = calendarDesactivation.getTimeInMillis() - calendarActivation.getTimeInMillis();
        if (millisDesactivation < 0) {
            // Leaves calendarDesactivation on day 2 until the next check pins it back to day 1.
            calendarDesactivation.add(Calendar.HOUR_OF_DAY, 24);
            millisDesactivation = calendarDesactivation.getTimeInMillis() - calendarActivation.getTimeInMillis();
        }
        long minutesDesactivation = TimeUnit.MILLISECONDS.toMinutes(millisDesactivation);
        if (minutesDesactivation < WaterPlanningScheduled.MINIMUM_TIME_IN_MINUTES) {
            calendarDesactivation.setTime(calendarActivation.getTime());
            // Unlike the roll in checkActivationTime, add can carry past midnight into the next
            // day. Only hour and minute are formatted, so the plan gets the wrapped clock time.
            calendarDesactivation.add(Calendar.HOUR_OF_DAY, WaterPlanningScheduled.MINIMUM_TIME_IN_HOURS);
            String time = String.format("%02d", calendarDesactivation.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calendarDesactivation.get(Calendar.MINUTE));
            desactivationTimeTextView.setText(DateUtil.getLocaleTime(getActivity(), time));
            waterPlanningScheduled.setEndTime(time);
        }
    }
}
