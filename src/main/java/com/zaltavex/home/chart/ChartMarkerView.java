/*
 * Popup drawn over a tapped bar in the aggregate bar charts. The constructor stores the aggregate
 * list and mode. refreshContent picks a period title through the daily, weekly or monthly
 * formatter, then fills in the food or water total and the per-day average. getOffset places the
 * popup above the touch point. The list is the one the chart helpers plotted, so a bar's x
 * position maps straight to a list index.
 */
package com.zaltavex.home.chart;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.zaltavex.home.R;
import com.zaltavex.home.model.Aggregate;
import com.zaltavex.home.util.UnitUtil;

import java.util.List;

public class ChartMarkerView extends MarkerView {

    /**
     * Same list instance the chart helper sorted and plotted, so bar x position i reads entry i.
     */
    private final List<Aggregate> petAggregateList;
    /**
     * 0 is daily, 1 weekly and 2 monthly; any other value leaves the title empty.
     */
    private final int mode;

    private final TextView tvTitle;
    private final TextView tvTotal;
    private final TextView tvAverage;
    private final View averageLayout;

    public ChartMarkerView(Context context, int layoutResource, List<Aggregate> petAggregateList, int mode) {
        super(context, layoutResource);

        tvTitle = findViewById(R.id.tvTitle);
        tvTotal = findViewById(R.id.tvTotal);
        tvAverage = findViewById(R.id.tvAverage);
        averageLayout = findViewById(R.id.averageLayout);

        this.petAggregateList = petAggregateList;

        // shift every aggregate time forward by half a day
        for (int i = 0; i < petAggregateList.size(); i++) {
            // Times are changed in place on the shared Aggregate objects, so every reader of this
            // list, including the axis formatters, sees the shifted values.
            int time = petAggregateList.get(i).getTime();
            time += 43200; // half a day in seconds
            petAggregateList.get(i).setTime(time);
        }
        this.mode = mode;
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        // The integer part of x is the group index: with grouped bars each group spans one unit
        // from its index, since 2×(0.2 bar + 0.1 space) + 0.4 group space = 1.0.
        int index = (int) e.getX();

        // Food is the first data set, so its bar sits in the first half of the unit and water in
        // the second. Single food bars sit on whole x values, where the fraction is 0 and this is
        // true.
        boolean food = e.getX() - index < 0.5;

        String title;

        // A null list or an out-of-range x falls to the else branch, which shows only the y value
        // as a weight and leaves the total and average views untouched.
        if (index >= 0 && petAggregateList != null && index < petAggregateList.size()) {
            switch (mode) {
                case 0: // daily
                    // Daily bars hide the average row, while weekly and monthly show it.
                    averageLayout.setVisibility(GONE);
                    title = new DailyValueFormatter(petAggregateList, true).getFormattedValue(e.getX());
                    break;
                case 1: // weekly
                    averageLayout.setVisibility(VISIBLE);
                    title = new WeeklyValueFormatter(petAggregateList, getContext().getString(R.string.week) + " ").getFormattedValue(e.getX());
                    break;
                case 2: // monthly
                    averageLayout.setVisibility(VISIBLE);
                    title = new MonthlyValueFormatter(petAggregateList, true).getFormattedValue(e.getX());
                    break;
                default:
                    title = "";
                    break;
            }
            tvTitle.setText(title);

            if (food) {
                tvTotal.setTextColor(getContext().getResources().getColor(R.color.food, null));
                tvAverage.setTextColor(getContext().getResources().getColor(R.color.food, null));
                tvTotal.setText(UnitUtil.getSmallWeightValueString(getContext(), e.getY()) + UnitUtil.getSmallWeightSuffix(getContext()));
                // The total is the bar height itself, while the average comes from the aggregate
                // at this index.
                double averageFood = petAggregateList.get(index).getAverageFood();
                tvAverage.setText(UnitUtil.getSmallWeightValueString(getContext(), averageFood) + UnitUtil.getSmallWeightSuffix(getContext()) + getContext().getString(R.string.per_day));
            } else {
                tvTotal.setTextColor(getContext().getResources().getColor(R.color.water, null));
                tvAverage.setTextColor(getContext().getResources().getColor(R.color.water, null));
                tvTotal.setText(UnitUtil.getWaterString(getContext(), e.getY()) + UnitUtil.getWaterSuffix(getContext()));
                double averageWater = petAggregateList.get(index).getAverageWater();
                tvAverage.setText(UnitUtil.getWaterString(getContext(), averageWater) + UnitUtil.getWaterSuffix(getContext()) + getContext().getString(R.string.per_day));
            }
        }
        else {
            tvTitle.setText(UnitUtil.getSmallWeightValueString(getContext(), e.getY()) + UnitUtil.getSmallWeightSuffix(getContext()));
        }

        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Shifts left by half the width and up by the full height, so the popup sits centered
        // above the highlighted point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
