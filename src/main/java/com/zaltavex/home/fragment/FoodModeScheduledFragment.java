/*
 * Edits the timed feeding schedule of one feeder: it shows the entries sorted, lets the user add
 * new ones, and shows the total amount of the enabled entries. The feeder id and list come from
 * the arguments. add() appends an entry and calls display(). display() takes the list back from
 * the current adapter, forwards it to the hosting FoodModeActivity, sorts it and installs a new
 * adapter. One adapter callback redraws everything, and the other refreshes only the total.
 */
package com.zaltavex.home.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zaltavex.home.R;
import com.zaltavex.home.activity.FoodModeActivity;
import com.zaltavex.home.adapter.FoodModeScheduledListAdapter;
import com.zaltavex.home.listener.UpdateScheduleListener;
import com.zaltavex.home.model.FoodPlanningScheduled;
import com.zaltavex.home.util.UnitUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class FoodModeScheduledFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "FELIWAY_HOME";

    /**
     * Amount given to every entry created by the add button.
     */
    private static final int DEFAULT_FOOD_AMOUNT = 10;

    private TextView maxDeliveredTexView;
    private ListView foodScheduleListView;
    private FloatingActionButton addButton;

    private FoodModeScheduledListAdapter foodModeScheduledListAdapter;

    private ArrayList<FoodPlanningScheduled> foodScheduleList;

    private int feederId;

    /**
     * The feeder id and schedule list travel in the arguments and are read back in onCreateView.
     */
    public static FoodModeScheduledFragment newInstance(int id,
                                                        ArrayList<FoodPlanningScheduled> foodScheduleList) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putParcelableArrayList("foodScheduleList", foodScheduleList);
        FoodModeScheduledFragment fragment = new FoodModeScheduledFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.foodScheduleList = getArguments().getParcelableArrayList("foodScheduleList");
        this.feederId = getArguments().getInt("id");

        View view = inflater.inflate(R.layout.fragment_food_mode_scheduled, container, false);

        maxDeliveredTexView = view.findViewById(R.id.max_delivered_text);
        foodScheduleListView = view.findViewById(R.id.food_schedule_list);
        addButton = view.findViewById(R.id.add_fab);
        addButton.setOnClickListener(this);

        display();

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_fab:
                add();
                break;
            default:
                break;
        }
    }

    /**
     * The button is disabled first, so a second tap cannot add another entry before display()
     * shows and re-enables it or hides it at the limit.
     */
    private void add() {
        addButton.setEnabled(false);

        FoodPlanningScheduled foodPlanningScheduled = new FoodPlanningScheduled();
        // Ties the new entry to this fragment's feeder.
        foodPlanningScheduled.setCatspad(feederId);
        foodPlanningScheduled.setAmount(DEFAULT_FOOD_AMOUNT);

        // New entries start at the current time, stored as 24-hour "HH:mm" like the API's times,
        // with DEFAULT_FOOD_AMOUNT and enabled.
        Date date = new Date();
        foodPlanningScheduled.setTime(new SimpleDateFormat("HH:mm").format(date));
        foodPlanningScheduled.setStatus(true);

        // Appended at the end; display() sorts the list and redraws it.
        foodScheduleList.add(foodPlanningScheduled);

        display();
    }

    private void display() {
        // Stops once the fragment is detached, because the adapter needs the activity and the cast
        // below needs a FoodModeActivity host.
        if (getActivity() == null) {
            return;
        }

        // No adapter exists on the first call, so the argument list is used as it is and the
        // activity is not told of it.
        if (foodModeScheduledListAdapter != null) {
            foodScheduleList = foodModeScheduledListAdapter.getList();

            ((FoodModeActivity)getActivity()).updateFoodScheduleList(foodScheduleList);
        }

        // Sorting uses the natural order of FoodPlanningScheduled, so the list shows entries in
        // that order rather than the order they were added.
        Collections.sort(foodScheduleList);

        // onUpdate rebuilds the whole list through display(), while onTotalUpdate only recomputes
        // the total line and leaves the adapter in place.
        foodModeScheduledListAdapter =
                new FoodModeScheduledListAdapter(getActivity(), foodScheduleList,
                        new UpdateScheduleListener() {
                            @Override
                            public void onUpdate() {
                                display();
                            }

                            @Override
                            public void onTotalUpdate() {
                                displayTotal();
                            }
                        });

        foodScheduleListView.setAdapter(foodModeScheduledListAdapter);

        // Limit the number of schedules to 20
        if (foodScheduleList.size() >= 20) {
            addButton.hide();
        } else {
            addButton.show();
            addButton.setEnabled(true);
        }

        // Recomputed after every rebuild, so the total matches the list now being shown.
        displayTotal();
    }

    /**
     * Adds up the amounts of enabled entries only. For example, entries of 10 (on), 15 (off) and
     * 20 (on) give a total of 30, while the count shown is all 3 entries.
     */
    private void displayTotal() {
        int maximumDelivered = 0;

        for(FoodPlanningScheduled foodPlanningScheduled : foodScheduleList) {
            if (foodPlanningScheduled.isStatus()) {
                maximumDelivered += foodPlanningScheduled.getAmount();
            }
        }

        // The format string takes the formatted total with its suffix and then the entry count,
        // and it is parsed as HTML, so the string resource may carry markup.
        maxDeliveredTexView.setText(Html.fromHtml(String.format(
                getString(R.string.maximum_delivered),
                UnitUtil.getSmallWeightValueString(getContext(), maximumDelivered) + UnitUtil.getSmallWeightSuffix(getContext()),
                foodScheduleList.size()), Html.FROM_HTML_MODE_LEGACY));
    }
}
