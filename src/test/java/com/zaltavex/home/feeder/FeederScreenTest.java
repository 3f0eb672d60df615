/*
 * Robolectric tests of the feeder screen. Each test signs in a fresh user with one feeder through
 * the Feeders helper and patches device-side fields on the backend. It then opens FeederActivity
 * from Home and reads the screen's widgets directly. Where the app acts asynchronously (socket
 * STATUS messages, sync services, countdowns), TestBackend.waitUntil polls until the expected
 * state appears. Writes the app makes are checked by reading the feeder back from the backend with
 * stored().
 */
package com.zaltavex.home.feeder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.FeederActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeederScreenTest {

    /**
     * Reads a view's text as a String; the cast fails if the id names a view that is not a
     * TextView.
     */
    private static String text(FeederActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void feederScreenShowsTitleStatusLevelsModesAndFilterAlert() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        // The filter expiration is set one minute in the past, in epoch seconds, so the filter
        // alert must show. A food_level of 275 of the 1100 the stock holds gives the "25 %"
        // asserted below.
        feeders.device("{\"name\": \"Hall\", \"food_level\": 275, \"current_food_mode\": 2, \"current_water_mode\": 2,"
                + " \"filter_expiration\": " + (System.currentTimeMillis() / 1000 - 60) + "}");

        FeederActivity feeder = feeders.openFeeder();

        assertEquals("Hall", feeder.getTitle().toString());
        assertEquals(feeder.getString(R.string.online), text(feeder, R.id.connected_text));
        assertEquals("25 %", text(feeder, R.id.dry_food_text));
        // The same mode value 2 reads as a different label for food and for water, so each button
        // is checked on its own.
        assertEquals(feeder.getString(R.string.continuously), text(feeder, R.id.food_mode_button));
        assertEquals(feeder.getString(R.string.scheduled), text(feeder, R.id.water_mode_button));
        assertEquals(View.VISIBLE, feeder.findViewById(R.id.alert_text).getVisibility());
        assertEquals(feeder.getString(R.string.filter_alert), text(feeder, R.id.alert_text));
        // With no history posted, the chart is expected to stay hidden.
        assertEquals(View.GONE, feeder.findViewById(R.id.bar_chart).getVisibility());
    }

    @Test
    public void dropFoodSendsTheChosenAmountAndTheBowlShowsIt() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        FeederActivity feeder = feeders.openFeeder();
        // The socket is opened before the drop so that the feeder's STATUS message can reach the
        // screen.
        feeders.connectSocket();

        feeder.findViewById(R.id.drop_food_button).performClick();
        View sheet = Feeders.sheet();
        // 30 % of the 5..15 g range: 8 g.
        ((SeekBar) sheet.findViewById(R.id.food_seekbar)).setProgress(30);
        assertEquals(View.GONE, sheet.findViewById(R.id.overflow_text).getVisibility());
        sheet.findViewById(R.id.ok_button).performClick();

        // The feeder's STATUS on the user's socket refreshes the bowl: 8 of 15 g.
        ProgressBar bowl = feeder.findViewById(R.id.dry_food_bowl_progress);
        // Each poll first runs any SynchroService starts the app has queued and idles the main
        // looper, then checks the bowl. A checked exception becomes an AssertionError so the
        // condition lambda can raise it.
        TestBackend.waitUntil(() -> {
            try {
                Feeders.runServices();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // 8 g of the 15 g bowl is 53.3 %, shown as 53.
            return bowl.getProgress() == 53;
        });
        assertEquals(8, feeders.stored().getInt("food_plate_level"));
        // The stock, 1100 since no food_level was patched, must lose exactly the 8 g dropped.
        assertEquals(1100 - 8, feeders.stored().getInt("food_level"));
    }

    @Test
    public void anAmountAboveWhatTheBowlHoldsShowsOverflow() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        // 12 g already in the 15 g bowl leaves 3 g of room.
        feeders.device("{\"food_plate_level\": 12}");
        FeederActivity feeder = feeders.openFeeder();

        feeder.findViewById(R.id.drop_food_button).performClick();
        View sheet = Feeders.sheet();
        // 5 g is more than the 3 g left in the bowl.
        ((SeekBar) sheet.findViewById(R.id.food_seekbar)).setProgress(0);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.overflow_text).getVisibility());
    }

    @Test
    public void dropWaterCountsDownAndADropDuringTheWaitShowsTheTimeRemaining() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        FeederActivity feeder = feeders.openFeeder();
        Button button = feeder.findViewById(R.id.drop_water_button);

        button.performClick();
        // Once the drop is accepted, the label changes from the drop-water text to a countdown in
        // seconds, and the button stays disabled.
        TestBackend.waitUntil(() -> !button.getText().toString().equals(feeder.getString(R.string.drop_water)));
        assertFalse(button.isEnabled());
        int left = Integer.parseInt(button.getText().toString());
        // The 55 to 60 bound allows for seconds passing between the click and this read.
        assertTrue(left >= 55 && left <= 60);

        // Another screen of the same user drops water during the wait.
        FeederActivity again = org.robolectric.Robolectric.buildActivity(FeederActivity.class, feeder.getIntent()).setup().get();
        // This second FeederActivity is built from the same intent, so its drop meets the wait
        // already running on the backend.
        again.findViewById(R.id.drop_water_button).performClick();
        TestBackend.waitUntil(() -> Feeders.alert() != null);
        // The backend's time_remaining (under 60 s) plus one, in the TIME_REMAINING text.
        assertTrue(Feeders.alert(), Feeders.alert().matches("Please wait (5\\d|60) seconds and try again."));
        // After the refusal, the second screen's button is disabled as well.
        assertFalse(again.findViewById(R.id.drop_water_button).isEnabled());
    }

    @Test
    public void aLinkWithoutAUsableFeederIdClosesTheFeederScreen() throws Exception {
        // The app is launched first, but no feeder is created for these links.
        com.zaltavex.home.AppLauncher.launch();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Three links carry no usable id: no data at all, a feeder path without the id query, and
        // an id that is not a number. For each one, the built activity must already be finishing.
        for (String link : new String[]{null, "https://localhost/feeder", "https://localhost/feeder?id=kitchen"}) {
            android.content.Intent intent = new android.content.Intent(app, FeederActivity.class);
            intent.setData(link == null ? null : android.net.Uri.parse(link));
            assertTrue(link, org.robolectric.Robolectric.buildActivity(FeederActivity.class, intent).setup().get().isFinishing());
        }
    }
}
