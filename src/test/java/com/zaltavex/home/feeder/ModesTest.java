/*
 * Drives the feeder's food and water mode screens under Robolectric and checks what the backend
 * stores after each save. Each test signs in with a feeder and opens the feeder screen. It clicks
 * a mode button, takes the started screen from Feeders.start, selects a tab and idles the main
 * looper so the tab's posted work runs. Saving goes through the R.id.save menu item, and every
 * check of stored values waits first for the screen to finish. Time pickers are answered by
 * pickTime, which acts on the latest dialog, so it must come right after the click that opens one.
 */
package com.zaltavex.home.feeder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.FeederActivity;
import com.zaltavex.home.adapter.FoodModeScheduledListAdapter;
import com.zaltavex.home.util.DateUtil;
import com.zaltavex.home.view.TabModeView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModesTest {

    /**
     * Takes whatever dialog was shown last, so the cast fails if another dialog is newer.
     * updateTime only moves the picker; the positive-button click is what hands the time to the
     * screen's listener.
     */
    private static void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Turns the checked exception of Feeders.stored() into an AssertionError, so a failed read
     * shows up as a test failure.
     */
    private static JSONObject stored(Feeders feeders) {
        try {
            return feeders.stored();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The feeder's water mode screen, on its scheduled tab. */
    private static Activity waterScheduled(FeederActivity feeder) throws Exception {
        // The click starts the water screen as an intent, and Feeders.start returns that screen;
        // idling afterwards lets the tab switch settle before callers read views.
        feeder.findViewById(R.id.water_mode_button).performClick();
        Activity water = Feeders.start(feeder);
        ((TabModeView) water.findViewById(R.id.tab_mode)).select(TabModeView.MODE_SCHEDULED);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return water;
    }

    @Test
    public void scheduledPlansAreCheckedSavedWithTheModeAndReloadedThenContinuousMode() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        // Storing mode 0 first means the later 1 and 2 can only come from this test's saves.
        feeders.device("{\"current_food_mode\": 0}");
        FeederActivity feeder = feeders.openFeeder();
        feeder.findViewById(R.id.food_mode_button).performClick();
        Activity mode = Feeders.start(feeder);
        ((TabModeView) mode.findViewById(R.id.tab_mode)).select(TabModeView.MODE_SCHEDULED);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // One plan of 10 g is under the 15 g a day. It starts now, stored as the API's "HH:mm" and
        // shown in the device's style.
        mode.findViewById(R.id.add_fab).performClick();
        ListView list = mode.findViewById(R.id.food_schedule_list);
        String time = ((FoodModeScheduledListAdapter) list.getAdapter()).getList().get(0).getTime();
        // The adapter keeps the raw time, and the regex requires two-digit fields, e.g. "07:30".
        assertTrue(time, time.matches("\\d\\d:\\d\\d"));
        // The expected label is the raw time parsed as HH:mm and re-formatted in the device's
        // style, so "19:15" reads as 7:15 PM on a 12-hour locale.
        assertEquals(DateFormat.getTimeFormat(mode).format(new SimpleDateFormat("HH:mm").parse(time)),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.time_text)).getText().toString());
        shadowOf(mode).clickMenuItem(R.id.save);
        // The minimum-quantity text is a format string; comparing only what precedes its first "%"
        // checks the message whatever quantity is filled in.
        assertTrue(Feeders.alert(), Feeders.alert().startsWith(mode.getString(R.string.minimum_daily_quantity).split("%")[0]));

        // A second plan at the same time collides.
        mode.findViewById(R.id.add_fab).performClick();
        shadowOf(mode).clickMenuItem(R.id.save);
        assertEquals(mode.getString(R.string.time_collision), Feeders.alert());

        // The list is looked up again, and a fresh row is built with a null convertView, so the
        // click reaches that row's time field; 07:30 and 19:15 clear the collision and make 20 g a
        // day.
        list = mode.findViewById(R.id.food_schedule_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.time_text).performClick();
        pickTime(7, 30);
        list = mode.findViewById(R.id.food_schedule_list);
        list.getAdapter().getView(1, null, list).findViewById(R.id.time_text).performClick();
        pickTime(19, 15);

        // 20 g a day asks for the low-food confirmation first.
        shadowOf(mode).clickMenuItem(R.id.save);
        assertEquals(mode.getString(R.string.low_food_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the low-food dialog lets the save go on; once the screen finishes, the
        // backend's mode is 1, the scheduled one.
        TestBackend.waitUntil(mode::isFinishing);
        assertEquals(1, stored(feeders).getInt("current_food_mode"));

        // A new screen loads the plans from the backend.
        Activity reload = Robolectric.buildActivity(mode.getClass(), mode.getIntent()).setup().get();
        ListView reloaded = reload.findViewById(R.id.food_schedule_list);
        // The adapter is set only after the backend answers, so the condition checks for null
        // before counting.
        TestBackend.waitUntil(() -> reloaded.getAdapter() != null && reloaded.getAdapter().getCount() == 2);
        assertEquals(2, reloaded.getAdapter().getCount());

        ((TabModeView) reload.findViewById(R.id.tab_mode)).select(TabModeView.MODE_CONTINUOUSLY);
        shadowOf(reload).clickMenuItem(R.id.save);
        TestBackend.waitUntil(reload::isFinishing);
        // Continuous mode is stored as 2; a water mode of 2 below means scheduled instead.
        assertEquals(2, stored(feeders).getInt("current_food_mode"));
    }

    @Test
    public void savingWithoutNetworkShowsTheNetworkError() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        FeederActivity feeder = feeders.openFeeder();
        feeder.findViewById(R.id.food_mode_button).performClick();
        Activity mode = Feeders.start(feeder);
        ((TabModeView) mode.findViewById(R.id.tab_mode)).select(TabModeView.MODE_SCHEDULED);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        mode.findViewById(R.id.add_fab).performClick();
        mode.findViewById(R.id.add_fab).performClick();
        for (int row = 0; row < 2; row++) {
            ListView list = mode.findViewById(R.id.food_schedule_list);
            list.getAdapter().getView(row, null, list).findViewById(R.id.time_text).performClick();
            // Row 0 gets 07:30 and row 1 gets 19:30, so the two plans do not collide.
            pickTime(7 + 12 * row, 30);
        }

        // First the plans' request meets no network, then also the mode's, which goes first.
        for (String path : new String[]{"fp_scheduled/", ""}) {
            // The path is appended after the feeder id, so "" drops the feeder's own endpoint and
            // "fp_scheduled/" only its plans.
            TestBackend.drop("close", feeders.user, "/api/catspads/" + feeders.id() + "/" + path);
            shadowOf(mode).clickMenuItem(R.id.save);
            AlertDialog lowFood = ShadowAlertDialog.getLatestAlertDialog();
            lowFood.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The error alert replaces the low-food dialog, so the test waits until the latest
            // dialog is a different one before reading it.
            TestBackend.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != lowFood);
            assertEquals(mode.getString(R.string.error_network), Feeders.alert());
        }
        // Neither failed save finished the screen, so the user can retry.
        assertFalse(mode.isFinishing());
    }

    @Test
    public void waterModeScheduledKeepsFiveHoursAndIsSavedAndShown() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        FeederActivity feeder = feeders.openFeeder();
        Activity water = waterScheduled(feeder);
        // The start picker is opened first, and pickTime answers it.
        water.findViewById(R.id.activation_time_layout).performClick();
        // Starting at 21:00 pushes the 23:00 end to 02:00.
        pickTime(21, 0);
        shadowOf(water).clickMenuItem(R.id.save);
        TestBackend.waitUntil(water::isFinishing);

        assertEquals(2, stored(feeders).getInt("current_water_mode"));
        JSONObject plan = new JSONObject(TestBackend.call("GET", "control/catspads/" + feeders.id() + "/wp_scheduled/", null));
        assertEquals("21:00", plan.getString("start_time"));
        // 21:00 plus the kept five hours is 02:00 the next day, stored as "HH:mm".
        assertEquals("02:00", plan.getString("end_time"));

        // A new feeder screen built from the same intent has to load the water mode from the
        // backend before its button reads "scheduled".
        FeederActivity shown = Robolectric.buildActivity(FeederActivity.class, feeder.getIntent()).setup().get();
        TestBackend.waitUntil(() -> shown.getString(R.string.scheduled).equals(((TextView) shown.findViewById(R.id.water_mode_button)).getText().toString()));
    }

    @Test
    public void waterModeKeepsFiveHoursAfterAnEndBeforeFiveInTheMorning() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        Activity water = waterScheduled(feeders.openFeeder());

        // Start 01:00, then an end at 03:00 pulls the start back to 22:00.
        water.findViewById(R.id.activation_time_layout).performClick();
        // With the start at 01:00, an end at 03:00 leaves only two hours, so the start moves to
        // 03:00 minus 5 h, that is 22:00.
        pickTime(1, 0);
        water.findViewById(R.id.desactivation_time_layout).performClick();
        pickTime(3, 0);
        // Expected texts go through DateUtil.getLocaleTime, so they match the device's time style.
        assertEquals(DateUtil.getLocaleTime(water, "22:00"), ((TextView) water.findViewById(R.id.activation_time_text)).getText().toString());
        // A start at 02:00 pushes the end to 07:00.
        water.findViewById(R.id.activation_time_layout).performClick();
        pickTime(2, 0);
        // A start at 02:00 moves the end to 02:00 plus 5 h, that is 07:00.
        assertEquals(DateUtil.getLocaleTime(water, "07:00"), ((TextView) water.findViewById(R.id.desactivation_time_text)).getText().toString());
    }
}
