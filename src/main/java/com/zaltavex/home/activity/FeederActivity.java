/*
 * Shows one feeder's state: food stock, bowl and water levels, connection status and feeding
 * modes. It also shows a consumption progress bar, a daily, weekly and monthly bar chart, and a
 * report of the last four days of distributions in a bottom sheet. The feeder is read from the
 * local database by the id in the launching intent. onResume re-reads it, listens for the feeders
 * broadcast and asks the server for a fresh copy, which is saved and re-broadcast so display()
 * redraws. Chart, aggregate and distribution data are requested once from onCreate, cached in
 * fields, and drawn when each callback arrives. Drop-food and drop-water actions post to the
 * server; the drop-food path then starts a synchronisation service after a delay.
 */
package com.zaltavex.home.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.github.mikephil.charting.charts.BarChart;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.R;
import com.zaltavex.home.analytics.Click;
import com.zaltavex.home.analytics.Screen;
import com.zaltavex.home.chart.FeederBarChartHelper;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.listener.AggregateListListener;
import com.zaltavex.home.listener.AggregateListener;
import com.zaltavex.home.listener.OkListener;
import com.zaltavex.home.listener.RequestListener;
import com.zaltavex.home.model.Aggregate;
import com.zaltavex.home.model.Feeder;
import com.zaltavex.home.model.FeederTracking;
import com.zaltavex.home.network.Url;
import com.zaltavex.home.service.SynchroService;
import com.zaltavex.home.util.AggregateUtil;
import com.zaltavex.home.util.AlertUtil;
import com.zaltavex.home.util.DateUtil;
import com.zaltavex.home.util.HttpRequestUtil;
import com.zaltavex.home.util.PrefsUtil;
import com.zaltavex.home.util.StringUtil;
import com.zaltavex.home.util.UnitUtil;
import com.zaltavex.home.view.SeekFoodView;
import com.zaltavex.home.view.TabChartView;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for a single feeder. onCreate and onResume load the feeder, display() redraws everything
 * from the current feeder, getData() fills the cached chart and report fields, and the click
 * handlers start drops or open mode screens.
 */
public class FeederActivity extends FeliwayActivity implements View.OnClickListener {

    /**
     * Intent extra key holding the feeder id; 0 is treated as absent and triggers the deep-link
     * lookup in onCreate.
     */
    public final static String ARG_FEEDER_ID = "ARG_FEEDER_ID";
    /**
     * Lower bound of the drop-food slider, in the same unit as the feeder's plate level.
     */
    public static final int MIN_DISTRIBUTION = 5;
    /**
     * Upper bound of the drop-food slider and the bowl capacity used for the bowl percentage and
     * the overflow warning.
     */
    public static final int MAX_DISTRIBUTION = 15;
    /**
     * Number of delayed database re-reads retryGetData makes when the feeder is not yet stored
     * locally.
     */
    static final int TRIES = 5;

    private ProgressBar dryFoodProgress;
    private ProgressBar dryFoodBowlProgress;
    private TextView dryFoodText;
    private TextView dryFoodBowlText;
    private ProgressBar waterProgress;
    private TextView waterText;
    private Button dropFoodButton;
    private Button dropWaterButton;
    private Button foodModeButton;
    private Button waterModeButton;
    private TextView connectedText;
    private ProgressBar foodProgress;
    private TextView valueText;
    private TextView alertText;
    private TextView alertAction;
    private View dailyTitleLayout;
    private View distributionLayout;
    private BarChart barChart;
    private TabChartView tabMode;
    /**
     * Shared by the daily report sheet and the drop-food sheet; each opening replaces the previous
     * instance.
     */
    private BottomSheetDialog dialog;
    /**
     * Kept so that a new successful drop can cancel the pending synchronisation of the previous
     * one.
     */
    private Timer dropFoodTimer;

    /**
     * Set by the 7-day aggregate request; its average food is the maximum of the consumption
     * progress bar.
     */
    private Aggregate aggregate7days;
    /**
     * Set by today's aggregate request; its food sum is the progress value and the text beside the
     * bar.
     */
    private Aggregate aggregateToday;
    private Feeder feeder;
    private FeederDbHelper feederDbHelper;
    private BroadcastReceiver brFeeder;
    private FeederBarChartHelper feederBarChartHelper;
    /**
     * Chart data per tab, null until the matching request answers; getData only requests a tab
     * that is still null.
     */
    private List<Aggregate> feederAggregateListDaily;
    private List<Aggregate> feederAggregateListWeekly;
    private List<Aggregate> feederAggregateListMonthly;
    /**
     * Counts down once per retry run, and also sets the delay, so later retries wait longer.
     */
    private int retriesLeft = TRIES;
    /**
     * False while a drop-water cooldown runs; isDropWaterEnabled also requires the feeder to be
     * online.
     */
    private boolean isDropWaterEnable = true;
    /**
     * All distribution entries parsed from the last response, including those later filtered out
     * of the day lists.
     */
    private List<FeederTracking> feederTrackingList = new ArrayList<>();
    /**
     * Distribution entries bucketed by how many days ago they happened: D0 is today and D3 is
     * three days ago.
     */
    private List<FeederTracking> feederTrackingListD0 = new ArrayList<>();
    private List<FeederTracking> feederTrackingListD1 = new ArrayList<>();
    private List<FeederTracking> feederTrackingListD2 = new ArrayList<>();
    private List<FeederTracking> feederTrackingListD3 = new ArrayList<>();


    /**
     * Launches this screen for a feeder id; onCreate reads the id back through ARG_FEEDER_ID.
     */
    public static void startActivity(Context context, int feederId) {
        Intent i = new Intent(context, FeederActivity.class);
        i.putExtra(ARG_FEEDER_ID, feederId);
        context.startActivity(i);
    }

    /**
     * Binds views and click handlers, resolves the feeder id from the extra or a deep link, draws
     * what the database holds, then starts the network data requests.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feeder);

        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.FEEDER);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        feederDbHelper = new FeederDbHelper();
        feederBarChartHelper = new FeederBarChartHelper(this);

        // Get references on elements

        alertText = findViewById(R.id.alert_text);
        alertAction = findViewById(R.id.alert_action);

        dryFoodProgress = findViewById(R.id.dry_food_progress);
        dryFoodBowlProgress = findViewById(R.id.dry_food_bowl_progress);
        waterProgress = findViewById(R.id.water_progress);
        dryFoodText = findViewById(R.id.dry_food_text);
        dryFoodBowlText = findViewById(R.id.dry_food_bowl_text);
        waterText = findViewById(R.id.water_text);
        connectedText = findViewById(R.id.connected_text);

        dropFoodButton = findViewById(R.id.drop_food_button);
        dropWaterButton = findViewById(R.id.drop_water_button);
        foodModeButton = findViewById(R.id.food_mode_button);
        waterModeButton = findViewById(R.id.water_mode_button);

        valueText = findViewById(R.id.value_text);
        foodProgress = findViewById(R.id.food_progress);
        dailyTitleLayout = findViewById(R.id.daily_title_layout);
        distributionLayout = findViewById(R.id.distribution);

        barChart = findViewById(R.id.bar_chart);
        tabMode = findViewById(R.id.tab_mode);

        //Add listener
        dropFoodButton.setOnClickListener(this);
        dropWaterButton.setOnClickListener(this);
        foodModeButton.setOnClickListener(this);
        waterModeButton.setOnClickListener(this);

        // Get the intent that started this activity
        Uri uri = getIntent().getData();

        // Get feederId
        int feederId = getIntent().getIntExtra(ARG_FEEDER_ID, 0);
        // Only a missing extra falls back to the deep-link query parameter; a non-zero extra wins
        // even when a URI is present.
        if (feederId == 0 && uri != null) {
            // Retrieve id from deep link data
            String param_id = uri.getQueryParameter("id");
            try {
                feederId = Integer.parseInt(param_id);
            } catch (NumberFormatException e) {
                // No usable id: no feeder is found, and onResume closes the screen.
            }
            // Replace id in intent
            getIntent().putExtra(ARG_FEEDER_ID, feederId);
        }

        // May be null when the feeder is not yet in the database; display() then schedules retries
        // instead of drawing.
        feeder = feederDbHelper.getFeeder(feederId);

        barChart.setNoDataText(getString(R.string.no_data_chart));
        barChart.setNoDataTextColor(getResources().getColor(R.color.corail, null));

        // display() runs before getData() so cached database values appear while the network
        // requests are pending.
        display();

        // Get data only at create
        getData();
    }

    /**
     * Redraws every widget from the current feeder and re-binds the sheet, chart-tab and
     * tab-select listeners, so it can run repeatedly from onResume, the broadcast receiver and
     * retries. With no feeder it only schedules a retry.
     */
    private void display() {
        if (feeder == null) {
            // The retry reloads the feeder by the intent id and calls display() again, so this
            // path repeats until the feeder appears or retries run out.
            retryGetData();
            return;
        }

        setTitle(feeder.getName());

        displayAlert();

        // Multiplying before dividing keeps integer precision: food level 37 of max 50 gives 3700
        // / 50 = 74 %, whereas 37 / 50 * 100 would give 0.
        int dryFoodPercentage = feeder.getFoodLevel() * 100 / feeder.getMaxFoodLevel();
        int waterPercentage = feeder.getWaterLevel() * 100 / Feeder.MAX_WATER_LEVEL;

        dryFoodProgress.setProgress(dryFoodPercentage);
        // Bowl fill is measured against MAX_DISTRIBUTION: a plate level of 6 gives 600 / 15 = 40
        // %.
        dryFoodBowlProgress.setProgress(feeder.getFoodPlateLevel() * 100 / MAX_DISTRIBUTION);
        waterProgress.setProgress(waterPercentage);
        dryFoodText.setText(dryFoodPercentage + " %");
        dryFoodBowlText.setText(String.format("%s " + UnitUtil.getSmallWeightSuffix(this), UnitUtil.getSmallWeightValueString(this, feeder.getFoodPlateLevel())));
        waterText.setText(waterPercentage + " %");
        // Default icon; a status outside the four cases keeps this icon and leaves the connection
        // text unchanged.
        int icon = R.drawable.ic_wifi_off;
        // Status: 0 offline, 1 battery, 2 online, 3 updating
        switch (feeder.getStatus()) {
            case Feeder.FEEDER_MODE_OFFLINE:
                connectedText.setText(getString(R.string.offline));
                break;
            case Feeder.FEEDER_MODE_DEGRADED:
                icon = R.drawable.ic_battery;
                connectedText.setText(getString(R.string.battery_mode));
                break;
            case Feeder.FEEDER_MODE_ONLINE:
                icon = R.drawable.ic_wifi_on;
                connectedText.setText(getString(R.string.online));
                break;
            case Feeder.FEEDER_MODE_FLASHING:
                icon = R.drawable.ic_flashing;
                connectedText.setText(getString(R.string.feeder_update));
                break;
        }

        // Food can only be dropped while online; battery, offline and updating states disable the
        // button.
        dropFoodButton.setEnabled(feeder.getStatus() == Feeder.FEEDER_MODE_ONLINE);
        dropWaterButton.setEnabled(isDropWaterEnabled());

        // These views are greyed out in every state except online, so values from a disconnected
        // feeder look inactive.
        findViewById(R.id.dry_food_progress).setEnabled(feeder.getStatus() == Feeder.FEEDER_MODE_ONLINE);
        findViewById(R.id.dry_food_bowl_progress).setEnabled(feeder.getStatus() == Feeder.FEEDER_MODE_ONLINE);
        findViewById(R.id.water_progress).setEnabled(feeder.getStatus() == Feeder.FEEDER_MODE_ONLINE);
        findViewById(R.id.dry_food_title).setEnabled(feeder.getStatus() == Feeder.FEEDER_MODE_ONLINE);
        findViewById(R.id.dry_food_bowl_title).setEnabled(feeder.getStatus() == Feeder.FEEDER_MODE_ONLINE);
        findViewById(R.id.water_title).setEnabled(feeder.getStatus() == Feeder.FEEDER_MODE_ONLINE);
        findViewById(R.id.dry_food_text).setEnabled(feeder.getStatus() == Feeder.FEEDER_MODE_ONLINE);
        findViewById(R.id.dry_food_bowl_text).setEnabled(feeder.getStatus() == Feeder.FEEDER_MODE_ONLINE);
        findViewById(R.id.water_text).setEnabled(feeder.getStatus() == Feeder.FEEDER_MODE_ONLINE);
        findViewById(R.id.stock_line).setEnabled(feeder.getStatus() == Feeder.FEEDER_MODE_ONLINE);
        findViewById(R.id.plate_line).setEnabled(feeder.getStatus() == Feeder.FEEDER_MODE_ONLINE);
        findViewById(R.id.water_line).setEnabled(feeder.getStatus() == Feeder.FEEDER_MODE_ONLINE);

        connectedText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, icon, 0);

        switch (feeder.getCurrentFoodMode()) {
            case Feeder.FOOD_MODE_ONDEMAND:
                foodModeButton.setText(getString(R.string.on_demand));
                break;
            case Feeder.FOOD_MODE_SCHEDULED:
                foodModeButton.setText(getString(R.string.scheduled));
                break;
            case Feeder.FOOD_MODE_CONTINUOUSLY:
                foodModeButton.setText(getString(R.string.continuously));
                break;
        }
        // Any water mode other than scheduled is labelled on demand.
        waterModeButton.setText(feeder.getCurrentWaterMode() == Feeder.WATER_MODE_SCHEDULED ? getString(R.string.scheduled) : getString(R.string.on_demand));
        // Static flags on the chart helper decide, for every feeder screen, whether the daily
        // details and the chart are shown at all.
        distributionLayout.setVisibility(FeederBarChartHelper.showDetails ? View.VISIBLE : View.GONE);
        dailyTitleLayout.setVisibility(FeederBarChartHelper.showDetails ? View.VISIBLE : View.GONE);
        barChart.setVisibility(FeederBarChartHelper.showChart ? View.VISIBLE : View.GONE);
        tabMode.setVisibility(FeederBarChartHelper.showChart ? View.VISIBLE : View.GONE);
        findViewById(R.id.indicative_data_text).setVisibility(FeederBarChartHelper.showChart ? View.VISIBLE : View.GONE);

        // Both the distribution block and the daily title open the same report sheet.
        distributionLayout.setOnClickListener((View v) -> displayDaily());

        dailyTitleLayout.setOnClickListener((v -> displayDaily()));

        tabMode.setOnSelectListener(tab -> displayChart(tab));

        // Each redraw selects the weekly tab again, so a broadcast or resume returns the chart to
        // the weekly view.
        tabMode.select(TabChartView.WEEKLY);
    }

    /**
     * Combines the local cooldown flag with the online check; both drop-water timers use it when
     * re-enabling the button.
     */
    private boolean isDropWaterEnabled() {
        return isDropWaterEnable && feeder.getStatus() == Feeder.FEEDER_MODE_ONLINE;
    }

    /**
     * Builds and shows the daily report sheet from the cached aggregates and day lists. Values
     * that have not arrived yet are shown as 0 in the current units.
     */
    private void displayDaily() {
        View sheet = getLayoutInflater().inflate(R.layout.sheet_daily_feeder, null);

        dialog = new BottomSheetDialog(this);

        TextView name = sheet.findViewById(R.id.daily_name);
        TextView foodDay = sheet.findViewById(R.id.daily_food_day);
        TextView waterDay = sheet.findViewById(R.id.daily_water_day);
        TextView foodAverage = sheet.findViewById(R.id.daily_food_average);
        TextView waterAverage = sheet.findViewById(R.id.daily_water_average);

        // Averages come from the 7-day aggregate; without it the sheet shows a literal 0 with the
        // unit and per-day suffix.
        if (aggregate7days != null) {
            foodAverage.setText(UnitUtil.getSmallWeightValueString(this, aggregate7days.getAverageFood()) + UnitUtil.getSmallWeightSuffix(this) + getString(R.string.per_day));
            waterAverage.setText(UnitUtil.getWaterString(this, aggregate7days.getAverageWater()) + UnitUtil.getWaterSuffix(this) + getString(R.string.per_day));
        } else {
            foodAverage.setText("0" + UnitUtil.getSmallWeightSuffix(this) + getString(R.string.per_day));
            waterAverage.setText("0" + UnitUtil.getWaterSuffix(this) + getString(R.string.per_day));
        }

        if (aggregateToday != null) {
            foodDay.setText(UnitUtil.getSmallWeightValueString(this, aggregateToday.getSumFood()) + UnitUtil.getSmallWeightSuffix(this));
            waterDay.setText(UnitUtil.getWaterString(this, aggregateToday.getSumWater()) + UnitUtil.getWaterSuffix(this));
        } else {
            foodDay.setText("0" + UnitUtil.getSmallWeightSuffix(this));
            waterDay.setText("0" + UnitUtil.getWaterSuffix(this));
        }

        LinearLayout reportLayout = sheet.findViewById(R.id.report_layout);

        // The per-day report is only built when the last distribution response produced at least
        // one entry.
        if (feederTrackingList.size() > 0) {
            fillReport(reportLayout);
        }

        name.setText(feeder.getName());

        dialog.setContentView(sheet);

        dialog.show();
    }

    /**
     * Lays out the report from the most recent day to the oldest: for each of D0 to D3 that has
     * entries, a day header with its total, then one row per distribution.
     */
    private void fillReport(LinearLayout reportLayout) {
        // Clears earlier rows so reopening the sheet does not duplicate the report.
        reportLayout.removeAllViews();
        if (feederTrackingListD0.size() > 0) {
            reportLayout.addView(getDailyDayView(feederTrackingListD0));
        }

        for (FeederTracking feederTracking : feederTrackingListD0) {
            reportLayout.addView(getDailyHourView(feederTracking));
        }

        if (feederTrackingListD1.size() > 0) {
            reportLayout.addView(getDailyDayView(feederTrackingListD1));
        }

        for (FeederTracking feederTracking : feederTrackingListD1) {
            reportLayout.addView(getDailyHourView(feederTracking));
        }

        if (feederTrackingListD2.size() > 0) {
            reportLayout.addView(getDailyDayView(feederTrackingListD2));
        }

        for (FeederTracking feederTracking : feederTrackingListD2) {
            reportLayout.addView(getDailyHourView(feederTracking));
        }

        if (feederTrackingListD3.size() > 0) {
            reportLayout.addView(getDailyDayView(feederTrackingListD3));
        }

        for (FeederTracking feederTracking : feederTrackingListD3) {
            reportLayout.addView(getDailyHourView(feederTracking));
        }
    }

    /**
     * Builds a day header from a non-empty list; callers only pass lists whose size is above zero,
     * since the first entry supplies the day name.
     */
    private View getDailyDayView(List<FeederTracking> list) {
        View view = getLayoutInflater().inflate(R.layout.item_daily_day, null);
        int total = 0;
        // The day name is derived from the first entry's time; every entry in a list belongs to
        // the same days-ago bucket.
        String day = DateUtil.getDay(list.get(0).getTime(), false);
        // Capitalises only the first character, for example a day name of "monday" becomes
        // "Monday".
        day = day.substring(0, 1).toUpperCase() + day.substring(1);
        ((TextView) view.findViewById(R.id.daily_day_title)).setText(day);
        ((TextView) view.findViewById(R.id.daily_day_subtitle)).setText(((TextView) view.findViewById(R.id.daily_day_subtitle)).getText().toString().toLowerCase());
        // Sums the food of every entry in the day, including error entries; for entries of 5, 10
        // and 7 the header shows 22 in the small weight unit.
        for (FeederTracking ft : list) {
            total += ft.getFood();
        }
        ((TextView) view.findViewById(R.id.daily_food_total_text)).setText(UnitUtil.getSmallWeightValueString(this, total) + UnitUtil.getSmallWeightSuffix(this));
        return view;
    }

    /**
     * Builds one report row: time, mode and amount for a successful distribution, or an error
     * label with a warning icon and a tap-to-explain tooltip for a failed one.
     */
    private View getDailyHourView(FeederTracking feederTracking) {
        View view = getLayoutInflater().inflate(R.layout.item_daily_hour_feeder, null);

        ((TextView) view.findViewById(R.id.daily_hour_text)).setText(DateUtil.getLocaleTime(this, feederTracking.getTime()));
        TextView food = view.findViewById(R.id.daily_food_text);
        // Any status other than STATUS_OK is rendered as an error row.
        if (feederTracking.getStatus() == FeederTracking.STATUS_OK) {
            ((TextView) view.findViewById(R.id.daily_mode_text)).setText(getString(feederTracking.getFoodMode() == 1 ? R.string.auto : R.string.manual));
            // A food mode of 1 is labelled auto and any other value manual; the amount is
            // formatted with the user's small weight unit.
            food.setText(UnitUtil.getSmallWeightValueString(this, feederTracking.getFood()) + UnitUtil.getSmallWeightSuffix(this));
            food.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            ((TextView) view.findViewById(R.id.daily_mode_text)).setTextColor(getResources().getColor(R.color.text_inactive, null));
            // Successful rows carry no click action, and only error rows get the tooltip listener.
            view.setOnClickListener(null);
        } else {
            ((TextView) view.findViewById(R.id.daily_mode_text)).setText(getString(R.string.error));
            food.setText("");
            food.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_warning, 0);
            ((TextView) view.findViewById(R.id.daily_mode_text)).setTextColor(getResources().getColor(R.color.red, null));
            // Tapping an error row shows a tooltip above it with the text for that entry's drop
            // status.
            view.setOnClickListener((v) -> {
                new SimpleTooltip.Builder(this)
                    .anchorView(view)
                    .text(StringUtil.getStringWithDropStatus(this, feederTracking.getStatus()))
                    .gravity(Gravity.TOP)
                    .transparentOverlay(false)
                    .build().show();
            });
        }

        return view;
    }

    /**
     * Called from both aggregate callbacks; it does nothing until both have arrived, so the bar is
     * drawn once regardless of which response comes first.
     */
    private void displayProgress() {
        if (aggregate7days != null && aggregateToday != null) {
            valueText.setText(UnitUtil.getSmallWeightValueString(this, aggregateToday.getSumFood()) + UnitUtil.getSmallWeightSuffix(this));
            // The 7-day average is the bar's maximum: average 40 and today 30 fills it to 75 %,
            // and a day above the average fills it completely.
            foodProgress.setMax(aggregate7days.getAverageFood());
            foodProgress.setProgress(aggregateToday.getSumFood());
        }
    }

    /**
     * Shows the filter-maintenance alert and its action when the filter has expired, and hides
     * both otherwise.
     */
    private void displayAlert() {
        String message = "";
        String action = "";
        Runnable clickAction = null;

        // Expiration is in epoch seconds, and 0 means no expiration is set: with an expiration of
        // 100 s and a current time of 200 s the alert shows.
        if (feeder.getFilterExpiration() != 0 && feeder.getFilterExpiration() <= System.currentTimeMillis() / 1000) {
            message = getString(R.string.filter_alert);
            action = getString(R.string.details);
            clickAction = () -> FilterMaintenanceActivity.startActivity(this, feeder.getId());
        }

        alertText.setText(message);
        alertText.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        alertAction.setText(action);
        alertAction.setVisibility(action.isEmpty() ? View.GONE : View.VISIBLE);
        // Copied into a final local so the lambda can capture it; the click listener is always set
        // and does nothing when no alert is active.
        Runnable finalClickAction = clickAction;
        alertAction.setOnClickListener((v) -> {
            if (finalClickAction != null) {
                finalClickAction.run();
            }
        });
    }

    /**
     * Draws the cached list for the chosen tab; an unknown mode or a list that has not arrived
     * leaves the chart as it is.
     */
    private void displayChart(int mode) {
        // Mode: 0 daily, 1 weekly, 2 monthly
        switch (mode) {
            case TabChartView.DAILY:
                // When the data is still null, the matching request callback draws it later if
                // this tab is still selected.
                if (feederAggregateListDaily != null) {
                    feederBarChartHelper.displayChart(barChart, mode, feederAggregateListDaily);
                }
                break;
            case TabChartView.WEEKLY:
                if (feederAggregateListWeekly != null) {
                    feederBarChartHelper.displayChart(barChart, mode, feederAggregateListWeekly);
                }
                break;
            case TabChartView.MONTHLY:
                if (feederAggregateListMonthly != null) {
                    feederBarChartHelper.displayChart(barChart, mode, feederAggregateListMonthly);
                }
                break;
        }
    }

    /**
     * Starts every network request for the screen: three chart series, the 7-day and today
     * aggregates, and the last days of distributions. Each callback fills its field and redraws
     * only its part. It is called only from onCreate and returns at once when no feeder is loaded.
     */
    private void getData() {
        if (feeder == null) {
            return;
        }

        // Date bounds are strings in the util's big format; the distribution request converts its
        // bounds to UTC before building the URL.
        String now = DateUtil.getTodayBigFormat();
        String todayBegin = DateUtil.getTodayBeginBigFormat();
        String sevenDaysAgoBegin = DateUtil.getDaysAgoBeginBigFormat(7);
        String threeDaysAgoBegin = DateUtil.getDaysAgoBeginBigFormat(3);

        // Chart series already fetched are not requested again; chart errors are ignored and the
        // chart keeps its no-data text.
        if (feederAggregateListDaily == null) {
            // Request average data for daily
            feederBarChartHelper.getFeederData(feeder.getId(), TabChartView.DAILY, new AggregateListListener() {
                @Override
                public void onGetList(List<Aggregate> aggregates) {
                    feederAggregateListDaily = aggregates;
                    if (tabMode.getSelectedTab() == TabChartView.DAILY) {
                        displayChart(TabChartView.DAILY);
                    }
                }

                @Override
                public void onError(String error) {

                }
            });
        }

        // Request 7 days data
        AggregateUtil.getAggregate7(this, feeder.getId(), sevenDaysAgoBegin, todayBegin, new AggregateListener() {
            @Override
            public void onGet(Aggregate aggregate) {
                // Stored before displayProgress, which needs both aggregates and checks for the
                // other one.
                aggregate7days = aggregate;
                displayProgress();
            }

            @Override
            public void onError(String error) {
                AlertUtil.showError(FeederActivity.this, StringUtil.getError(FeederActivity.this, error), String.valueOf(feeder.getId()));
            }
        });

        // Request today data
        AggregateUtil.getAggregateToday(this, feeder.getId(), todayBegin, now, new AggregateListener() {
            @Override
            public void onGet(Aggregate aggregate) {
                // Mirrors the 7-day callback; whichever of the two arrives second draws the
                // progress bar.
                aggregateToday = aggregate;
                displayProgress();
            }

            @Override
            public void onError(String error) {
                AlertUtil.showError(FeederActivity.this, StringUtil.getError(FeederActivity.this, error), String.valueOf(feeder.getId()));
            }
        });

        // Recuperate distribution
        HttpRequestUtil.getArray(this, Url.FEEDERS_URL + feeder.getId() + "/distribution?from=" + DateUtil.localToUTC(threeDaysAgoBegin) + "&to=" + DateUtil.localToUTC(now), new RequestListener() {
            @Override
            public void onResponse(String response) {
                // Rebuilds the full list and the four day buckets from the response; the report
                // sheet reads them the next time it is opened.
                try {
                    JSONArray array = new JSONArray(response);
                    JSONObject object;
                    // Cleared before parsing, so on a JSON error the list holds only the entries
                    // parsed before the failure, while the day lists keep their previous content.
                    feederTrackingList.clear();
                    for (int i = 0; i < array.length(); i++) {
                        object = array.getJSONObject(i);
                        FeederTracking feederTracking = new FeederTracking(object);
                        feederTrackingList.add(feederTracking);
                    }
                    // Day lists are rebuilt from scratch so a repeated response does not duplicate
                    // entries.
                    feederTrackingListD0.clear();
                    feederTrackingListD1.clear();
                    feederTrackingListD2.clear();
                    feederTrackingListD3.clear();
                    for (FeederTracking track : feederTrackingList) {
                        // Entries with a negative food amount are left out of the report.
                        if (track.getFood() >= 0) {
                            // Only 0 to 3 days ago have a bucket; entries further back are
                            // dropped. The request starts at the beginning of the day three days
                            // ago, so four buckets cover its range.
                            int ago = DateUtil.getDaysAgo(track.getTime());
                            switch (ago) {
                                case 0:
                                    feederTrackingListD0.add(track);
                                    break;
                                case 1:
                                    feederTrackingListD1.add(track);
                                    break;
                                case 2:
                                    feederTrackingListD2.add(track);
                                    break;
                                case 3:
                                    feederTrackingListD3.add(track);
                                    break;
                            }
                        }
                    }
                    // Each day list is sorted by FeederTracking's natural ordering and then
                    // reversed, so rows appear in the opposite of that order.
                    Collections.sort(feederTrackingListD0);
                    Collections.reverse(feederTrackingListD0);
                    Collections.sort(feederTrackingListD1);
                    Collections.reverse(feederTrackingListD1);
                    Collections.sort(feederTrackingListD2);
                    Collections.reverse(feederTrackingListD2);
                    Collections.sort(feederTrackingListD3);
                    Collections.reverse(feederTrackingListD3);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error, int statusCode) {
                // Error detail combines the HTTP status code with the feeder id.
                AlertUtil.showError(FeederActivity.this, StringUtil.getError(FeederActivity.this, error), "code" + statusCode + " " + String.valueOf(feeder.getId()));
            }
        });


        // Same caching as the daily series: fetched once, and drawn immediately only if the weekly
        // tab is selected when it arrives.
        if (feederAggregateListWeekly == null) {
            feederBarChartHelper.getFeederData(feeder.getId(), TabChartView.WEEKLY, new AggregateListListener() {
                @Override
                public void onGetList(List<Aggregate> aggregates) {
                    feederAggregateListWeekly = aggregates;
                    if (tabMode.getSelectedTab() == TabChartView.WEEKLY) {
                        displayChart(TabChartView.WEEKLY);
                    }
                }

                @Override
                public void onError(String string) {

                }
            });
        }


        // Monthly series follows the same pattern as the daily and weekly ones.
        if (feederAggregateListMonthly == null) {
            feederBarChartHelper.getFeederData(feeder.getId(), TabChartView.MONTHLY, new AggregateListListener() {
                @Override
                public void onGetList(List<Aggregate> aggregates) {
                    feederAggregateListMonthly = aggregates;
                    if (tabMode.getSelectedTab() == TabChartView.MONTHLY) {
                        displayChart(TabChartView.MONTHLY);
                    }
                }

                @Override
                public void onError(String string) {

                }
            });
        }

    }

    /**
     * Retries loading the feeder from the database with a growing delay of 5000 / retriesLeft ms:
     * 1000, 1250, 1666, 2500 and 5000 ms for the five tries. The guard stops it at zero, which
     * also avoids dividing by zero.
     */
    private void retryGetData() {
        if (retriesLeft > 0) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Decremented before display() so a retry scheduled from that display call
                    // uses the next, longer delay.
                    retriesLeft--;
                    // Reads the id from the intent, which onCreate updated with any deep-link id.
                    feeder = feederDbHelper.getFeeder(getIntent().getIntExtra(ARG_FEEDER_ID, 0));
                    display();
                }
            }, 5000/retriesLeft);
        }
    }

    /**
     * Opens the drop-amount sheet with a slider preset from the last used amount and the free room
     * in the bowl. OK saves the amount and sends the drop request.
     */
    private void openDropFoodDialog() {
        // Inflate Modal view
        View view = getLayoutInflater().inflate(R.layout.sheet_drop_food, null);

        dialog = new BottomSheetDialog(this);

        SeekFoodView seekFoodView = view.findViewById(R.id.food_seekview);

        TextView overflowText = view.findViewById(R.id.overflow_text);

        // Warns when the chosen amount exceeds the room left in the bowl: with a plate level of 6
        // there are 9 units of room, so 10 shows the warning.
        seekFoodView.setProgressListener(progress -> {
            overflowText.setVisibility(progress > (MAX_DISTRIBUTION - feeder.getFoodPlateLevel()) ? View.VISIBLE : View.GONE);
        });

        // Starts at the smaller of the free room and the last saved amount: plate level 6 and a
        // saved amount of 12 give min(9, 12) = 9.
        seekFoodView.setValue(Math.min(MAX_DISTRIBUTION - feeder.getFoodPlateLevel(), PrefsUtil.getLastDropFood(FeederActivity.this)));
        // The slider range is fixed at MIN_DISTRIBUTION to MAX_DISTRIBUTION whatever the bowl
        // level.
        seekFoodView.setMinMax(MIN_DISTRIBUTION, MAX_DISTRIBUTION);

        Button OkButton = view.findViewById(R.id.ok_button);

        // The chosen value is saved before the drop so the next dialog starts from it, even if the
        // request later fails.
        OkButton.setOnClickListener((View v) -> {
            // Save default value in pref
            PrefsUtil.saveLastDropFood(FeederActivity.this, seekFoodView.getValue());
            dialog.dismiss();
            // Drop the food
            dropFood(seekFoodView.getValue());
        });

        dialog.setContentView(view);

        dialog.show();
    }

    /**
     * Logs the drop-food click, posts the amount to the feeder's drop endpoint, and on success
     * schedules a feeders synchronisation 20 seconds later so the bowl level is refreshed.
     */
    private void dropFood(int value) {
        ((FeliwayHome) getApplication()).getAnalyticsHelper().logClick(Click.FEEDER_DROP_FOOD);
        // The body is a JSON object with a single amount field.
        JSONObject params = new JSONObject();
        try {
            params.put("amount", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequestUtil.post(this, Url.FEEDERS_URL + feeder.getId() + "/drop/", params, new RequestListener() {
            @Override
            public void onResponse(String response) {
                // After dispense: run a synchro after 20 seconds to update the plate. The previous
                // drop's timer is cancelled, so its thread ends and this synchro covers both drops.
                if (dropFoodTimer != null) dropFoodTimer.cancel();
                // A new Timer each time, because a cancelled Timer cannot schedule further tasks.
                dropFoodTimer = new Timer();
                dropFoodTimer.schedule(new TimerTask() {
                    @Override public void run() {
                        Intent intent = new Intent(FeederActivity.this, SynchroService.class);
                        intent.putExtra(SynchroService.WHAT, SynchroService.FEEDERS);
                        // From Android O the service must be started as a foreground service to be
                        // allowed to run from this background timer thread.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(intent);
                        } else {
                            startService(intent);
                        }
                    }
                }, 20000);
            }

            @Override
            public void onError(String error, int statusCode) {
                AlertUtil.showError(FeederActivity.this, StringUtil.getError(FeederActivity.this, error), String.valueOf(statusCode));
            }
        }, true);
    }

    /**
     * Posts an empty request to the drop-water endpoint, then locks the button for a cooldown. On
     * success the lock lasts 60 seconds; on an error carrying time_remaining it lasts for that
     * time.
     */
    private void dropWater() {
        // Disabled before the request so repeated taps cannot send several requests while it is in
        // flight.
        dropWaterButton.setEnabled(false);
        ((FeliwayHome) getApplication()).getAnalyticsHelper().logClick(Click.FEEDER_DROP_WATER);
        HashMap<String, String> params = new HashMap<>();
        HttpRequestUtil.post(this, Url.FEEDERS_URL + feeder.getId() + "/drop_water/", params, new RequestListener() {
            @Override
            public void onResponse(String response) {
                // The flag keeps the button disabled if display() runs during the cooldown,
                // because display() uses isDropWaterEnabled.
                isDropWaterEnable = false;
                // Counts down 60 seconds in 1-second ticks, showing the remaining whole seconds as
                // the button text.
                new CountDownTimer(60000, 1000){

                    @Override
                    public void onTick(long millisUntilFinished) {
                        dropWaterButton.setText(String.valueOf(millisUntilFinished / 1000));
                    }

                    @Override
                    public void onFinish() {
                        // Clears the lock and restores the label; the button is re-enabled only if
                        // the feeder is still online.
                        isDropWaterEnable = true;
                        dropWaterButton.setText(getString(R.string.drop_water));
                        dropWaterButton.setEnabled(isDropWaterEnabled());
                    }
                }.start();
            }

            @Override
            public void onError(String error, int statusCode) {
                AlertUtil.showError(FeederActivity.this, StringUtil.getError(FeederActivity.this, error), "");
                // An error body containing time_remaining is parsed as JSON to run the server's
                // remaining cooldown locally.
                if (error.contains("time_remaining")) {
                    try {
                        // The double is cast to int before adding 1, so 12.4 becomes 12 + 1 = 13
                        // seconds and the countdown never ends before the server's cooldown.
                        int time = (int) (new JSONObject(error)).getDouble("time_remaining") + 1;
                        dropWaterButton.setEnabled(false);
                        isDropWaterEnable = false;
                        // Any failure while parsing the body is caught, which leaves the button
                        // disabled with its cooldown flag unchanged.
                        new CountDownTimer(time * 1000, 1000){

                            @Override
                            public void onTick(long millisUntilFinished) {
                                dropWaterButton.setText(String.valueOf(millisUntilFinished / 1000));
                            }

                            @Override
                            public void onFinish() {
                                isDropWaterEnable = true;
                                dropWaterButton.setText(getString(R.string.drop_water));
                                dropWaterButton.setEnabled(isDropWaterEnabled());
                            }
                        }.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Other errors release the lock at once, and the button comes back only if the
                    // feeder is online.
                    isDropWaterEnable = true;
                    dropWaterButton.setEnabled(isDropWaterEnabled());
                }
            }
        }, true);
    }

    /**
     * Routes the four button clicks; both drop paths use the feeder field directly, whereas the
     * mode buttons reload it first.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.drop_food_button:
                openDropFoodDialog();
                break;
            case R.id.drop_water_button:
                dropWater();
                break;
            // The mode screens reload the feeder from the database when none is loaded and do
            // nothing if it is still missing.
            case R.id.food_mode_button:
                if (feeder == null) {
                    feeder = feederDbHelper.getFeeder(getIntent().getIntExtra(ARG_FEEDER_ID, 0));
                }
                if (feeder != null) {
                    FoodModeActivity.startActivity(this, feeder.getId());
                }
                break;
            case R.id.water_mode_button:
                if (feeder == null) {
                    feeder = feederDbHelper.getFeeder(getIntent().getIntExtra(ARG_FEEDER_ID, 0));
                }
                if (feeder != null) {
                    WaterModeActivity.startActivity(this, feeder.getId());
                }
                break;
        }
    }

    /**
     * Runs the action at once when the bowl level is within MAX_DISTRIBUTION. Otherwise it asks
     * the user to drop anyway, calibrate the plate, or cancel.
     */
    private void checkPlate(OkListener okListener) {
        if (feeder.getFoodPlateLevel() <= MAX_DISTRIBUTION) {
            okListener.onOk();
        } else {
            // The first callback runs the action despite the full bowl, the second opens plate
            // calibration, and cancel does nothing.
            AlertUtil.showChoice(this,
                    getString(R.string.food_bowl_full_title),
                    getString(R.string.food_bowl_full_description),
                    getString(R.string.drop_food), getString(R.string.calibrate_plate), getString(R.string.cancel),
                    (dialogInterface, i) -> okListener.onOk(),
                    (dialogInterface, i) -> CalibrationPlateActivity.startActivity(this, feeder.getId())
            );
        }
    }

    /**
     * Home finishes the screen; settings opens the feeder settings only when a feeder is loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.settings:
                if (feeder != null) {
                    FeederSettingsActivity.startActivity(this, feeder.getId());
                }
                break;
        }
        // Settings falls through to the superclass after starting the settings screen.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_feeder, menu);
        return true;
    }

    /**
     * Reloads the feeder from the database and closes the screen if it is missing. It then
     * redraws, registers the feeders broadcast receiver, and requests a fresh copy from the
     * server.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Get updated feeder
        feeder = feederDbHelper.getFeeder(getIntent().getIntExtra(ARG_FEEDER_ID, 0));
        // Finishing here also skips the receiver registration, which onPause relies on by checking
        // the same null condition.
        if (feeder == null) {
            finish();
            return;
        }

        // Display it
        display();

        // Every feeders broadcast, including the one sent below after the server response,
        // re-reads the database and redraws.
        brFeeder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Get updated feeder
                feeder = feederDbHelper.getFeeder(getIntent().getIntExtra(ARG_FEEDER_ID, 0));
                // Display it
                display();
            }
        };
        // Registered on each resume and unregistered in onPause, so a receiver is only active
        // while the screen is in the foreground.
        registerReceiver(brFeeder, new IntentFilter("com.feliway.home.feeders"));

        // Get updated feeder
        HttpRequestUtil.get(this, Url.FEEDERS_URL + feeder.getId() + "/", new RequestListener() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // Get the feeder model
                    feeder = new Feeder(object);
                    // Saved to the database before broadcasting, so the receiver's database read
                    // sees the new values; errors are ignored and the cached feeder stays on
                    // screen.
                    feederDbHelper.createOrUpdateFeeder(feeder);
                    // notify display update
                    Intent intent = new Intent("com.feliway.home.feeders");
                    // Redraw happens through the broadcast, which also updates any other
                    // registered listener of the same action.
                    sendBroadcast(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error, int statusCode) {

            }
        },true);
    }

    /**
     * Unregisters only when a feeder is loaded, which matches onResume registering the receiver
     * only after the feeder was found.
     */
    @Override
    protected void onPause() {
        if (feeder != null) {
            unregisterReceiver(brFeeder);
        }
        super.onPause();
    }

}
