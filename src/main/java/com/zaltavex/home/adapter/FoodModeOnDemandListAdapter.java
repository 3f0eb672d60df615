package com.zaltavex.home.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zaltavex.home.R;
import com.zaltavex.home.model.Cat;
import com.zaltavex.home.model.FoodPlanningOnDemand;
import com.zaltavex.home.util.DateUtil;
import com.zaltavex.home.util.UnitUtil;
import com.zaltavex.home.view.SeekFoodView;
import com.zaltavex.home.view.SeekTimeView;

import java.util.ArrayList;

/**
 * Manage the display of the on-demand plans of a feeder, one row per tagged cat
 */

public class FoodModeOnDemandListAdapter extends BaseAdapter {

    Activity activity;
    LayoutInflater layoutInflater;

    private final ArrayList<Cat> cats;
    /**
     * Held by reference, not copied: amount, food limit, delay and status edits write straight
     * into the caller's list, and getList returns this same instance.
     */
    private final ArrayList<FoodPlanningOnDemand> foodPlanningOnDemandList;
    private final Runnable listener;

    // Min and Max food amount
    static final int MIN_DISTRIBUTION = 5;
    static final int MAX_DISTRIBUTION = 15;

    // Min and Max food limit; the extra step past the max is unlimited (SeekFoodView.getValue gives 500)
    static final int MIN_FOOD_LIMIT = 15;
    static final int MAX_FOOD_LIMIT = 150;

    private BottomSheetDialog dialog;

    /**
     * Constructor
     * @param activity
     * @param feederId feeder of the plans, for a cat that has no plan yet
     * @param cats tagged cats, one row each
     * @param foodPlanningOnDemandList
     * @param listener called after each change
     */
    public FoodModeOnDemandListAdapter(Activity activity, int feederId, ArrayList<Cat> cats, ArrayList<FoodPlanningOnDemand> foodPlanningOnDemandList, Runnable listener) {
        this.activity = activity;
        this.cats = cats;
        this.foodPlanningOnDemandList = foodPlanningOnDemandList;
        this.listener = listener;
        layoutInflater = (LayoutInflater.from(activity));

        // A cat tagged after the list was built gets the default plan.
        for (Cat cat : cats) {
            if (getPlanForCat(cat) == null) {
                foodPlanningOnDemandList.add(FoodPlanningOnDemand.getDefault(feederId, cat.getId()));
            }
        }
    }

    private FoodPlanningOnDemand getPlanForCat(Cat cat) {
        for (FoodPlanningOnDemand foodPlanningOnDemand : foodPlanningOnDemandList) {
            if (foodPlanningOnDemand.getCat() == cat.getId()) {
                return foodPlanningOnDemand;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return cats.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // View from xml
        view = layoutInflater.inflate(R.layout.item_food_on_demand, null);

        // Current object
        final FoodPlanningOnDemand onDemandObject = getPlanForCat(cats.get(position));

        TextView catNameTextView = view.findViewById(R.id.cat_name_text);
        TextView amountTextView = view.findViewById(R.id.amount_text);
        TextView foodLimitTextView = view.findViewById(R.id.food_limit_text);
        TextView delayTextView = view.findViewById(R.id.delay_text);
        final Switch onDemandSwitch = view.findViewById(R.id.active_switch);

        // Cat
        catNameTextView.setText(cats.get(position).getName());

        // Food amount
        amountTextView.setText(getWeightString(onDemandObject.getAmount()));

        // Food limit
        if (onDemandObject.getFoodLimit() > MAX_FOOD_LIMIT) {
            foodLimitTextView.setText(R.string.unlimited);
        } else {
            foodLimitTextView.setText(getWeightString(onDemandObject.getFoodLimit()));
        }

        // Delay
        delayTextView.setText(DateUtil.minutesToFormat(onDemandObject.getDelay()));

        // Switch, set before its listener so it reports only the user's changes
        onDemandSwitch.setChecked(onDemandObject.isStatus());
        onDemandSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            onDemandObject.setStatus(isChecked);
            if (listener != null) listener.run();
        });

        amountTextView.setOnClickListener(view1 -> openAmountDialog(onDemandObject));
        foodLimitTextView.setOnClickListener(view2 -> openFoodLimitDialog(onDemandObject));
        delayTextView.setOnClickListener(view3 -> openDelayDialog(onDemandObject));

        return view;
    }

    private String getWeightString(int grams) {
        return UnitUtil.getSmallWeightValueString(activity, grams) + UnitUtil.getSmallWeightSuffix(activity);
    }

    /**
     * Open the amount dialog
     * @param onDemandObject plan of the row
     */
    private void openAmountDialog(final FoodPlanningOnDemand onDemandObject) {
        @SuppressLint("InflateParams") View bottomSheet = layoutInflater.inflate(R.layout.sheet_scheduled_food, null);

        dialog = new BottomSheetDialog(activity);

        final SeekFoodView seekFoodView = bottomSheet.findViewById(R.id.food_seekview);
        seekFoodView.setMinMax(MIN_DISTRIBUTION, MAX_DISTRIBUTION);
        seekFoodView.setValue(onDemandObject.getAmount());

        bottomSheet.findViewById(R.id.ok_button).setOnClickListener(view1 -> {
            onDemandObject.setAmount(seekFoodView.getValue());
            if (listener != null) listener.run();
            dialog.dismiss();
        });

        dialog.setContentView(bottomSheet);
        dialog.show();
    }

    /**
     * Open the food limit dialog
     * @param onDemandObject plan of the row
     */
    private void openFoodLimitDialog(final FoodPlanningOnDemand onDemandObject) {
        @SuppressLint("InflateParams") View bottomSheet = layoutInflater.inflate(R.layout.sheet_food_limit, null);

        dialog = new BottomSheetDialog(activity);

        final SeekFoodView seekFoodView = bottomSheet.findViewById(R.id.food_seekview);
        // setMinMax first: the unlimited step depends on the scale it picks.
        seekFoodView.setMinMax(MIN_FOOD_LIMIT, MAX_FOOD_LIMIT);
        seekFoodView.setUnlimitedEnable(true);
        seekFoodView.setValue(onDemandObject.getFoodLimit());

        bottomSheet.findViewById(R.id.ok_button).setOnClickListener(view1 -> {
            onDemandObject.setFoodLimit(seekFoodView.getValue());
            if (listener != null) listener.run();
            dialog.dismiss();
        });

        dialog.setContentView(bottomSheet);
        dialog.show();
    }

    /**
     * Open the delay dialog (minutes)
     * @param onDemandObject plan of the row
     */
    private void openDelayDialog(final FoodPlanningOnDemand onDemandObject) {
        @SuppressLint("InflateParams") View bottomSheet = layoutInflater.inflate(R.layout.sheet_food_delay, null);

        dialog = new BottomSheetDialog(activity);

        final SeekTimeView seekTimeView = bottomSheet.findViewById(R.id.delay_seekview);
        seekTimeView.setValue(onDemandObject.getDelay());

        bottomSheet.findViewById(R.id.ok_button).setOnClickListener(view1 -> {
            onDemandObject.setDelay(seekTimeView.getValue());
            if (listener != null) listener.run();
            dialog.dismiss();
        });

        dialog.setContentView(bottomSheet);
        dialog.show();
    }

    /**
     * Return the on-demand plan list
     * @return ArrayList of FoodPlanningOnDemand
     */
    public ArrayList<FoodPlanningOnDemand> getList() {
        return foodPlanningOnDemandList;
    }

}
