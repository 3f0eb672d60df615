/*
 * Shows each planned food distribution as a row with its amount, its time and an optional on/off
 * switch, and edits the caller's FoodPlanningScheduled list in place from that row. Tapping the
 * amount opens a bottom sheet with a seek view, tapping the time opens a time picker, the switch
 * toggles the status, and the delete button removes the entry after confirmation. Each change is
 * written straight into the shared list, then reported to the optional UpdateScheduleListener:
 * onTotalUpdate for a status change, onUpdate for the others. The caller reads the edited list
 * back with getList.
 */
package com.zaltavex.home.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zaltavex.home.R;
import com.zaltavex.home.listener.UpdateScheduleListener;
import com.zaltavex.home.model.FoodPlanningScheduled;
import com.zaltavex.home.util.AlertUtil;
import com.zaltavex.home.util.DateUtil;
import com.zaltavex.home.util.UnitUtil;
import com.zaltavex.home.view.SeekFoodView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Manage the display of the delay list of a food plan
 */

public class FoodModeScheduledListAdapter extends BaseAdapter {

    Activity activity;
    LayoutInflater layoutInflater;

    /**
     * When false the row's switch is hidden with GONE, and the status can then only be read from
     * the text colours.
     */
    private final boolean showSwitch;
    /**
     * Held by reference, not copied, so edits and deletions made here change the caller's list,
     * and getList hands back this same object.
     */
    private final ArrayList<FoodPlanningScheduled> foodPlanningScheduledList;
    /**
     * May be null; each call on it below is guarded by a null check.
     */
    private final UpdateScheduleListener listener;

    // Min and Max food amount
    static final int MIN_DISTRIBUTION = 5;
    static final int MAX_DISTRIBUTION = 15;

    // View
    private TextView timeTextView;
    /**
     * These view fields are overwritten on each getView call, so they point at the widgets of the
     * most recently built row; displayStatus works through them.
     */
    private ImageView weightImageView;
    private TextView weightTextView;
    private TimePickerDialog picker;
    private BottomSheetDialog dialog;

    /**
     * One calendar shared by all rows: the time picker starts from it, and if neither time format
     * parses it keeps the value from the previous parse, or its creation time.
     */
    final Calendar calendar = Calendar.getInstance();

    /**
     * Constructor
     * @param activity
     * @param foodPlanningScheduledList
     * @param listener
     * @param showSwitch
     */
    public FoodModeScheduledListAdapter(Activity activity, ArrayList<FoodPlanningScheduled> foodPlanningScheduledList, UpdateScheduleListener listener, boolean showSwitch) {
        this.activity = activity;
        this.foodPlanningScheduledList = foodPlanningScheduledList;
        this.listener = listener;
        this.showSwitch = showSwitch;
        layoutInflater = (LayoutInflater.from(activity));
    }

    /**
     * Contructor
     * @param activity
     * @param foodPlanningScheduledList
     * @param planningListener UpdateScheduleListener
     */
    public FoodModeScheduledListAdapter(Activity activity, ArrayList<FoodPlanningScheduled> foodPlanningScheduledList, UpdateScheduleListener planningListener)
    {
        // Defaults showSwitch to true.
        this(activity, foodPlanningScheduledList, planningListener,true);
    }

    @Override
    public int getCount() {
        return foodPlanningScheduledList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * A new row is inflated on each call instead of reusing the passed-in view, so the listeners
     * below bind to this row's own widgets and its position.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // View from xml
        view = layoutInflater.inflate(R.layout.item_food_schedule, null);

        // Current object
        final FoodPlanningScheduled scheduledObject = foodPlanningScheduledList.get(position);

        weightTextView = view.findViewById(R.id.weight_text);
        weightImageView = view.findViewById(R.id.weight_image);
        timeTextView = view.findViewById(R.id.time_text);
        final Switch scheduleSwitch = view.findViewById(R.id.active_switch);

        ImageButton deleteButton = view.findViewById(R.id.delete_button);

        // Show Switch
        scheduleSwitch.setVisibility(showSwitch ? View.VISIBLE : View.GONE);

        // Food amount
        weightTextView.setText(UnitUtil.getSmallWeightValueString(activity, scheduledObject.getAmount()) + UnitUtil.getSmallWeightSuffix(activity));

        // Time
        timeTextView.setText(DateUtil.getLocaleTime(activity, scheduledObject.getTime()));

        // Switch
        scheduleSwitch.setChecked(scheduledObject.isStatus());
        // Runs after the view fields above are assigned, so it styles this row.
        displayStatus(scheduledObject.isStatus());

        // Weight dialog listener
        weightImageView.setOnClickListener(view1 -> { openWeightDialog(position); });

        // Weight dialog listener
        weightTextView.setOnClickListener(view12 -> { openWeightDialog(position); });

        // Switch listener
        scheduleSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Writes the status into the list item; notifyDataSetChanged then redraws the visible
            // rows, and each one restyles itself from its stored status in getView.
            foodPlanningScheduledList.get(position).setStatus(isChecked);
            displayStatus(isChecked);
            notifyDataSetChanged();
            // Status changes report onTotalUpdate, while time, amount and delete changes report
            // onUpdate.
            if(listener != null) listener.onTotalUpdate();
        });

        // Time picker dialog listener
        timeTextView.setOnClickListener(view13 -> {

            // Time may be stored with or without seconds
            Date datetime = null;
            // Example: "07:30:00" parses with the first pattern, while "07:30" throws
            // ParseException there and parses with the second. Only hour and minute are read back
            // from the calendar.
            try {
                datetime = new SimpleDateFormat("HH:mm:ss").parse(scheduledObject.getTime());
                calendar.setTimeInMillis(datetime.getTime());
            } catch (ParseException e) {
                try {
                    datetime = new SimpleDateFormat("HH:mm").parse(scheduledObject.getTime());
                    calendar.setTimeInMillis(datetime.getTime());
                } catch (ParseException f) {
                    // If both patterns fail the error is only printed, and the picker opens at
                    // whatever the shared calendar already holds.
                    f.printStackTrace();
                }
            }

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            // Timepicker Dialog
            picker = new TimePickerDialog(activity, (timePicker, hour1, minutes) -> {

                // Zero-pads both parts, e.g. hour1 7 and minutes 5 give "07:05"; times chosen here
                // are stored without seconds.
                String time = String.format("%02d", hour1) + ':' + String.format("%02d", minutes);

                calendar.set(Calendar.HOUR_OF_DAY, hour1);
                calendar.set(Calendar.MINUTE, minutes);

                ((TextView) view13).setText(DateUtil.getLocaleTime(activity, time));

                // Only the tapped TextView is updated in place; a time change does not call
                // notifyDataSetChanged.
                foodPlanningScheduledList.get(position).setTime(time);
                if(listener != null) listener.onUpdate();

            }, hour, minute, android.text.format.DateFormat.is24HourFormat(activity));

            picker.show();

        });

        // Delete button listener
        deleteButton.setOnClickListener(view14 ->
                AlertUtil.showConfirmation(activity, activity.getString(R.string.confirm), (dialogInterface, i) -> {
                    // Removes by the position captured when this row was built, once the user
                    // confirms; the listener hears onUpdate before the rows are redrawn.
                    foodPlanningScheduledList.remove(position);
                    if(listener != null) { listener.onUpdate(); }
                    notifyDataSetChanged();
                }));

        return view;
    }

    /**
     * Display disabled and eneable view on switch cahnge
     * @param status true is enabled
     */
    private void displayStatus(boolean status)
    {
        // A disabled icon no longer opens the weight sheet, while the weight text keeps its click
        // listener and only changes colour.
        weightImageView.setEnabled(status);
        weightTextView.setTextColor(status ?
                activity.getResources().getColor(R.color.text, null) : activity.getResources().getColor(R.color.text_inactive, null));
        timeTextView.setTextColor(status ?
                activity.getResources().getColor(R.color.text, null) : activity.getResources().getColor(R.color.text_inactive, null));
    }

    /**
     * Open the weight dialog
     * @param position position of object in list
     */
    private void openWeightDialog(final int position)
    {
        // Inflate layout sheet.xml in bottom sheet view
        @SuppressLint("InflateParams") View bottomSheet = layoutInflater.inflate(R.layout.sheet_scheduled_food, null);

        // Init bottom sheet
        dialog = new BottomSheetDialog(activity);

        // Init food seekview
        final SeekFoodView seekFoodView = bottomSheet.findViewById(R.id.food_seekview);
        // The seek view is held to MIN_DISTRIBUTION..MAX_DISTRIBUTION, 5 to 15, and starts at the
        // item's current amount.
        seekFoodView.setMinMax(MIN_DISTRIBUTION, MAX_DISTRIBUTION);

        // Default amount label
        seekFoodView.setValue(foodPlanningScheduledList.get(position).getAmount());

        // Ok button listener
        bottomSheet.findViewById(R.id.ok_button).setOnClickListener(view1 -> {

            // Updates the list item and redraws the rows (the view fields hold the last row built),
            // reports onUpdate, then closes the sheet.
            foodPlanningScheduledList.get(position).setAmount(seekFoodView.getValue());
            notifyDataSetChanged();
            if(listener != null) listener.onUpdate();
            dialog.dismiss();
        });

        // Show dialog
        dialog.setContentView(bottomSheet);
        dialog.show();
    }

    /**
     * Return the planning scheduled list
     * @return ArrayList of FoodPlanningScheduled
     */
    public ArrayList<FoodPlanningScheduled> getList(){
        // The same list passed to the constructor, carrying every edit made through the rows.
        return foodPlanningScheduledList;
    }

}
