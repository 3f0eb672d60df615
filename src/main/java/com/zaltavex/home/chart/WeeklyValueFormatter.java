/*
 * Turns an x-axis position into the week label of the aggregate at that index, built with the
 * given prefix.
 */
package com.zaltavex.home.chart;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.zaltavex.home.model.Aggregate;
import com.zaltavex.home.util.DateUtil;

import java.util.List;

public class WeeklyValueFormatter extends ValueFormatter {

    private final List<Aggregate> values;
    /**
     * The marker passes the full week word plus a space, and the axis passes only its first
     * letter.
     */
    private final String weekFirstLetter;

    public WeeklyValueFormatter(List<Aggregate> values, String weekFirstLetter) {
        this.values = values;
        this.weekFirstLetter = weekFirstLetter;
    }

    @Override
    public String getFormattedValue(float value) {
        if (values != null && value >= 0 && value < values.size()) {
            // Out-of-range positions or a null list give an empty string; fractions truncate.
            return DateUtil.getWeek(values.get((int) value).getTime(), weekFirstLetter);
        }
        return "";
    }
}
