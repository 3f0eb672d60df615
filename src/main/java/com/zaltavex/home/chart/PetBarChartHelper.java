/*
 * Fetches a pet's aggregates for a recent window and draws them as a bar chart. getCatData turns
 * the mode into a time range ending now and passes it with the device time zone and the caller's
 * listener to AggregateUtil. displayChart sorts the list that comes back, plots food and
 * optionally water per index, and attaches a marker and a period formatter over that list. The
 * static showWater flag chooses grouped or single bars and the matching x-axis layout.
 */
package com.zaltavex.home.chart;

import android.content.Context;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.zaltavex.home.R;
import com.zaltavex.home.listener.AggregateListListener;
import com.zaltavex.home.model.Aggregate;
import com.zaltavex.home.util.AggregateUtil;
import com.zaltavex.home.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class PetBarChartHelper {

    /**
     * Static and true by default, so grouped food and water bars are drawn unless a caller clears
     * it.
     */
    public static boolean showWater = true;
    public static boolean showWaterDetails;
    private final Context context;
    private Calendar calendar = Calendar.getInstance();

    public PetBarChartHelper(Context context) {
        this.context = context;
    }

    public void getCatData(int petUid, int mode, AggregateListListener listener) {
        // Epoch seconds as int; both ends of the range use this unit.
        int now = (int) (System.currentTimeMillis() / 1000);
        int from;
        int to = now;
        // The default zone's id is sent with the range to AggregateUtil.
        String timeZone = TimeZone.getDefault().getID();
        switch (mode) {
            case 0: // daily, show last 7 days
                from = DateUtil.getDaysAgo(now, YearlyValueFormatter.NUMBER_OF_VALUES);
                break;
            case 1: // weekly, last 7 weeks
                from = DateUtil.getWeeksAgo(now, YearlyValueFormatter.NUMBER_OF_VALUES);
                break;
            case 2: // monthly, last 7 months
                from = DateUtil.getMonthsAgo(now, YearlyValueFormatter.NUMBER_OF_VALUES);
                break;
            default:
                // An unknown mode leaves from equal to to, an empty window.
                from = now;
                break;
        }

        AggregateUtil.getAggregateList(context, petUid, from, to, mode, timeZone, listener);
    }

    public void displayChart(BarChart chart, int mode, List<Aggregate> aggregateList) {
        // sort aggregate list with both food and drink
        Collections.sort(aggregateList);

        // After the in-place sort, x index i is the i-th aggregate everywhere: bars, marker and
        // axis labels.
        ArrayList<BarEntry> water = new ArrayList<>();
        for (int i = 0; i < aggregateList.size(); i++) {
            float fWater = aggregateList.get(i).getSumWater();
            water.add(new BarEntry(i, fWater));
        }
        ArrayList<BarEntry> food = new ArrayList<>();
        for (int i = 0; i < aggregateList.size(); i++) {
            float fFood = aggregateList.get(i).getSumFood();
            food.add(new BarEntry(i, fFood));
        }

        BarDataSet dataSetWater = new BarDataSet(water, "Water");
        dataSetWater.setColor(context.getResources().getColor(R.color.water, null));
        dataSetWater.setDrawValues(false);

        BarDataSet dataSetFood = new BarDataSet(food, "Food");
        dataSetFood.setColor(context.getResources().getColor(R.color.food, null));
        dataSetFood.setDrawValues(false);

        BarData barData;
        float barWidth;
        if (showWater) {
            barWidth = 0.2f;
            barData = new BarData(dataSetFood, dataSetWater);
        } else {
            barWidth = 0.3f;
            barData = new BarData(dataSetFood);
        }

        // Each list gets one entry per aggregate, so both are empty only when the list is empty;
        // the chart is then cleared and left unconfigured.
        if(food.isEmpty() && water.isEmpty()){
            chart.clear();
            return;
        }
        else {
            chart.setData(barData);
        }

        chart.setPinchZoom(false);

        chart.setDoubleTapToZoomEnabled(false);
        chart.setDescription(null);

        chart.setDrawMarkers(true);
        chart.animateY(400);

        // Must come before groupBars, which positions bars from the current bar width.
        chart.getBarData().setBarWidth(barWidth);

        YAxis yAxisRight = chart.getAxisRight();
        yAxisRight.setEnabled(false);

        if (showWater) {
            float groupSpace = 0.4f;
            float barSpace = 0.1f;
            // Each group spans 2×(0.2+0.1)+0.4 = 1.0 unit from x 0, so group i covers i to i+1,
            // matching list index i.
            chart.groupBars(0f, groupSpace, barSpace);
        }

        Legend l = chart.getLegend();
        l.setEnabled(false);

        // Constructing the marker shifts every aggregate's time in place, and the axis formatters
        // below read those same objects.
        ChartMarkerView mv = new ChartMarkerView(context, R.layout.view_marker, aggregateList, mode);
        chart.setMarker(mv); // Set the marker to the chart

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(aggregateList.size());
        xAxis.setTextColor(context.getResources().getColor(R.color.text, null));
        xAxis.setDrawGridLines(false);

        // Labels centre under each group, starting at 0 like groupBars. Single bars take back the
        // plain labels and the chart's own minimum.
        xAxis.setCenterAxisLabels(showWater);
        if (showWater) {
            xAxis.setAxisMinimum(0f);
        } else {
            // This undoes a zero minimum left behind by an earlier grouped draw on the same chart.
            xAxis.resetAxisMinimum();
        }

        YAxis yAxis = chart.getAxisLeft();
        yAxis.setAxisMinimum(0f); // start at zero
        yAxis.setDrawLabels(false);

        switch (mode) {
            case 0: // daily
                xAxis.setValueFormatter(new DailyValueFormatter(aggregateList, false));
                // Setting the maximum to the count keeps the last unit, size-1 to size, on screen.
                xAxis.setAxisMaximum(aggregateList.size());
                break;
            case 1: // weekly
                xAxis.setValueFormatter(new WeeklyValueFormatter(aggregateList, context.getString(R.string.week_first_letter)));
                xAxis.setAxisMaximum(aggregateList.size());
                break;
            case 2: // monthly
                xAxis.setValueFormatter(new MonthlyValueFormatter(aggregateList, false));
                xAxis.setAxisMaximum(aggregateList.size());
                break;
            default:
                break;
        }
    }
}
