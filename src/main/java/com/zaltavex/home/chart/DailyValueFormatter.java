/*
 * Turns an x-axis position into the day label of the aggregate at that index, in short or long
 * form.
 */
package com.zaltavex.home.chart;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.zaltavex.home.model.Aggregate;
import com.zaltavex.home.util.DateUtil;

import java.util.List;

public class DailyValueFormatter extends ValueFormatter{

    private final List<Aggregate> values;
    private final boolean longFormat;

    public DailyValueFormatter(List<Aggregate> values, boolean longFormat) {
        this.values = values;
        this.longFormat = longFormat;
    }

    @Override
    public String getFormattedValue(float value) {
        // A null list or a position outside [0, size) gives an empty label; a fractional value
        // truncates, so a centered label at 2.5 reads entry 2.
        if (values != null && value >= 0 && value < values.size()) {
            return DateUtil.getDay(values.get((int) value).getTime(), longFormat);
        }
        return "";
    }
}
