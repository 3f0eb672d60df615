/*
 * Edits one feeder's water mode and shows its scheduled plan. The feeder and its plan come from
 * the local database. onResume selects the tab that matches the stored mode, and each tab handler
 * swaps the fragment and sets currentWaterMode. The scheduled fragment hands its edited plan back
 * through updateWaterSchedule. Save chains two requests: a PATCH of the mode, then a POST of the
 * plan. The server's replies are written to the database, and the screen finishes only after both
 * requests succeed.
 */
package com.zaltavex.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.R;
import com.zaltavex.home.analytics.Screen;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.db.WaterPlanningScheduledDbHelper;
import com.zaltavex.home.fragment.WaterModeOnDemandFragment;
import com.zaltavex.home.fragment.WaterModeScheduledFragment;
import com.zaltavex.home.listener.RequestListener;
import com.zaltavex.home.model.Feeder;
import com.zaltavex.home.model.WaterPlanningScheduled;
import com.zaltavex.home.network.Url;
import com.zaltavex.home.util.AlertUtil;
import com.zaltavex.home.util.HttpRequestUtil;
import com.zaltavex.home.util.StringUtil;
import com.zaltavex.home.view.TabModeView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits a feeder's water mode and its scheduled water plan. Saving patches the mode first, then
 * posts the plan, and the screen closes once the plan is saved.
 */
public class WaterModeActivity extends FeliwayActivity {

    /**
     * The feeder id passed in the start intent; onCreate reads it with 0 as the default when it is
     * absent.
     */
    static final String ARG_FEEDER_ID = "ARG_FEEDER_ID";
    private FeederDbHelper feederDbHelper;
    private WaterPlanningScheduledDbHelper waterPlanningScheduledDbHelper;
    private Feeder feeder;

    /**
     * The plan that save posts. The scheduled fragment is built from it, and updateWaterSchedule
     * replaces it.
     */
    private WaterPlanningScheduled waterPlanningScheduled;

    private TabModeView tabMode;
    /**
     * The mode that save sends. onResume loads it from the stored feeder, and selecting a tab
     * overwrites it.
     */
    private int currentWaterMode;
    /**
     * The save menu item, captured when it is tapped so that the request callbacks can enable it
     * again.
     */
    private MenuItem saveMenuButton;

    public static void startActivity(Context context, int feederId) {
        Intent intent = new Intent(context, WaterModeActivity.class);
        intent.putExtra(ARG_FEEDER_ID, feederId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_mode);
        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.FEEDER_WATER_MODE);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        feederDbHelper = new FeederDbHelper();
        waterPlanningScheduledDbHelper = new WaterPlanningScheduledDbHelper();
        tabMode = findViewById(R.id.tab_mode);
        feeder = feederDbHelper.getFeeder(getIntent().getIntExtra(ARG_FEEDER_ID, 0));

        // A feeder without a stored plan gets the default plan, which belongs to no feeder yet.
        waterPlanningScheduled = waterPlanningScheduledDbHelper.getWaterPlanningScheduledForFeeder(feeder.getId());
        waterPlanningScheduled.setCatspad(feeder.getId());
    }

    private void display() {
        if (feeder == null) {
            return;
        }

        setTitle(getString(R.string.water_mode_title));

        // Both handlers set currentWaterMode, so the mode sent on save always matches the tab on
        // screen.
        tabMode.setOnSelectListener(position -> {
            switch (position) {
                case TabModeView.MODE_SCHEDULED:
                    displayModeScheduled();
                    break;
                case TabModeView.MODE_ON_DEMAND:
                    displayModeOnDemand();
                    break;
            }
        });

        // Only water mode 2 is scheduled; any other value shows the on-demand tab.
        if (currentWaterMode == Feeder.WATER_MODE_SCHEDULED) {
            tabMode.select(TabModeView.MODE_SCHEDULED);
        } else {
            tabMode.select(TabModeView.MODE_ON_DEMAND);
        }
    }

    private void displayModeScheduled() {
        currentWaterMode = Feeder.WATER_MODE_SCHEDULED;

        // The fragment is built from the activity's current plan. Switching away and back rebuilds
        // it with the last plan passed to updateWaterSchedule.
        Fragment fragment = WaterModeScheduledFragment.newInstance(feeder.getId(), waterPlanningScheduled);
        // commitAllowingStateLoss does not throw if the activity state has already been saved; the
        // transaction may then be dropped on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    private void displayModeOnDemand() {
        currentWaterMode = Feeder.WATER_MODE_ONDEMAND;

        Fragment fragment = WaterModeOnDemandFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    /**
     * Save water mode, then the water plan if mode is success.
     */
    private void save() {
        try {
            JSONObject data = new JSONObject();
            data.put("current_water_mode", currentWaterMode);
            // PATCH sends only the mode. The reply is the updated feeder.
            HttpRequestUtil.patch(this, Url.FEEDERS_URL + feeder.getId() + "/", data, new RequestListener() {
                @Override
                public void onResponse(String result) {
                    // On an empty reply nothing runs: the plan is not posted, the save item stays
                    // disabled and the screen stays open.
                    if (!result.isEmpty()) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // This local variable hides the field, so the field keeps its earlier
                            // value until onResume reloads the feeder.
                            Feeder feeder = new Feeder(jsonObject);
                            feederDbHelper.createOrUpdateFeeder(feeder);
                            // The plan is posted only after the mode has been stored.
                            saveWaterPlanning();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            saveMenuButton.setEnabled(true);
                        }
                    }
                }

                @Override
                public void onError(String result, int statusCode) {
                    // The extra detail carries the HTTP status code and the feeder id.
                    AlertUtil.showError(WaterModeActivity.this, StringUtil.getError(WaterModeActivity.this, result), "code" + statusCode + " " + feeder.getId());
                    saveMenuButton.setEnabled(true);
                }
            }, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Save scheduled water plan
     */
    private void saveWaterPlanning() {
        try {
            // The whole plan is posted to the feeder's wp_scheduled path. toJsonObject can throw,
            // and that is caught below.
            HttpRequestUtil.post(this, Url.FEEDERS_URL + feeder.getId() + "/wp_scheduled/", waterPlanningScheduled.toJsonObject(), new RequestListener() {
                @Override
                public void onResponse(String result) {
                    if (!result.isEmpty()) {
                        try {
                            // The database stores the plan as the server returned it, not the
                            // local object.
                            waterPlanningScheduledDbHelper.createOrUpdateWaterPlanningScheduled(new WaterPlanningScheduled(new JSONObject(result)));
                            // Closing here means both requests succeeded.
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            saveMenuButton.setEnabled(true);
                        }
                    }
                }

                @Override
                public void onError(String result, int statusCode) {
                    AlertUtil.showError(WaterModeActivity.this, StringUtil.getError(WaterModeActivity.this, result), "code" + statusCode + " " + feeder.getId() + " " + waterPlanningScheduled.toString());
                    saveMenuButton.setEnabled(true);
                }
            }, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.save:
                // Disabled while the requests run; the callbacks enable it again on failure.
                saveMenuButton = item;
                saveMenuButton.setEnabled(false);
                save();
                // break rather than return: the result comes from the superclass.
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Same single save item as the food mode screen.
        getMenuInflater().inflate(R.menu.menu_food_mode, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the stored feeder and mode, so a tab chosen but not saved is reset on resume.
        feeder = feederDbHelper.getFeeder(feeder.getId());
        // The stored mode decides the tab: the scheduled value selects scheduled, and every other
        // value selects on-demand.
        currentWaterMode = feeder.getCurrentWaterMode();
        display();
    }

    /**
     * Keeps the plan the scheduled fragment edits; save posts whichever plan was passed last.
     */
    public void updateWaterSchedule(WaterPlanningScheduled waterPlanningScheduled) {
        this.waterPlanningScheduled = waterPlanningScheduled;
    }
}
