/*
 * Edits a feeder's food mode together with its scheduled plans and one on-demand plan per tagged
 * cat. onCreate loads the feeder and both plan lists from the local database, shows the tab for
 * the stored mode, then refreshes the scheduled plans from the server. Showing a tab swaps the
 * fragment and sets currentFoodMode, and fragments hand edited lists back through
 * updateFoodScheduleList and updateFoodOnDemandList. The save menu item validates quantities and
 * time collisions, PATCHes the mode, and on success posts both plan lists at once. Each success
 * callback sets its flag and calls end, which finishes the activity only when both flags are true.
 */
package com.zaltavex.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.R;
import com.zaltavex.home.analytics.Screen;
import com.zaltavex.home.db.CatDbHelper;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.db.FoodPlanningOnDemandDbHelper;
import com.zaltavex.home.db.FoodPlanningScheduledDbHelper;
import com.zaltavex.home.fragment.FoodModeContinuouslyFragment;
import com.zaltavex.home.fragment.FoodModeOnDemandFragment;
import com.zaltavex.home.fragment.FoodModeScheduledFragment;
import com.zaltavex.home.listener.OkListener;
import com.zaltavex.home.listener.RequestListener;
import com.zaltavex.home.model.Cat;
import com.zaltavex.home.model.Feeder;
import com.zaltavex.home.model.FoodPlanningOnDemand;
import com.zaltavex.home.model.FoodPlanningScheduled;
import com.zaltavex.home.network.Url;
import com.zaltavex.home.util.AlertUtil;
import com.zaltavex.home.util.HttpRequestUtil;
import com.zaltavex.home.util.StringUtil;
import com.zaltavex.home.util.UnitUtil;
import com.zaltavex.home.view.TabModeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodModeActivity extends FeliwayActivity implements View.OnClickListener {

    /**
     * Package-private, unlike the private key in the filter screen.
     */
    static final String ARG_FEEDER_ID = "ARG_FEEDER_ID";
    private FeederDbHelper feederDbHelper;
    private FoodPlanningScheduledDbHelper foodPlanningScheduledDbHelper;
    private FoodPlanningOnDemandDbHelper foodPlanningOnDemandDbHelper;
    private Feeder feeder;

    private ArrayList<FoodPlanningScheduled> foodScheduleList = new ArrayList<>();
    private ArrayList<FoodPlanningOnDemand> foodOnDemandList = new ArrayList<>();

    /**
     * Set by the two plan POST callbacks, reset at the start of saveFoodModeDetails and read only
     * by end.
     */
    private boolean isSavingOnDemandOk;
    private boolean isSavingPlanningOk;

    private TabModeView tabMode;
    /**
     * Holds a Feeder.FOOD_MODE_* value; every tab display overwrites it, so save sends the tab
     * last shown.
     */
    private int currentFoodMode;
    /**
     * Captured only when save is tapped, so it is still null before then; the callbacks that use
     * it run only after save.
     */
    private MenuItem saveMenuButton;

    public static void startActivity(Context context, int feederId) {
        Intent intent = new Intent(context, FoodModeActivity.class);
        intent.putExtra(ARG_FEEDER_ID, feederId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food_mode);
        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.FEEDER_FOOD_MODE);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        feederDbHelper = new FeederDbHelper();
        foodPlanningScheduledDbHelper = new FoodPlanningScheduledDbHelper();
        foodPlanningOnDemandDbHelper = new FoodPlanningOnDemandDbHelper();
        tabMode = findViewById(R.id.tab_mode);
        // Like the filter screen, the id defaults to 0 and the feeder must exist, since
        // feeder.getId() and getCurrentFoodMode() follow without a null check.
        feeder = feederDbHelper.getFeeder(getIntent().getIntExtra(ARG_FEEDER_ID, 0));

        currentFoodMode = feeder.getCurrentFoodMode();

        foodScheduleList = foodPlanningScheduledDbHelper.getAllFoodPlanningScheduledsForFeeder(feeder.getId());
        ArrayList<Cat> catList = new CatDbHelper().getAllCatsWithTag();
        // Builds one on-demand entry per tagged cat, in the order of the cat list, adding whatever
        // the helper returns.
        foodOnDemandList.clear();
        for (Cat cat : catList) {
            foodOnDemandList.add(foodPlanningOnDemandDbHelper.getFoodPlanningOnDemandForFeederForCat(feeder.getId(), cat.getId()));
        }

        display();
        // Shows cached data first; getData then replaces the scheduled list from the server and
        // redisplays.
        getData();
    }

    private void getData() {
        HttpRequestUtil.getArray(this, Url.FEEDERS_URL + feeder.getId() + "/fp_scheduled/", new RequestListener() {
            @Override
            public void onResponse(String result) {
                if (!result.isEmpty()) {
                    // The server list replaces the local one wholesale: this feeder's rows are
                    // cleared, then each array item is inserted, then the list is read back from
                    // the database.
                    foodPlanningScheduledDbHelper.clearAllFoodPlanningScheduledsForFeeder(feeder.getId());
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        for (int index = 0; index < jsonArray.length(); index++) {
                            JSONObject jsonFood = jsonArray.getJSONObject(index);
                            foodPlanningScheduledDbHelper.createOrUpdateFoodPlanningScheduled(new FoodPlanningScheduled(jsonFood));
                        }

                        foodScheduleList = foodPlanningScheduledDbHelper.getAllFoodPlanningScheduledsForFeeder(feeder.getId());
                        // Redisplaying selects the tab again, which rebuilds the fragment with the
                        // refreshed list.
                        display();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String result, int statusCode) {
            }
        });
    }


    private void display() {
        if (feeder == null) {
            return;
        }

        setTitle(getString(R.string.food_mode));

        // Set again on every display call; each selection replaces the fragment in the container.
        tabMode.setOnSelectListener(position -> {
            switch (position) {
                case TabModeView.MODE_SCHEDULED:
                    displayModeScheduled();
                    break;
                case TabModeView.MODE_ON_DEMAND:
                    displayModeOnDemand();
                    break;
                case TabModeView.MODE_CONTINUOUSLY:
                    displayModeContinuously();
                    break;
            }
        });

        // food mode 0 = on demand, 1 = scheduled, 2 = continuously
        int tab = TabModeView.MODE_SCHEDULED;
        // Maps feeder mode constants onto tab constants; a value matching none of the three keeps
        // the scheduled tab.
        switch (currentFoodMode) {
            case Feeder.FOOD_MODE_ONDEMAND:
                tab = TabModeView.MODE_ON_DEMAND;
                break;
            case Feeder.FOOD_MODE_SCHEDULED:
                tab = TabModeView.MODE_SCHEDULED;
                break;
            case Feeder.FOOD_MODE_CONTINUOUSLY:
                tab = TabModeView.MODE_CONTINUOUSLY;
                break;
        }
        tabMode.select(tab);
    }

    private void displayModeContinuously() {
        currentFoodMode = Feeder.FOOD_MODE_CONTINUOUSLY;

        FoodModeContinuouslyFragment fragment = new FoodModeContinuouslyFragment();
        // commitAllowingStateLoss lets the replace go through even after state has been saved,
        // e.g. when display runs from a network callback.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    private void displayModeScheduled() {
        currentFoodMode = Feeder.FOOD_MODE_SCHEDULED;

        // The fragment gets the current list; its edits come back through updateFoodScheduleList.
        Fragment fragment = FoodModeScheduledFragment.newInstance(feeder.getId(), foodScheduleList);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    private void displayModeOnDemand() {
        currentFoodMode = Feeder.FOOD_MODE_ONDEMAND;

        Fragment fragment = FoodModeOnDemandFragment.newInstance(feeder.getId(), foodOnDemandList);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    /**
     * Save food mode, then foodPlanning if mode is success.
     */
    private void save() {
        try {
            JSONObject data = new JSONObject();
            // Only the mode is sent here; the plan lists follow in saveFoodModeDetails.
            data.put("current_food_mode", currentFoodMode);
            HttpRequestUtil.patch(this, Url.FEEDERS_URL + feeder.getId() + "/", data, new RequestListener() {
                @Override
                public void onResponse(String result) {
                    if (!result.isEmpty()) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            Feeder feeder = new Feeder(jsonObject);
                            feederDbHelper.createOrUpdateFeeder(feeder);
                            // Plans are saved only after the mode PATCH returns a non-empty body
                            // that parses.
                            saveFoodModeDetails();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Re-enables the save item so the user can try again.
                            saveMenuButton.setEnabled(true);
                        }
                    }
                }

                @Override
                public void onError(String result, int statusCode) {
                    AlertUtil.showError(FoodModeActivity.this, StringUtil.getError(FoodModeActivity.this, result), "code" + statusCode + " " + feeder.getId());
                    saveMenuButton.setEnabled(true);
                }
            }, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Save on demand and scheduled feeding
     */
    private void saveFoodModeDetails() {
        // Both flags start false so end waits for the two POSTs of this attempt.
        isSavingOnDemandOk = false;
        isSavingPlanningOk = false;

        try {
            JSONArray jsonArray = new JSONArray();
            for (FoodPlanningOnDemand food : foodOnDemandList) {
                jsonArray.put(food.toJsonObject());
            }

            // The on-demand and scheduled POSTs start back to back without waiting for each other,
            // so either may answer first.
            HttpRequestUtil.postArray(this, Url.FEEDERS_URL + feeder.getId() + "/fp_demand/", jsonArray, new RequestListener() {
                @Override
                public void onResponse(String result) {
                    if (!result.isEmpty()) {
                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            // Local on-demand rows are cleared only after the response parses as
                            // an array, then rebuilt from it.
                            foodPlanningOnDemandDbHelper.clearAllFoodPlanningOnDemandsForFeeder(feeder.getId());
                            for (int index = 0; index < jsonArray.length(); index++) {
                                JSONObject jsonFood = jsonArray.getJSONObject(index);
                                foodPlanningOnDemandDbHelper.createOrUpdateFoodPlanningOnDemand(new FoodPlanningOnDemand(jsonFood));
                            }
                            isSavingOnDemandOk = true;
                            // end finishes the screen only if the scheduled POST has already
                            // succeeded too.
                            end();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            saveMenuButton.setEnabled(true);
                        }

                    }
                }

                @Override
                public void onError(String result, int statusCode) {
                    AlertUtil.showError(FoodModeActivity.this, StringUtil.getError(FoodModeActivity.this, result), "code" + statusCode + " " + feeder.getId() + " " + foodOnDemandList.toString());
                    saveMenuButton.setEnabled(true);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /**
         * Save scheduled feeding
         */
        try {
            JSONArray jsonArray = new JSONArray();
            for (FoodPlanningScheduled food : foodScheduleList) {
                jsonArray.put(food.toJsonObject());
            }

            HttpRequestUtil.postArray(this, Url.FEEDERS_URL + feeder.getId() + "/fp_scheduled/", jsonArray, new RequestListener() {
                @Override
                public void onResponse(String result) {
                    if (!result.isEmpty()) {
                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            foodPlanningScheduledDbHelper.clearAllFoodPlanningScheduledsForFeeder(feeder.getId());
                            for (int index = 0; index < jsonArray.length(); index++) {
                                JSONObject jsonFood = jsonArray.getJSONObject(index);
                                foodPlanningScheduledDbHelper.createOrUpdateFoodPlanningScheduled(new FoodPlanningScheduled(jsonFood));
                            }
                            isSavingPlanningOk = true;
                            end();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onError(String result, int statusCode) {
                    AlertUtil.showError(FoodModeActivity.this, StringUtil.getError(FoodModeActivity.this, result), "code" + statusCode + " " + feeder.getId() + " " + foodScheduleList.toString());
                    saveMenuButton.setEnabled(true);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Called by both success callbacks; whichever succeeds second closes the screen.
     */
    private void end() {
        if (isSavingOnDemandOk && isSavingPlanningOk) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.save:
                // Validation may show an error or a confirmation; the save item is disabled and
                // save runs only when it calls onOk.
                checkFoodPlanningValid(() -> {
                    saveMenuButton = item;
                    saveMenuButton.setEnabled(false);
                    save();
                });
                break;
        }
        // The save case breaks rather than returning, so super also receives the item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs checks in order: the minimum total blocks, a time collision blocks, and low totals for
     * the scheduled or on-demand mode only ask for confirmation; otherwise onOk runs directly.
     */
    private void checkFoodPlanningValid(OkListener listener) {

        List<String> times = new ArrayList<>();
        boolean collision = false;
        int totalQuantity = 0;
        for (FoodPlanningScheduled food : foodScheduleList) {
            // Times are compared after removing every ":00", so "08:30" and "08:30:00" both become
            // "08:30" and count as a collision.
            if (times.contains(food.getTime().replace(":00", ""))) {
                collision = true;
            }
            times.add(food.getTime().replace(":00", ""));

            // Disabled entries still take part in the collision check above but add nothing to the
            // total.
            if (!food.isStatus())
                continue;

            totalQuantity += food.getAmount();
        }

        double minAmount = FoodPlanningScheduled.MINIMUM_DAILY_QUANTITY;
        // Applies whatever the mode, so even on-demand or continuous saves need enough enabled
        // scheduled quantity.
        if (totalQuantity < minAmount) {
            String content = String.format(getString(R.string.minimum_daily_quantity), UnitUtil.getSmallWeightValueString(this, minAmount) + UnitUtil.getSmallWeightSuffix(this));
            AlertUtil.showError(this, content, foodScheduleList.toString());
            return;
        }
        if (collision) {
            AlertUtil.showError(this, getString(R.string.time_collision));
            return;
        }

        // A low total only warns: confirming the dialog calls onOk and the save goes on.
        if (currentFoodMode == Feeder.FOOD_MODE_SCHEDULED && totalQuantity < FoodPlanningScheduled.ALERT_DAILY_QUANTITY) {
            String content = String.format(getString(R.string.low_food_scheduled), UnitUtil.getSmallWeightValueString(this, FoodPlanningScheduled.ALERT_DAILY_QUANTITY) + UnitUtil.getSmallWeightSuffix(this));
            AlertUtil.showConfirmation(this, getString(R.string.low_food_title), content, (dialog, which) -> listener.onOk());
            return;
        }

        // The threshold grows with the number of on-demand plans, e.g. three tagged cats need
        // three times ALERT_DAILY_QUANTITY, compared against the scheduled total.
        if (currentFoodMode == Feeder.FOOD_MODE_ONDEMAND && totalQuantity < FoodPlanningScheduled.ALERT_DAILY_QUANTITY * foodOnDemandList.size()) {
            String content = String.format(getString(R.string.low_food_on_demand), UnitUtil.getSmallWeightValueString(this, FoodPlanningScheduled.ALERT_DAILY_QUANTITY) + UnitUtil.getSmallWeightSuffix(this));
            AlertUtil.showConfirmation(this, getString(R.string.low_food_title), content, (dialog, which) -> listener.onOk());
            return;
        }

        listener.onOk();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_food_mode, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the feeder by id and resets currentFoodMode to the stored mode, so a tab chosen
        // but not saved is lost when the screen resumes; on first start display runs here again
        // after onCreate.
        feeder = feederDbHelper.getFeeder(feeder.getId());
        currentFoodMode = feeder.getCurrentFoodMode();
        display();
    }

    /**
     * Called from the fragment to hand back its list; the field takes that reference, and save and
     * validation use it.
     */
    public void updateFoodScheduleList(ArrayList<FoodPlanningScheduled> foodScheduleList) {
        this.foodScheduleList = foodScheduleList;
    }

    /**
     * Same hand-off for the on-demand list that saveFoodModeDetails posts.
     */
    public void updateFoodOnDemandList(ArrayList<FoodPlanningOnDemand> foodOnDemandList) {
        this.foodOnDemandList = foodOnDemandList;
    }
}
