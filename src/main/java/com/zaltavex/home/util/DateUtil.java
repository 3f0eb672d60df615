/*
 * Converts between Unix timestamps in seconds, Date and Calendar values in the default time zone,
 * and display strings. It produces relative ages as a number plus a unit in a Bundle,
 * locale-styled clock times, and "yyyy-MM-dd'T'HH:mm:ss" strings for now or for offsets back in
 * days, weeks and months. It also shifts timestamps back and gives weekday, week and month labels.
 * Every int timestamp is multiplied by 1000L, so the milliseconds are computed in long.
 */
package com.zaltavex.home.util;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.zaltavex.home.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.Months;
import org.joda.time.Years;

public class DateUtil {
    /**
     * Bundle keys under which getDiffBetweenDateAndNow stores the number and the unit text.
     */
    public static String KEY_TIME = "time";
    public static String KEY_UNIT = "unit";

    /**
     * Checks whole years, then months, then days between calendar dates, ignoring the time of day,
     * and keeps the first unit that reaches 1. For example, 14 months ago gives years 1, so "1"
     * with unit_year; 45 days ago gives years 0 and months 1, so "1" with unit_month.
     */
    public static Bundle getDiffBetweenDateAndNow(Context context, Date date) {
        String time;
        String unit;
        Bundle result = new Bundle();
        LocalDate d1 = new LocalDate(date);
        LocalDate d2 = new LocalDate();

        int years = Years.yearsBetween(d1, d2).getYears();
        if (years > 1) {
            time = String.valueOf(years);
            unit = context.getString(R.string.unit_years);
        } else if (years == 1) {
            time = String.valueOf(years);
            unit = context.getString(R.string.unit_year);
        } else {
            int months = Months.monthsBetween(d1, d2).getMonths();
            if (months > 1) {
                time = String.valueOf(months);
                unit = context.getString(R.string.unit_months);
            } else if (months == 1) {
                time = String.valueOf(months);
                unit = context.getString(R.string.unit_month);
            } else {
                int days = Days.daysBetween(d1, d2).getDays();
                if (days > 1) {
                    time = String.valueOf(days);
                    unit = context.getString(R.string.unit_days);
                } else {
                    // A day count of 1 or less, including 0 for today and negative counts for
                    // future dates, uses the singular unit.
                    time = String.valueOf(days);
                    unit = context.getString(R.string.unit_day);
                }
            }
        }
        result.putString(KEY_TIME, time);
        result.putString(KEY_UNIT, unit);
        return result;
    }

    /**
     * Compares year, month and day formatted in the default time zone, so the time of day plays no
     * part.
     */
    public static boolean isToday(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String dateToday = sdf.format(new Date());
        String dateParam = sdf.format(date);
        return dateToday.equals(dateParam);
    }

    /**
     * Parses a 24-hour "HH:mm" string and reformats it in the device's 12- or 24-hour style. Text
     * that does not parse, such as "noon", is returned unchanged.
     */
    public static String getLocaleTime(Context context, String time) {
        SimpleDateFormat serverFormat = new SimpleDateFormat("HH:mm");
        try {
            Date date = serverFormat.parse(time);
            java.text.DateFormat df = DateFormat.getTimeFormat(context);
            return df.format(date);
        } catch (ParseException e) {
            return time;
        }
    }

    public static String getLocaleTime(Context context, int timestamp) {
        // 1000L widens the product to long. Int arithmetic would overflow for any timestamp above
        // 2,147,483 seconds.
        Date date = new Date(timestamp * 1000L);
        java.text.DateFormat df = DateFormat.getTimeFormat(context);
        return df.format(date);
    }

    public static String getTodayBigFormat() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return sdf.format(cal.getTime());
    }

    public static String secondsToBigFormat(int timestamp) {
        Date date = new Date(timestamp * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Splits minutes into hours and minutes on today's calendar: 135 gives hour 2, minute 15 and
     * "02:15". A lenient Calendar rolls 1500 minutes (hour 25) over to "01:00".
     */
    public static String minutesToFormat(int minutes) {
        int hour = minutes / 60;
        int minute = minutes - hour * 60;

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(cal.getTime());
    }

    /**
     * Start of today at midnight; milliseconds stay as they are, but the pattern does not print
     * them.
     */
    public static String getTodayBeginBigFormat() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return sdf.format(cal.getTime());
    }


    public static String getDaysAgoBigFormat(int daysAgo) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -1 * daysAgo);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return sdf.format(cal.getTime());
    }

    public static String getWeeksAgoBigFormat(int weeksAgo) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.WEEK_OF_YEAR, -1 * weeksAgo);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return sdf.format(cal.getTime());
    }

    public static String getMonthsAgoBigFormat(int monthsAgo) {
        Calendar cal = Calendar.getInstance();
        // Calendar.add clamps the day to the target month, so March 31 minus one month gives the
        // last day of February.
        cal.add(Calendar.MONTH, -1 * monthsAgo);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return sdf.format(cal.getTime());
    }

    /**
     * Moves back on the local calendar, keeping the clock time, so across a daylight-saving change
     * one day can be 23 or 25 hours. The result is truncated to whole seconds.
     */
    public static int getDaysAgo(int timestamp, int daysAgo) {
        Date date = new Date(timestamp * 1000L);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_YEAR, -1 * daysAgo);
        return (int) (cal.getTimeInMillis() / 1000);
    }

    public static int getWeeksAgo(int timestamp, int weeksAgo) {
        Date date = new Date(timestamp * 1000L);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.WEEK_OF_YEAR, -1 * weeksAgo);
        return (int) (cal.getTimeInMillis() / 1000);
    }

    public static int getMonthsAgo(int timestamp, int monthsAgo) {
        Date date = new Date(timestamp * 1000L);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, -1 * monthsAgo);
        return (int) (cal.getTimeInMillis() / 1000);
    }

    /**
     * Moves back daysAgo days and then sets midnight, so daysAgo 1 gives the start of yesterday.
     */
    public static String getDaysAgoBeginBigFormat(int daysAgo) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -1 * daysAgo);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return sdf.format(cal.getTime());
    }

    /**
     * Input that does not match "yyyy-MM-dd'T'HH:mm:ss" is returned unchanged after the stack
     * trace is printed.
     */
    public static String localToUTC(String localDateTime) {
        java.text.DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date value = null;
        try {
            value = formatter.parse(localDateTime);
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); //this format changeable
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatter.format(new Date(dateFormatter.format(value)).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return localDateTime;
    }

    /**
     * Counts whole calendar days from the timestamp's date to today, so a future timestamp gives a
     * negative count.
     */
    public static int getDaysAgo(int timestamp) {
        Date date = new Date(timestamp * 1000L);
        LocalDate d1 = new LocalDate(date);
        LocalDate d2 = new LocalDate();
        return Days.daysBetween(d1, d2).getDays();
    }

    /**
     * Weekday name in the default locale: the long form when full is true, the short form
     * otherwise.
     */
    public static String getDay(int timestamp, boolean full) {
        Date date = new Date(timestamp * 1000L);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.getDisplayName(Calendar.DAY_OF_WEEK, (full ? Calendar.LONG : Calendar.SHORT), Locale.getDefault());
    }

    /**
     * Appends the week number to weekTitle with no separator, so "W" and week 7 give "W7".
     * Numbering follows the default locale's week rules.
     */
    public static String getWeek(int timestamp, String weekTitle) {
        Date date = new Date(timestamp * 1000L);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return weekTitle + cal.get(Calendar.WEEK_OF_YEAR);
    }

    public static String getMonth(int timestamp, boolean full) {
        Date date = new Date(timestamp * 1000L);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.getDisplayName(Calendar.MONTH, (full ? Calendar.LONG : Calendar.SHORT), Locale.getDefault());
    }

    /**
     * Compares only the given Calendar field, so with Calendar.MONTH, January 2020 and January
     * 2021 count as the same.
     */
    public static boolean isSame(int timestamp1, int timestamp2, int field) {
        Date date1 = new Date(timestamp1 * 1000L);
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Date date2 = new Date(timestamp2 * 1000L);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return cal1.get(field) == cal2.get(field);
    }
}
