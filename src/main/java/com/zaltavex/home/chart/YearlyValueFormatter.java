/*
 * Maps an x index to a short month name, so index 6 is the current month and index 0 six months
 * earlier.
 */
package com.zaltavex.home.chart;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class YearlyValueFormatter extends ValueFormatter{

    public static final int NUMBER_OF_VALUES = 7;

    private final Calendar today;

    public YearlyValueFormatter(Calendar today) {
        this.today = today;
    }

    @Override
    public String getFormattedValue(float value) {
        int month = (int) value;
        month += today.get(Calendar.MONTH) + 1;
        // For example, with Calendar.MONTH 2, value 0 gives (3-7+12)%12 = 8 and value 6 gives 2.
        month = (month - NUMBER_OF_VALUES + 12) % 12;
        DateFormatSymbols dfs = new DateFormatSymbols();
        // Names come from the default locale.
        return dfs.getShortMonths()[month];
    }
}
