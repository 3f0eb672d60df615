/*
 * Checks the day's food report on the feeder screen. Meals are posted as distributions at chosen
 * times, then the screen's today value and progress bar are read. The bar's maximum is the daily
 * average over the seven days before today, and its progress is the food given today.
 */
package com.zaltavex.home.feeder;

import static org.junit.Assert.assertEquals;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.FeederActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class FoodReportTest {

    /** A meal the feeder gave by itself, at the time (epoch s). */
    private static void distributed(Feeders feeders, long time, int food) throws Exception {
        // Posts one distribution with the time in epoch seconds and the food in grams.
        TestBackend.call("POST", "control/catspads/" + feeders.id() + "/distribution",
                "{\"time\": " + time + ", \"food\": " + food + "}");
    }

    /**
     * Returns epoch seconds for the 12 o'clock hour a given number of days before now, in local
     * time. Minutes, seconds and milliseconds keep their current values.
     */
    private static long daysAgoAtNoon(int days) {
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DAY_OF_YEAR, -days);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        return noon.getTimeInMillis() / 1000;
    }

    @Test
    public void foodTodayIsShownAgainstTheAverageOfTheSevenDaysBefore() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        // 70 g in the 7 days before today (10 g a day), 50 g before them, 6 g today.
        distributed(feeders, daysAgoAtNoon(1), 30);
        // Day 7 is the oldest day still averaged: 30 + 40 = 70 g over 7 days gives 10 g a day.
        distributed(feeders, daysAgoAtNoon(7), 40);
        // Day 8 falls outside the window, so its 50 g must not change the maximum.
        distributed(feeders, daysAgoAtNoon(8), 50);
        // Two seconds back, so this meal is already in the past.
        distributed(feeders, System.currentTimeMillis() / 1000 - 2, 6);

        FeederActivity feeder = feeders.openFeeder();
        TextView today = feeder.findViewById(R.id.value_text);
        TestBackend.waitUntil(() -> today.getText().length() > 0);

        // The host's en-US locale shows ounces: 6 g.
        assertEquals("0.21oz", today.getText().toString());
        ProgressBar bar = feeder.findViewById(R.id.food_progress);
        // The maximum is the average of 10 g; the progress is today's 6 g.
        assertEquals(10, bar.getMax());
        assertEquals(6, bar.getProgress());
    }
}
