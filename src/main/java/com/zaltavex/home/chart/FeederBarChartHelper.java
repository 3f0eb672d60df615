/*
 * Fetches feeder aggregates for a recent window and draws them as a bar chart. getFeederData turns
 * the mode into a time range ending now and hands it with the caller's listener to AggregateUtil.
 * displayChart sorts the resulting list, plots food and optionally water per index, and attaches a
 * marker and a period formatter built over that same list. The static showWater flag decides
 * between grouped and single bars.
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
import java.util.Collections;
import java.util.List;

public class FeederBarChartHelper {

    /**
     * These flags are static, so every instance reads the same values.
     */
    public static boolean showChart = false;
    public static boolean showDetails = false;
    public static boolean showWater = false;
    private final Context context;

    public FeederBarChartHelper(Context context) {
        this.context = context;
    }

    public void getFeederData(int iotDeviceId, int mode, AggregateListListener listener){
        // Epoch seconds held as int, the unit passed on as from and to.
        int now = (int) (System.currentTimeMillis() / 1000);
        int from;
        // Seven periods back, the same count the pet helper and the yearly formatter use.
        int numberOfValues = YearlyValueFormatter.NUMBER_OF_VALUES;
        switch (mode) {
            case 0: // daily, show last 7 days
                from = DateUtil.getDaysAgo(now, numberOfValues);
                break;
            case 1: // weekly
                from = DateUtil.getWeeksAgo(now, numberOfValues);
                break;
            case 2: // monthly
                from = DateUtil.getMonthsAgo(now, numberOfValues);
                break;
            default:
                // An unknown mode gives from equal to to, an empty window.
                from = now;
                break;
        }
        int to = now;

        AggregateUtil.getAggregateList(context, iotDeviceId, from, to, mode, listener);
    }

    public void displayChart(BarChart chart, int mode, List<Aggregate> aggregateList) {
        // sort aggregate list with both food and drink
        Collections.sort(aggregateList);

        // The list was sorted in place just before, so x index i is the i-th aggregate for the
        // bars, the marker and the axis labels alike.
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
        // Two sets share each x unit at width 0.2, while a lone food set gets 0.3.
        if (showWater) {
            barWidth = 0.2f;
            barData = new BarData(dataSetFood, dataSetWater);
        } else {
            barWidth = 0.3f;
            barData = new BarData(dataSetFood);
        }

        // Both lists hold one entry per aggregate, so they are empty together only for an empty
        // list; the chart is then cleared and nothing else is configured.
        if (food.isEmpty() && water.isEmpty()) {
            chart.clear();
            return;
        } else {
            chart.setData(barData);
        }

        chart.setPinchZoom(false);

        chart.setDoubleTapToZoomEnabled(false);
        chart.setDescription(null);

        chart.setDrawMarkers(true);
        chart.animateY(400);

        // Bar width must be set before groupBars, which lays bars out using the current width.
        chart.getBarData().setBarWidth(barWidth);

        YAxis yAxisRight = chart.getAxisRight();
        yAxisRight.setEnabled(false);

        if (showWater) {
            float groupSpace = 0.4f;
            float barSpace = 0.1f;
            // Groups start at x 0 and each spans 2×(0.2+0.1)+0.4 = 1.0, so group i covers i to i+1
            // and matches list index i.
            chart.groupBars(0f, groupSpace, barSpace);
        }

        Legend l = chart.getLegend();
        l.setEnabled(false);

        // The marker's constructor shifts each aggregate's time in place, before the formatters
        // below read the same objects.
        ChartMarkerView mv = new ChartMarkerView(context, R.layout.view_marker, aggregateList, mode);
        chart.setMarker(mv); // Set the marker to the chart

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(aggregateList.size());
        xAxis.setTextColor(context.getResources().getColor(R.color.text, null));
        xAxis.setDrawGridLines(false);

        if (showWater) {
            // Centered labels and a zero minimum match the grouped layout; with showWater false,
            // whatever the chart had stays.
            xAxis.setCenterAxisLabels(true);
            xAxis.setAxisMinimum(0f);
        }

        YAxis yAxis = chart.getAxisLeft();
        yAxis.setAxisMinimum(0f); // start at zero
        yAxis.setDrawLabels(false);

        switch (mode) {
            case 0: // daily
                xAxis.setValueFormatter(new DailyValueFormatter(aggregateList, false));
                // The maximum equals the count, so the last unit, from size-1 to size, stays
                // visible.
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
