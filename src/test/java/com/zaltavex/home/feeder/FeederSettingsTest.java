/*
 * Robolectric tests of the feeder's settings and calibration screens, and of the intensity slider
 * view. Most tests sign in a user with one feeder and open the settings through the feeder
 * screen's menu. After a click, they poll the backend with stored() until the change lands, and
 * they also check the local FeederDbHelper copy where the app keeps one. Failure paths (empty
 * name, offline feeder, plate not empty, calibration timeout, refused request) are driven by
 * patching device fields. Feeders.timeOut is used too: it cancels the app's wait timer and fires
 * the waiting listener's timeout at once.
 */
package com.zaltavex.home.feeder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.CalibrationPlateActivity;
import com.zaltavex.home.activity.FeederActivity;
import com.zaltavex.home.activity.FeederSettingsActivity;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.view.SeekIntensityView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FeederSettingsTest {

    /**
     * Goes from Home to the feeder screen, clicks the settings menu item, then builds the activity
     * that was started. The cast fails if the menu starts anything other than
     * FeederSettingsActivity.
     */
    private static FeederSettingsActivity openSettings(Feeders feeders) throws Exception {
        FeederActivity feeder = feeders.openFeeder();
        shadowOf(feeder).clickMenuItem(R.id.settings);
        return (FeederSettingsActivity) Feeders.start(feeder);
    }

    /**
     * Compares string forms, so an Integer such as 54 matches the stored number and a missing key
     * (opt gives null) reads as "null". Checked exceptions become AssertionError so the check can
     * run inside a waitUntil lambda.
     */
    private static boolean stored(Feeders feeders, String key, Object value) {
        try {
            return String.valueOf(value).equals(String.valueOf(feeders.stored().opt(key)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void renameAFeederOnTheBackendAndAnEmptyNameShowsValidName() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        FeederSettingsActivity settings = openSettings(feeders);
        // Clicking the name field starts a separate editing activity, built on the next line.
        settings.findViewById(R.id.name_edittext).performClick();
        Activity name = Feeders.start(settings);
        EditText field = name.findViewById(R.id.name_edittext);

        field.setText("");
        shadowOf(name).clickMenuItem(R.id.save);
        // An empty name is refused with the valid_name error on the field, and the screen stays
        // open.
        assertEquals(name.getString(R.string.valid_name), String.valueOf(field.getError()));

        field.setText("Living room");
        shadowOf(name).clickMenuItem(R.id.save);
        // A valid name makes the screen finish after saving, and the new name is expected both on
        // the backend and in the local database.
        TestBackend.waitUntil(name::isFinishing);
        assertEquals("Living room", feeders.stored().getString("name"));
        assertEquals("Living room", new FeederDbHelper().getFeeder(feeders.id()).getName());
    }

    @Test
    public void ledColourAndBrightnessAreStoredAndAnOfflineFeederShowsTheOfflineText() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        FeederSettingsActivity settings = openSettings(feeders);

        settings.findViewById(R.id.color_button).performClick();
        View sheet = Feeders.sheet();
        sheet.findViewById(R.id.green_view).performClick();
        // A colour click is sent with no confirm button; the test waits until the backend holds
        // it.
        TestBackend.waitUntil(() -> stored(feeders, "color", "32FF00"));
        sheet.findViewById(R.id.brightness_3).performClick();
        // Brightness level 3 is stored as led_status 54 on the backend. The local copy is polled
        // separately because it may update later.
        TestBackend.waitUntil(() -> stored(feeders, "led_status", 54));
        int id = feeders.id();
        TestBackend.waitUntil(() -> new FeederDbHelper().getFeeder(id).getLedStatus() == 54);
        // While the feeder is online, neither change raises an alert.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // The feeder is marked offline on the backend, and settings are opened again so that the
        // new screen sees the change.
        feeders.device("{\"status\": 0, \"is_online\": false}");
        FeederSettingsActivity offline = openSettings(feeders);
        offline.findViewById(R.id.color_button).performClick();
        Feeders.sheet().findViewById(R.id.purple_view).performClick();
        // The offline feeder shows the offline notice, yet the wait below shows that the colour
        // still reaches the backend.
        assertEquals(offline.getString(R.string.edit_feeder_offline_text), Feeders.alert());
        TestBackend.waitUntil(() -> stored(feeders, "color", "5A00FF"));
    }

    @Test
    public void filterReminderIsScheduledThenRemoved() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        FeederSettingsActivity settings = openSettings(feeders);
        settings.findViewById(R.id.maintenance_edittext).performClick();
        Activity filter = Feeders.start(settings);
        TextView deadline = filter.findViewById(R.id.filter_deadline);
        assertEquals(filter.getString(R.string.filter_no_reminder), deadline.getText().toString());

        filter.findViewById(R.id.schedule_reminder_button).performClick();
        // The time is read before the reminder is chosen, so the app's deadline can only be the
        // same or later.
        long now = System.currentTimeMillis() / 1000;
        Feeders.sheet().findViewById(R.id.short_reminder_button).performClick();
        TestBackend.waitUntil(() -> feederExpiration(feeders) > 0);
        // The short reminder puts filter_expiration 15 days (1 296 000 s) after the click, within
        // 5 s for the time the call takes.
        assertTrue(Math.abs(feederExpiration(feeders) - now - TimeUnit.DAYS.toSeconds(15)) < 5);
        TestBackend.waitUntil(() -> !deadline.getText().toString().equals(filter.getString(R.string.filter_no_reminder)));

        filter.findViewById(R.id.remove_reminder_button).performClick();
        // Removal resets filter_expiration to 0 on the backend, and the deadline text returns to
        // the no-reminder text.
        TestBackend.waitUntil(() -> feederExpiration(feeders) == 0);
        TestBackend.waitUntil(() -> deadline.getText().toString().equals(filter.getString(R.string.filter_no_reminder)));
    }

    /**
     * optLong gives 0 when the key is absent, so 0 covers both a removed reminder and one never
     * set.
     */
    private static long feederExpiration(Feeders feeders) {
        try {
            return feeders.stored().optLong("filter_expiration");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void removeAFeederDeletesItOnTheBackendAndLocally() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        FeederSettingsActivity settings = openSettings(feeders);

        settings.findViewById(R.id.remove_feeder_button).performClick();
        // Confirms the removal dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitUntil(settings::isFinishing);
        // The backend's list of feeders for the user's email must be empty, and the local row must
        // be gone.
        assertEquals("[]", TestBackend.call("GET", "control/catspads/of/" + feeders.user.getString("email"), null));
        assertEquals(null, new FeederDbHelper().getFeeder(feeders.id()));
    }

    @Test
    public void plateCalibrationSucceedsOnTheFeedersStatusAndTimesOutWithoutIt() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        // The plate holds 4 g before calibration; a successful calibration must bring it to 0.
        feeders.device("{\"food_plate_level\": 4}");
        FeederSettingsActivity settings = openSettings(feeders);
        // The socket opens before OK, so the feeder's STATUS answer can reach the waiting sheet.
        feeders.connectSocket();

        settings.findViewById(R.id.calibrate_plate_button).performClick();
        View sheet = Feeders.sheet();
        sheet.findViewById(R.id.ok_button).performClick();
        TestBackend.waitUntil(() -> sheet.findViewById(R.id.success_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, feeders.stored().getInt("food_plate_level"));

        settings.findViewById(R.id.calibrate_plate_button).performClick();
        View again = Feeders.sheet();
        // With status 0 set on the device, the second calibration gets no answer. timeOut then
        // runs what the expired timer would run.
        feeders.device("{\"status\": 0}");
        again.findViewById(R.id.ok_button).performClick();
        Feeders.timeOut();
        TestBackend.waitUntil(() -> Feeders.alert() != null);
        assertEquals(settings.getString(R.string.error_timeout), Feeders.alert());
        // After the timeout alert, the second sheet is no longer shown.
        assertFalse(again.isShown());
    }

    @Test
    public void anIntensitySliderGivesTheIntensityOfItsRangeOnRelease() {
        SeekIntensityView view = new SeekIntensityView(RuntimeEnvironment.getApplication());
        SeekBar bar = view.findViewById(R.id.food_seekbar);
        // The seekbar's progress 0..100 maps onto 20..80, so full progress 100 gives 80.
        view.setMinMax(20, 80);
        bar.setProgress(100);
        // Released before any listener is set, then with one.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        int[] selected = new int[1];
        view.setOnSeekBarChangeListener(value -> selected[0] = value);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(80, view.getValue());
        // The listener receives the same value that getValue reports.
        assertEquals(80, selected[0]);
    }

    @Test
    public void thePlateScreenOffersOkAgainAfterAFailedValueATimeoutOrAFailedRequest() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        FeederActivity feeder = feeders.openFeeder();
        feeders.connectSocket();
        // Opens the plate screen for this feeder directly from the feeder screen.
        CalibrationPlateActivity.startActivity(feeder, feeders.id());
        Activity plate = Feeders.start(feeder);
        View ok = plate.findViewById(R.id.ok_button);
        View progress = plate.findViewById(R.id.progress);

        // The feeder reads a plate that is not empty.
        feeders.device("{\"status\": 0}");
        ok.performClick();
        // A STATUS message with FLPVL 2, sent through the backend's send call for the user's
        // email, is the reading of a plate that is not empty.
        TestBackend.call("POST", "control/send/" + feeders.user.getString("email"), "{\"code\": \"STATUS\", \"data\": {\"FLPVL\": 2}}");
        TestBackend.waitUntil(() -> ok.getVisibility() == View.VISIBLE && progress.getVisibility() == View.GONE);

        ok.performClick();
        // Second failure: the wait timer runs out with no answer.
        Feeders.timeOut();
        TestBackend.waitUntil(() -> ok.getVisibility() == View.VISIBLE && progress.getVisibility() == View.GONE);
        assertEquals(plate.getString(R.string.error_timeout), Feeders.alert());

        // A feeder the backend no longer gives this user: the request fails.
        feeders.device("{\"owners\": []}");
        ok.performClick();
        // All three failures end in the same state, with OK visible and the progress gone, so the
        // user can try again.
        TestBackend.waitUntil(() -> ok.getVisibility() == View.VISIBLE && progress.getVisibility() == View.GONE);
    }
}
