/*
 * Shows one cat's profile screen and its food and water consumption. The cat is loaded from the
 * local database by the id taken from the intent extra or from the launching URI's "id" query
 * parameter. The profile views are filled, and then several requests run at once: the 7-day and
 * today aggregates, three days of tracking entries, and the daily, weekly and monthly chart
 * series. Each callback stores its result in a field and redraws only what that result allows. On
 * every resume the cat is reloaded from the database, a broadcast receiver is registered, and two
 * seconds later the server copy is fetched, saved and broadcast, so the receiver redisplays it.
 */
package com.zaltavex.home.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.BarChart;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.R;
import com.zaltavex.home.analytics.Screen;
import com.zaltavex.home.chart.PetBarChartHelper;
import com.zaltavex.home.db.CatDbHelper;
import com.zaltavex.home.listener.AggregateListListener;
import com.zaltavex.home.listener.AggregateListener;
import com.zaltavex.home.listener.RequestListener;
import com.zaltavex.home.model.Aggregate;
import com.zaltavex.home.model.Cat;
import com.zaltavex.home.model.PetTracking;
import com.zaltavex.home.network.Url;
import com.zaltavex.home.util.AggregateUtil;
import com.zaltavex.home.util.AlertUtil;
import com.zaltavex.home.util.DateUtil;
import com.zaltavex.home.util.HttpRequestUtil;
import com.zaltavex.home.util.ImageUtil;
import com.zaltavex.home.util.StringUtil;
import com.zaltavex.home.util.UnitUtil;
import com.zaltavex.home.view.CircleProgressView;
import com.zaltavex.home.view.TabChartView;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the cat being shown plus every asynchronously loaded result; views read whichever results
 * have arrived so far and treat missing ones as empty or zero.
 */
public class PetActivity extends FeliwayActivity implements View.OnClickListener {

    /**
     * Extra key for the int cat id; a value of 0 means the extra is absent, and onCreate then
     * falls back to the URI.
     */
    public static final String ARG_PET = "ARG_PET";
    static final String ARG_AGGREGATE_TODAY = "ARG_AGGREGATE_TODAY";
    static final String ARG_AGGREGATE_7DAYS = "ARG_AGGREGATE_7DAYS";

    /**
     * Upper bound on the delayed database reloads that retryGetData can schedule.
     */
    static final int TRIES = 5;
    /**
     * Counts down once per reload actually run; it is also the divisor for the reload delay, so it
     * is only used while it is above zero.
     */
    private int retriesLeft = TRIES;

    /**
     * Null when the database returned no cat for the id; display, getData and delete all check for
     * that before using it.
     */
    Cat cat;
    /**
     * Set by the aggregate callbacks in getData; displayCircles draws nothing until both this and
     * aggregateToday are non-null.
     */
    private Aggregate aggregate7days;
    private Aggregate aggregateToday;
    private Calendar calendar = Calendar.getInstance();

    private ImageView catImageView;
    private TextView nameText;
    private TextView ageText;
    private TextView ageUnitText;
    private TextView weightText;
    private TextView weightUnitText;
    private ImageView genderImageView;
    private TextView breedText;
    private ImageView tagImageView;
    private TextView sterilizedText;
    private TabChartView tabMode;
    private View dailyTitleLayout;
    private LinearLayout circlesLayout;
    private CircleProgressView foodCircle;
    private CircleProgressView waterCircle;
    private TextView valueText;
    private ProgressBar foodProgress;
    private BarChart barChart;

    /**
     * Local store that every reload of the cat goes through: onCreate, onResume, the broadcast
     * receiver and retryGetData.
     */
    CatDbHelper catDbHelper;
    private PetBarChartHelper petBarChartHelper;
    private BottomSheetDialog dialog;
    private BroadcastReceiver brCat;

    /**
     * Chart series for each tab; null means not received yet, and getData only requests the lists
     * that are still null.
     */
    private List<Aggregate> petAggregateListDaily;
    private List<Aggregate> petAggregateListWeekly;
    private List<Aggregate> petAggregateListMonthly;

    /**
     * Every tracking entry from the last request; displayDaily only shows the report when this is
     * non-empty.
     */
    private List<PetTracking> petTrackingList = new ArrayList<>();
    /**
     * Buckets of entries with positive food: D0 is today, D1 yesterday, up to three days ago; each
     * is kept in reversed natural order.
     */
    private List<PetTracking> petTrackingListD0 = new ArrayList<>();
    private List<PetTracking> petTrackingListD1 = new ArrayList<>();
    private List<PetTracking> petTrackingListD2 = new ArrayList<>();
    private List<PetTracking> petTrackingListD3 = new ArrayList<>();

    /**
     * Starts this screen for the cat with the given id, passed as the ARG_PET extra.
     */
    public static void startActivity(Context context, int id) {
        Intent intentPet = new Intent(context, PetActivity.class);
        intentPet.putExtra(ARG_PET, id);
        context.startActivity(intentPet);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet);
        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.CAT);

        // Enables the up arrow; a tap on it arrives in onOptionsItemSelected as android.R.id.home
        // and finishes the screen.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        catDbHelper = new CatDbHelper();
        petBarChartHelper = new PetBarChartHelper(this);

        catImageView = findViewById(R.id.profile_image);
        nameText = findViewById(R.id.name_text);
        ageText = findViewById(R.id.age_text);
        ageUnitText = findViewById(R.id.age_unit_text);
        weightText = findViewById(R.id.weight_text);
        weightUnitText = findViewById(R.id.weight_unit_text);
        genderImageView = findViewById(R.id.gender_imageview);
        breedText = findViewById(R.id.breed_text);
        tagImageView = findViewById(R.id.tag_imageview);
        sterilizedText = findViewById(R.id.sterilized_text);
        circlesLayout = findViewById(R.id.circles);
        dailyTitleLayout = findViewById(R.id.daily_title_layout);
        barChart = findViewById(R.id.bar_chart);
        tabMode = findViewById(R.id.tab_mode);
        foodCircle = findViewById(R.id.food_circle);
        waterCircle = findViewById(R.id.water_circle);
        valueText = findViewById(R.id.value_text);
        foodProgress = findViewById(R.id.food_progress);

        // get the pet
        Uri uri = getIntent().getData();
        // Without the extra, the launch must carry a data URI whose "id" query parameter is an
        // integer string; parseInt rejects anything else.
        int id = getIntent().getIntExtra(ARG_PET, 0);
        if (id == 0) {
            id = Integer.parseInt(uri.getQueryParameter("id"));
            // Writes the id back into the intent so onResume, the receiver and retryGetData can
            // all read it from the extra later.
            getIntent().putExtra(ARG_PET, id);
        }
        this.cat = catDbHelper.getCat(id);

        barChart.setNoDataText(getString(R.string.no_data_chart));
        barChart.setNoDataTextColor(getResources().getColor(R.color.corail, null));

        // Fills the profile without installing the tab listener; onResume follows in the lifecycle
        // and calls display(true) for that.
        display(false);

        getData();
    }

    /**
     * Starts all network loads for the cat; each one finishes independently and in any order, so
     * every callback only touches its own fields and views.
     */
    private void getData() {
        if (cat == null) {
            return;
        }

        // The tracking window runs from the start of the day three days ago up to now, which
        // matches the D0 to D3 buckets below.
        String today = DateUtil.getTodayBigFormat();
        String todayBegin = DateUtil.getTodayBeginBigFormat();
        String weekAgoBegin = DateUtil.getDaysAgoBeginBigFormat(7);
        String threeDaysAgoBegin = DateUtil.getDaysAgoBeginBigFormat(3);
        // The device time zone id is sent so the server groups days the same way DateUtil does on
        // the device.
        String timezone = TimeZone.getDefault().getID();

        // 7 days cat aggregate
        AggregateUtil.getAggregate7(this, cat.getId(), weekAgoBegin, todayBegin, timezone, new AggregateListener() {
            @Override
            public void onGet(Aggregate aggregate) {
                // Whichever of the two aggregate callbacks arrives second is the one whose
                // displayCircles call actually draws.
                aggregate7days = aggregate;
                displayCircles();
            }

            @Override
            public void onError(String error) {
                // Shows the error text together with the cat id.
                AlertUtil.showError(PetActivity.this, StringUtil.getError(PetActivity.this, error),
                        String.valueOf(cat.getId()));
            }
        });

        // today cat aggregate
        AggregateUtil.getAggregateToday(this, cat.getId(), todayBegin, today, timezone, new AggregateListener() {
            @Override
            public void onGet(Aggregate aggregate) {
                aggregateToday = aggregate;
                displayCircles();
            }

            @Override
            public void onError(String error) {
                AlertUtil.showError(PetActivity.this, StringUtil.getError(PetActivity.this, error),
                        String.valueOf(cat.getId()));
            }
        });

        // Requests raw tracking entries; both bounds go through localToUTC before being placed in
        // the query string.
        HttpRequestUtil.getArray(this, Url.CATS_URL + cat.getId() + "/tracking?from="
                + DateUtil.localToUTC(threeDaysAgoBegin) + "&to=" + DateUtil.localToUTC(today)
                + "&timezone=" + timezone, new RequestListener() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray array = new JSONArray(response);
                    // Clearing first keeps a repeated response from appending duplicates; if
                    // parsing fails partway, the list keeps only the entries read before the
                    // failure.
                    petTrackingList.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        PetTracking petTracking = new PetTracking(object);
                        petTrackingList.add(petTracking);
                    }

                    // The buckets are cleared only after the whole array parsed, so a JSON error
                    // leaves the previous buckets unchanged.
                    petTrackingListD0.clear();
                    petTrackingListD1.clear();
                    petTrackingListD2.clear();
                    petTrackingListD3.clear();
                    for (PetTracking p : petTrackingList) {
                        // Entries with zero or negative food, or more than three days old, stay in
                        // petTrackingList but appear in no daily report bucket.
                        if (p.getFood() > 0) {
                            switch (DateUtil.getDaysAgo(p.getTime())) {
                                case 0:
                                    petTrackingListD0.add(p);
                                    break;
                                case 1:
                                    petTrackingListD1.add(p);
                                    break;
                                case 2:
                                    petTrackingListD2.add(p);
                                    break;
                                case 3:
                                    petTrackingListD3.add(p);
                                    break;
                            }
                        }
                    }
                    // Sorting by PetTracking's own ordering and then reversing gives the order in
                    // which fillReport lists the rows for each day.
                    Collections.sort(petTrackingListD0);
                    Collections.reverse(petTrackingListD0);
                    Collections.sort(petTrackingListD1);
                    Collections.reverse(petTrackingListD1);
                    Collections.sort(petTrackingListD2);
                    Collections.reverse(petTrackingListD2);
                    Collections.sort(petTrackingListD3);
                    Collections.reverse(petTrackingListD3);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error, int code) {
                AlertUtil.showError(PetActivity.this, StringUtil.getError(PetActivity.this, error), "code" + code + " " + cat.getId());
            }
        });

        // daily pet aggregate
        if (petAggregateListDaily == null) {
            // Period 0 is the daily series; on success it redraws only if the daily tab is
            // selected, otherwise the list waits for a tab switch. Errors are ignored and the
            // field stays null.
            petBarChartHelper.getCatData(cat.getId(), 0, new AggregateListListener() {
                @Override
                public void onGetList(List<Aggregate> list) {
                    petAggregateListDaily = list;
                    if (tabMode.getSelectedTab() == TabChartView.DAILY) {
                        displayChart(TabChartView.DAILY);
                    }
                }

                @Override
                public void onError(String error) {
                }
            });
        }
        // weekly pet aggregate
        if (petAggregateListWeekly == null) {
            // Period 1 feeds the weekly tab, the one selected by default in display(true).
            petBarChartHelper.getCatData(cat.getId(), 1, new AggregateListListener() {
                @Override
                public void onGetList(List<Aggregate> list) {
                    petAggregateListWeekly = list;
                    if (tabMode.getSelectedTab() == TabChartView.WEEKLY) {
                        displayChart(TabChartView.WEEKLY);
                    }
                }

                @Override
                public void onError(String error) {
                }
            });
        }
        // monthly pet aggregate
        if (petAggregateListMonthly == null) {
            // Period 2 feeds the monthly tab, following the same store-then-redraw-if-selected
            // rule.
            petBarChartHelper.getCatData(cat.getId(), 2, new AggregateListListener() {
                @Override
                public void onGetList(List<Aggregate> list) {
                    petAggregateListMonthly = list;
                    if (tabMode.getSelectedTab() == TabChartView.MONTHLY) {
                        displayChart(TabChartView.MONTHLY);
                    }
                }

                @Override
                public void onError(String error) {
                }
            });
        }
    }

    /**
     * Copies the cat's fields into the profile views; firstTime also installs the tab listener,
     * selects the weekly tab and redraws the circles.
     */
    private void display(boolean firstTime) {
        if (cat == null) {
            return;
        }

        // A literal "null" string counts as having no image, just like a real null; the photo
        // viewer only opens when there is an image.
        if (cat.getImage() != null && !"null".equals(cat.getImage())) {
            ImageUtil.displayImage(this, cat.getImage(), catImageView);
            catImageView.setOnClickListener(view -> PhotoActivity.startActivity(PetActivity.this, cat.getName(), cat.getImage()));
        } else {
            catImageView.setImageResource(R.drawable.ic_cat);
            catImageView.setOnClickListener(null);
        }

        if (cat.getName() != null && !cat.getName().isEmpty()) {
            setTitle(cat.getName());
        } else {
            setTitle(getString(R.string.NEW_CAT_title));
        }

        breedText.setText(StringUtil.getBreed(this, cat.getRace()));
        // INVISIBLE keeps the breed line's space in the layout; it is hidden for null, the text
        // "null", or the unknown-breed code.
        breedText.setVisibility(cat.getRace() == null || "null".equals(cat.getRace()) || "BREED_UKN".equals(cat.getRace())
                ? View.INVISIBLE : View.VISIBLE);

        // Without a date of birth the age views keep whatever text they already had.
        if (cat.getDob() != null) {
            Bundle ageBundle = DateUtil.getDiffBetweenDateAndNow(this, cat.getDob());
            ageText.setText(ageBundle.getString(DateUtil.KEY_TIME));
            ageUnitText.setText(ageBundle.getString(DateUtil.KEY_UNIT) + getString(R.string.old));
        }

        weightText.setText(UnitUtil.getBigWeightValueString(this, cat.getWeight()));
        weightUnitText.setText(UnitUtil.getBigWeightSuffix(this));

        // Only "F" and "M" show an icon; any other value removes the icon from the layout.
        if ("F".equals(cat.getGender())) {
            genderImageView.setVisibility(View.VISIBLE);
            genderImageView.setImageResource(R.drawable.ic_female);
        } else if ("M".equals(cat.getGender())) {
            genderImageView.setVisibility(View.VISIBLE);
            genderImageView.setImageResource(R.drawable.ic_male);
        } else {
            genderImageView.setVisibility(View.GONE);
        }

        // The tag icon only shows when a real tag exists; tapping it shows a tooltip above the
        // icon with the formatted tag.
        if (cat.getTag() == null || cat.getTag().isEmpty() || "null".equals(cat.getTag())) {
            tagImageView.setVisibility(View.GONE);
        } else {
            tagImageView.setVisibility(View.VISIBLE);
            tagImageView.setOnClickListener(v -> new SimpleTooltip.Builder(PetActivity.this)
                    .anchorView(tagImageView)
                    .text(StringUtil.getDisplayedTag(cat.getTag()))
                    .gravity(Gravity.TOP)
                    .transparentOverlay(false)
                    .build()
                    .show());
        }
        sterilizedText.setText(cat.getSterilized() ? R.string.sterilized : R.string.not_sterilized);

        // Tapping either the circles or the daily title opens the consumption bottom sheet.
        circlesLayout.setOnClickListener(view -> displayDaily());
        dailyTitleLayout.setOnClickListener(view -> displayDaily());

        // onResume passes true on every resume, so the listener is reinstalled and the weekly tab
        // is selected again each time.
        if (firstTime) {
            tabMode.setOnSelectListener(i -> displayChart(i));
            tabMode.select(TabChartView.WEEKLY); // default weekly
            displayCircles();
        }
    }

    /**
     * Compares today's total with the 7-day daily average: with an average of 60 and today at 45,
     * the circle or bar is drawn 75 percent full.
     */
    private void displayCircles() {
        if (aggregate7days == null || aggregateToday == null) {
            return;
        }

        // A static flag in PetBarChartHelper chooses between two circles (food and water) and a
        // single food bar with a text value.
        if (PetBarChartHelper.showWater) {
            foodCircle.setMax(aggregate7days.getAverageFood());
            foodCircle.setValue(aggregateToday.getSumFood());
            waterCircle.setMax(aggregate7days.getAverageWater());
            waterCircle.setValue(aggregateToday.getSumWater());
            foodCircle.animate(400);
            waterCircle.animate(400);
        } else {
            valueText.setText(UnitUtil.getSmallWeightValueString(this, aggregateToday.getSumFood()) + UnitUtil.getSmallWeightSuffix(this));
            foodProgress.setMax(aggregate7days.getAverageFood());
            foodProgress.setProgress(aggregateToday.getSumFood());
        }
    }


    /**
     * Builds a new bottom sheet on each call and replaces the previous one in the dialog field.
     */
    private void displayDaily() {
        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.CAT_CONSUMPTION);
        View view = this.getLayoutInflater().inflate(R.layout.sheet_daily, null);
        dialog = new BottomSheetDialog(this);
        ImageView imageView = view.findViewById(R.id.daily_image);
        TextView nameText = view.findViewById(R.id.daily_name);
        TextView foodDayText = view.findViewById(R.id.daily_food_day);
        TextView waterDayText = view.findViewById(R.id.daily_water_day);
        TextView foodAverageText = view.findViewById(R.id.daily_food_average);
        TextView waterAverageText = view.findViewById(R.id.daily_water_average);

        // Before the aggregate arrives the sheet shows "0" with the unit instead of waiting.
        if (aggregate7days != null) {
            foodAverageText.setText(UnitUtil.getSmallWeightValueString(this, aggregate7days.getAverageFood()) + UnitUtil.getSmallWeightSuffix(this) + getString(R.string.per_day));
            waterAverageText.setText(UnitUtil.getWaterString(this, aggregate7days.getAverageWater()) + UnitUtil.getWaterSuffix(this) + getString(R.string.per_day));
        } else {
            foodAverageText.setText("0" + UnitUtil.getSmallWeightSuffix(this) + getString(R.string.per_day));
            waterAverageText.setText("0" + UnitUtil.getWaterSuffix(this) + getString(R.string.per_day));
        }

        if (aggregateToday != null) {
            foodDayText.setText(UnitUtil.getSmallWeightValueString(this, aggregateToday.getSumFood()) + UnitUtil.getSmallWeightSuffix(this));
            waterDayText.setText(UnitUtil.getWaterString(this, aggregateToday.getSumWater()) + UnitUtil.getWaterSuffix(this));
        } else {
            foodDayText.setText("0" + UnitUtil.getSmallWeightSuffix(this));
            waterDayText.setText("0" + UnitUtil.getWaterSuffix(this));
        }

        LinearLayout reportLayout = view.findViewById(R.id.report_layout);

        // The report is only built when tracking entries exist; otherwise the layout stays as it
        // was inflated.
        if (petTrackingList.size() > 0) {
            fillReport(reportLayout);
        }

        // The sheet image is loaded only when a real image exists; otherwise the image view's
        // click listener is removed.
        if (cat.getImage() != null && !"null".equals(cat.getImage())) {
            ImageUtil.displayImage(this, cat.getImage(), imageView);
            imageView.setOnClickListener(v -> PhotoActivity.startActivity(PetActivity.this, cat.getName(), cat.getImage()));
        } else {
            imageView.setOnClickListener(null);
        }
        nameText.setText(cat.getName());

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Lists today first, then one, two and three days ago, each day as a header with its rows
     * below. For example, with two entries today and one two days ago, it adds a header, two rows,
     * a header and one row, and skips yesterday.
     */
    private void fillReport(LinearLayout reportLayout) {
        reportLayout.removeAllViews();
        if (petTrackingListD0.size() > 0) {
            reportLayout.addView(getDailyDayView(petTrackingListD0));
        }
        for (PetTracking petTracking : petTrackingListD0) {
            reportLayout.addView(getDailyHourView(petTracking));
        }
        if (petTrackingListD1.size() > 0) {
            reportLayout.addView(getDailyDayView(petTrackingListD1));
        }
        for (PetTracking petTracking : petTrackingListD1) {
            reportLayout.addView(getDailyHourView(petTracking));
        }
        if (petTrackingListD2.size() > 0) {
            reportLayout.addView(getDailyDayView(petTrackingListD2));
        }
        for (PetTracking petTracking : petTrackingListD2) {
            reportLayout.addView(getDailyHourView(petTracking));
        }
        if (petTrackingListD3.size() > 0) {
            reportLayout.addView(getDailyDayView(petTrackingListD3));
        }
        for (PetTracking petTracking : petTrackingListD3) {
            reportLayout.addView(getDailyHourView(petTracking));
        }
    }

    /**
     * Needs a non-empty list, since the date is read from the first entry; fillReport only calls
     * it after a size check.
     */
    private View getDailyDayView(List<PetTracking> petTrackingList) {
        View view = getLayoutInflater().inflate(R.layout.item_daily_day, null);
        TextView dailyDayTitle = view.findViewById(R.id.daily_day_title);
        TextView dailyDaySubtitle = view.findViewById(R.id.daily_day_subtitle);
        TextView dailyTotalText = view.findViewById(R.id.daily_food_total_text);

        String date = DateUtil.getDay(petTrackingList.get(0).getTime(), false);
        // Upper-cases the first letter only, so "monday" becomes "Monday"; an empty date string
        // would fail in substring.
        date = date.substring(0, 1).toUpperCase() + date.substring(1);
        dailyDayTitle.setText(date);
        // Lower-cases the subtitle text that came from the inflated layout.
        dailyDaySubtitle.setText(dailyDaySubtitle.getText().toString().toLowerCase());

        // Sums the day's food: entries of 20 and 35 give a header total of 55 in the small weight
        // unit.
        int total = 0;
        for (PetTracking p : petTrackingList) {
            total += p.getFood();
        }
        dailyTotalText.setText(UnitUtil.getSmallWeightValueString(this, total) + UnitUtil.getSmallWeightSuffix(this));
        return view;
    }

    /**
     * Builds one row with the entry's local time and food amount.
     */
    private View getDailyHourView(PetTracking petTracking) {
        View view = getLayoutInflater().inflate(R.layout.item_daily_hour, null);
        TextView dailyHourText = view.findViewById(R.id.daily_hour_text);
        TextView dailyFoodText = view.findViewById(R.id.daily_food_text);

        dailyHourText.setText(DateUtil.getLocaleTime(this, petTracking.getTime()));

        dailyFoodText.setText(UnitUtil.getSmallWeightValueString(this, petTracking.getFood()) + UnitUtil.getSmallWeightSuffix(this));

        // The water text is only filled when water details are enabled; otherwise the row keeps
        // its layout default.
        if (PetBarChartHelper.showWaterDetails) {
            TextView dailyWaterText = view.findViewById(R.id.daily_water_text);
            dailyWaterText.setText(UnitUtil.getWaterString(this, petTracking.getWater()) + UnitUtil.getWaterSuffix(this));
        }
        return view;
    }

    /**
     * Draws the chosen tab's series if it has arrived; while it is null the chart is left
     * untouched until the matching callback in getData redraws it.
     */
    private void displayChart(int tabMode) {
        switch (tabMode) {
            case TabChartView.DAILY:
                if (petAggregateListDaily != null) {
                    petBarChartHelper.displayChart(barChart, tabMode, petAggregateListDaily);
                }
                break;
            case TabChartView.WEEKLY:
                if (petAggregateListWeekly != null) {
                    petBarChartHelper.displayChart(barChart, tabMode, petAggregateListWeekly);
                }
                break;
            case TabChartView.MONTHLY:
                if (petAggregateListMonthly != null) {
                    petBarChartHelper.displayChart(barChart, tabMode, petAggregateListMonthly);
                }
                break;
        }
    }

    /**
     * Schedules one reload of the cat from the database. The delay is 5000 divided by the count at
     * scheduling time, so 5 left gives 1000 ms, 4 gives 1250 ms and 1 gives 5000 ms; at 0 nothing
     * is scheduled.
     */
    private void retryGetData() {
        if (retriesLeft > 0) {
            new Handler().postDelayed(() -> {
                retriesLeft--;
                this.cat = catDbHelper.getCat(getIntent().getIntExtra(ARG_PET, 0));
                display(false);
            }, 5000 / retriesLeft);
        }
    }

    /**
     * With no cat loaded, this only schedules a reload and does not retry the delete, so the user
     * has to confirm again.
     */
    private void delete() {
        if (cat == null) {
            retryGetData();
            return;
        }

        // On success the cat is removed locally only after the server accepts the delete, and then
        // the screen closes; on error the cat stays in the database.
        HttpRequestUtil.delete(this, Url.CATS_URL + cat.getId() + "/", new RequestListener() {
            @Override
            public void onResponse(String response) {
                catDbHelper.deleteCat(cat);
                PetActivity.this.finish();
            }

            @Override
            public void onError(String error, int code) {
                AlertUtil.showError(PetActivity.this, StringUtil.getError(PetActivity.this, error), "code" + code + " " + cat.getId());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pet, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    /**
     * Handles up, edit and delete; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.edit:
                EditPetActivity.startActivity(this, cat);
                return true;
            case R.id.delete:
                // Deletion runs only after the user confirms with the positive button; the
                // negative button just closes the dialog.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.delete_cat_title))
                        .setMessage(getString(R.string.delete_cat_text))
                        .setPositiveButton(getString(R.string.yes), (dialog, which) -> delete())
                        .setNegativeButton(getString(R.string.no), null)
                        .show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Reloads the cat on every resume, so edits saved by another screen are shown when the user
     * returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.cat = catDbHelper.getCat(getIntent().getIntExtra(ARG_PET, 0));
        display(true);

        // A new receiver is created and registered on each resume and unregistered in onPause,
        // which keeps at most one registered at a time.
        this.brCat = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Rereads from the database instead of using the broadcast's contents; the fetch
                // below saves the cat before it broadcasts.
                cat = catDbHelper.getCat(getIntent().getIntExtra(ARG_PET, 0));
                display(false);
            }
        };
        // Listens for the cats broadcast action, which this screen also sends itself after saving
        // the server copy.
        registerReceiver(brCat, new IntentFilter("com.feliway.home.cats"));

        // Two seconds after resuming, fetches the cat from the server, saves it and broadcasts,
        // which makes the receiver redisplay it. Fetch errors are ignored, and the local copy
        // stays on screen.
        new Handler().postDelayed(() -> {
            // try getting cat real value
            HttpRequestUtil.get(PetActivity.this, Url.CATS_URL + getIntent().getIntExtra(ARG_PET, 0) + "/", new RequestListener() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                final JSONObject object = new JSONObject(response);
                                // Overwrites the field right away, but the views only change when
                                // the broadcast reaches the receiver.
                                cat = new Cat(object);
                                catDbHelper.createOrUpdateCat(cat);
                                Intent intent = new Intent("com.feliway.home.cats");
                                sendBroadcast(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String error, int code) {
                        }
                    },
                    true);
        }, 2000L);
    }

    @Override
    protected void onPause() {
        // Unregisters the receiver created by the matching onResume before the screen goes to the
        // background.
        if (brCat != null) {
            unregisterReceiver(brCat);
        }
        super.onPause();
    }
}
