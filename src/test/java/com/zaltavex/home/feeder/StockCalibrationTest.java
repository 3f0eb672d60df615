package com.zaltavex.home.feeder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.CalibrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StockCalibrationTest {

    /** The feeder's settings, with the user's socket open. */
    private static Activity settings(Feeders feeders) throws Exception {
        Activity settings = feeders.openSettings();
        feeders.connectSocket();
        return settings;
    }

    /** The calibration screen, from the feeder's settings. */
    private static Activity open(Activity settings) throws Exception {
        settings.findViewById(R.id.calibrate_stock_button).performClick();
        return Feeders.start(settings);
    }

    /** The text of the step shown (the first text of the step's layout). */
    private static String step(Activity calibration) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) calibration.findViewById(R.id.content)).getChildAt(0);
        return ((TextView) layout.getChildAt(0)).getText().toString();
    }

    private static void waitForStep(Activity calibration, int text) throws InterruptedException {
        TestBackend.waitUntil(() -> calibration.getString(text).equals(step(calibration)));
    }

    private static void click(Activity calibration, int button) {
        calibration.findViewById(button).performClick();
    }

    /** From the first step to the measure of the filled stock, 10 s after the user says it is filled. */
    private static void resetAndFill(Activity calibration) throws InterruptedException {
        waitForStep(calibration, R.string.layout_calibration_stock_init_text);
        click(calibration, R.id.next_button);
        // The feeder answers the reset with CALIB_STOCK_RESULT.
        waitForStep(calibration, R.string.layout_calibration_fill_stock_text);
        click(calibration, R.id.next_button);
        assertEquals(calibration.getString(R.string.layout_calibration_loading_text), step(calibration));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    }

    private static int maxFoodLevel(Feeders feeders) {
        try {
            return feeders.stored().getInt("max_food_level");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void stockCalibrationSavesTheMeasuredStockAsMaxFoodLevel() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        feeders.device("{\"food_level\": 1240}");
        Activity calibration = open(settings(feeders));

        resetAndFill(calibration);
        // The feeder's STATUS gives 1240: a full stock, saved on the backend; then Next ends.
        waitForStep(calibration, R.string.layout_calibration_end_text);
        TestBackend.waitUntil(() -> calibration.findViewById(R.id.next_button).isEnabled());
        assertEquals(1240, maxFoodLevel(feeders));
        click(calibration, R.id.next_button);
        assertEquals(Activity.RESULT_OK, shadowOf(calibration).getResultCode());
        assertTrue(calibration.isFinishing());
    }

    @Test
    public void aReadingUnder900AsksWhetherTheStockIsFull() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        feeders.device("{\"food_level\": 850}");
        Activity settings = settings(feeders);
        Activity calibration = open(settings);

        // "Full" keeps the reading.
        resetAndFill(calibration);
        waitForStep(calibration, R.string.layout_calibration_confirm_max_text);
        click(calibration, R.id.max_button);
        TestBackend.waitUntil(() -> maxFoodLevel(feeders) == 850);
        TestBackend.waitUntil(() -> calibration.findViewById(R.id.next_button).isEnabled());

        // "Not full" sends nothing: the end view's button is enabled at once.
        feeders.device("{\"food_level\": 600}");
        Activity again = open(settings);
        resetAndFill(again);
        waitForStep(again, R.string.layout_calibration_confirm_max_text);
        click(again, R.id.not_max_button);
        waitForStep(again, R.string.layout_calibration_end_text);
        assertTrue(again.findViewById(R.id.next_button).isEnabled());
        assertEquals(850, maxFoodLevel(feeders));
    }

    @Test
    public void aFeederThatDoesNotAnswerShowsTheErrorViewWithItsCode() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        feeders.device("{\"status\": 0}");
        Activity calibration = open(settings(feeders));

        // No CALIB_STOCK_RESULT after the reset: 22 (socket connected).
        click(calibration, R.id.next_button);
        Feeders.timeOut();
        TestBackend.waitUntil(() -> calibration.getString(R.string.calibration_error, 22).equals(step(calibration)));
        // "Contact" writes to customer service with the account, the feeder and the code.
        Intent mail = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail";
        mailApp.activityInfo.name = "mail.Compose";
        shadowOf(calibration.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        click(calibration, R.id.contact_button);
        Intent sent = shadowOf(calibration).getNextStartedActivity();
        assertEquals(calibration.getString(R.string.mail_template, feeders.user.getString("email"),
                feeders.feeder.getString("product_id"), "22"), sent.getStringExtra(Intent.EXTRA_TEXT));

        // Try again, with the feeder back for the reset but silent for the measure: 41.
        click(calibration, R.id.try_again_button);
        feeders.device("{\"status\": 2}");
        waitForStep(calibration, R.string.layout_calibration_stock_init_text);
        click(calibration, R.id.next_button);
        waitForStep(calibration, R.string.layout_calibration_fill_stock_text);
        feeders.device("{\"status\": 0}");
        click(calibration, R.id.next_button);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Feeders.timeOut();
        TestBackend.waitUntil(() -> calibration.getString(R.string.calibration_error, 41).equals(step(calibration)));

        // A feeder the backend no longer gives this user: the HTTP status is the code.
        click(calibration, R.id.try_again_button);
        feeders.device("{\"owners\": []}");
        click(calibration, R.id.next_button);
        TestBackend.waitUntil(() -> calibration.getString(R.string.calibration_error, 404).equals(step(calibration)));
        // The wait for the feeder's answer still runs out later; the error view stays.
        Feeders.timeOut();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(calibration.getString(R.string.calibration_error, 404), step(calibration));
        // Try again still leaves it.
        click(calibration, R.id.try_again_button);
        waitForStep(calibration, R.string.layout_calibration_stock_init_text);
    }

    /** The calibration with the cover (CalibrationActivity), from the feeder's settings. */
    private static Activity withCover(Activity settings, Feeders feeders) throws Exception {
        CalibrationActivity.startActivity(settings, feeders.id());
        Activity calibration = Feeders.start(settings);
        click(calibration, R.id.next_button);
        waitForStep(calibration, R.string.layout_calibration_put_cover_text);
        return calibration;
    }

    private static boolean at(Activity calibration, String step) {
        try {
            Field field = CalibrationActivity.class.getDeclaredField("currentStep");
            field.setAccessible(true);
            return step.equals(String.valueOf(field.get(calibration)));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets time pass until the step that the next reading leads to (a reading posts the next one from the socket's thread). */
    private static void measure(java.util.function.BooleanSupplier next) throws InterruptedException {
        for (int i = 0; i < 3000 && !next.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(10);
        }
        assertTrue(next.getAsBoolean());
    }

    @Test
    public void withTheCoverAMeasureThatTimesOutShowsItsCodeAndTryAgainLeavesASecondError() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        Activity calibration = withCover(settings(feeders), feeders);

        feeders.device("{\"status\": 0}");
        click(calibration, R.id.next_button);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Feeders.timeOut();
        TestBackend.waitUntil(() -> calibration.getString(R.string.calibration_error, 44).equals(step(calibration)));

        // The reset refused (404), then its wait runs out: try again goes back to the start.
        click(calibration, R.id.try_again_button);
        feeders.device("{\"owners\": []}");
        click(calibration, R.id.next_button);
        TestBackend.waitUntil(() -> calibration.getString(R.string.calibration_error, 404).equals(step(calibration)));
        Feeders.timeOut();
        click(calibration, R.id.try_again_button);
        assertTrue(at(calibration, "STEP_INIT"));
    }

    @Test
    public void withTheCoverAThirdReadingUnder900IsSavedWhenTheStockIsSaidNotFull() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        feeders.device("{\"food_level\": 400}");
        Activity calibration = withCover(settings(feeders), feeders);
        click(calibration, R.id.next_button);
        measure(() -> at(calibration, "STEP_RESET_AGAIN_M2"));
        measure(() -> calibration.getString(R.string.layout_calibration_fill_stock_text).equals(step(calibration)));

        // Filled: 850, then 1000 (unstable), then 850 again.
        feeders.device("{\"food_level\": 850}");
        click(calibration, R.id.next_button);
        measure(() -> at(calibration, "STEP_FULL_STOCK_M2"));
        feeders.device("{\"food_level\": 1000}");
        measure(() -> at(calibration, "STEP_FULL_STOCK_M3"));
        feeders.device("{\"food_level\": 850}");
        measure(() -> calibration.getString(R.string.layout_calibration_confirm_max_text).equals(step(calibration)));
        click(calibration, R.id.not_max_button);
        TestBackend.waitUntil(() -> maxFoodLevel(feeders) == 850);
    }
}
