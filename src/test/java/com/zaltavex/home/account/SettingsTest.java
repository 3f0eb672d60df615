/*
 * Tests of MainActivity's Settings tab. They cover changing the password on PasswordActivity, the
 * metric switch as the feeder and pet screens show it, logging out, and the usage statistics
 * switch silencing the analytics events that ShadowFirebaseAnalytics records. settings opens
 * MainActivity for the stored user and selects the tab, and passwordScreen and save drive the
 * password screen. storeFeeder and the Cat insert put rows in the local database before
 * MainActivity opens, as the synchronisation would.
 */
package com.zaltavex.home.account;

import static com.zaltavex.home.account.Accounts.authToken;
import static com.zaltavex.home.account.Accounts.error;
import static com.zaltavex.home.account.Accounts.idle;
import static com.zaltavex.home.account.Accounts.next;
import static com.zaltavex.home.account.Accounts.open;
import static com.zaltavex.home.account.Accounts.openMain;
import static com.zaltavex.home.account.Accounts.settingsTab;
import static com.zaltavex.home.account.Accounts.shownAlert;
import static com.zaltavex.home.account.Accounts.string;
import static com.zaltavex.home.account.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.FeederActivity;
import com.zaltavex.home.activity.MainActivity;
import com.zaltavex.home.activity.PasswordActivity;
import com.zaltavex.home.activity.PetActivity;
import com.zaltavex.home.activity.WelcomeActivity;
import com.zaltavex.home.db.CatDbHelper;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.db.NotificationDbHelper;
import com.zaltavex.home.model.Cat;
import com.zaltavex.home.model.Feeder;
import com.zaltavex.home.model.Notification;
import com.zaltavex.home.util.PrefsUtil;
import com.zaltavex.home.util.UserUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** MainActivity on its Settings tab, for a stored user whose password is password1. */
    private static MainActivity settings() throws Exception {
        MainActivity main = openMain().get();
        settingsTab(main);
        return main;
    }

    private static PasswordActivity passwordScreen(MainActivity main) {
        main.findViewById(R.id.password_text).performClick();
        // The password screen is started by the click and is then taken through open.
        return open(PasswordActivity.class).get();
    }

    private static void save(PasswordActivity screen, String current, String password, String repeat) {
        type(screen, R.id.old_password_edittext, current);
        type(screen, R.id.new_password1_edittext, password);
        type(screen, R.id.new_password2_edittext, repeat);
        // Save is a menu item rather than a view, so it is clicked through the activity's shadow.
        shadowOf(screen).clickMenuItem(R.id.save);
    }

    @Test
    public void aChangedPasswordStoresTheNewTokenAndTheOldOneNoLongerSignsIn() throws Exception {
        // The sign-in JSON keeps the token from before the change, for the comparison below.
        JSONObject user = TestBackend.signIn();
        String email = user.getString("email");
        PasswordActivity screen = passwordScreen(settings());

        save(screen, "password1", "password2", "password2");

        // The success layout is the sign that the backend accepted the change. Only then is the
        // stored token read.
        TestBackend.waitUntil(() -> screen.findViewById(R.id.success_layout).getVisibility() == View.VISIBLE);
        String token = UserUtil.getUser(screen).getToken();
        // The stored token differs from the sign-in one and is the token the new password gets,
        // while the old password gets none.
        assertFalse(user.getString("token").equals(token));
        assertEquals(authToken(email, "password2"), token);
        assertNull(authToken(email, "password1"));
    }

    @Test
    public void aWrongCurrentPasswordOrRepeatIsRefused() throws Exception {
        JSONObject user = TestBackend.signIn();
        PasswordActivity screen = passwordScreen(settings());

        // The mismatched repeat is stopped on the screen, so no alert shows.
        save(screen, "password1", "password2", "password3");
        assertEquals(string(R.string.valid_passwords), String.valueOf(error(screen, R.id.new_password2_edittext)));
        assertNull(shownAlert());

        // A wrong current password passes the screen's checks and is refused only by the backend,
        // with the error_password alert.
        save(screen, "wrong-password", "password2", "password2");

        TestBackend.waitUntil(() -> shownAlert() != null);
        assertEquals(string(R.string.error_password), shownAlert());
        // After the refusal, both the stored token and the old password stay valid.
        assertEquals(user.getString("token"), UserUtil.getUser(screen).getToken());
        assertNotNull(authToken(user.getString("email"), "password1"));
    }

    /** A feeder as the synchronisation stores it, with the grams in its bowl. */
    private static void storeFeeder(int id, int bowlGrams) throws Exception {
        // The grams come from food_plate_level. The other fields are fixed values that a
        // synchronised feeder carries.
        new FeederDbHelper().addFeeder(new Feeder(new JSONObject().put("id", id).put("name", "Feeder " + id)
                .put("led_status", 2).put("product_id", "P" + id).put("current_food_mode", 1)
                .put("current_water_mode", 1).put("color", "FFFFFF").put("status", 2).put("is_online", true)
                .put("food_plate_level", bowlGrams)));
    }

    /** The bowl's weight on the feeder's screen and the weight on the pet's, as the user opens them now. */
    private static String weights(MainActivity main, int feederId, int catId) {
        // Both screens are opened from main after the switch was clicked, so each reads the unit
        // chosen at that moment.
        FeederActivity.startActivity(main, feederId);
        FeederActivity feeder = open(FeederActivity.class).get();
        PetActivity.startActivity(main, catId);
        PetActivity pet = open(PetActivity.class).get();
        // The result joins the bowl text, a comma and the pet's weight with its unit, for example
        // "85 g, 4.5Kg".
        return ((TextView) feeder.findViewById(R.id.dry_food_bowl_text)).getText() + ", "
                + ((TextView) pet.findViewById(R.id.weight_text)).getText()
                + ((TextView) pet.findViewById(R.id.weight_unit_text)).getText();
    }

    @Test
    public void theUnitsChosenInSettingsShowOnTheFeederAndPetScreens() throws Exception {
        TestBackend.signIn();
        storeFeeder(7, 85);
        // The weight is in grams: 4536 shows as 4.5Kg and as 10Lb below.
        new CatDbHelper().addCat(new Cat(new JSONObject().put("id", 9).put("name", "Tom").put("weight", 4536)));
        MainActivity main = settings();
        Switch metric = main.findViewById(R.id.metric_switch);
        // The device's country (US) starts on imperial.
        assertFalse(metric.isChecked());

        // The first click turns the metric unit on.
        metric.performClick();
        assertEquals("85 g, 4.5Kg", weights(main, 7, 9));

        // The second click turns it back to imperial. 85 g is about 2.998 oz, shown as "3 oz", and
        // 4536 g is 10 lb.
        metric.performClick();
        assertEquals("3 oz, 10Lb", weights(main, 7, 9));
    }

    @Test
    public void logOutEmptiesTheTablesBlanksTheTokenAndShowsWelcome() throws Exception {
        TestBackend.signIn();
        // A feeder row and a notification row exist before logout, so the empty tables afterwards
        // show that logout cleared them.
        storeFeeder(7, 0);
        new NotificationDbHelper().addNotification(new Notification(new JSONObject().put("id", 8).put("code", "NEW_CAT")));
        MainActivity main = settings();

        main.findViewById(R.id.logout_text).performClick();
        idle();

        assertNotNull(next(WelcomeActivity.class));
        // Logout finishes MainActivity as well as starting the welcome screen and removing the
        // stored user.
        assertTrue(main.isFinishing());
        assertFalse(UserUtil.isUserSaved(main));
        assertTrue(new FeederDbHelper().getAllFeeders().isEmpty());
        assertTrue(new NotificationDbHelper().getAllNotifications().isEmpty());
    }

    @Test
    @Config(shadows = ShadowFirebaseAnalytics.class)
    public void noEventIsLoggedOnceUsageStatisticsAreOff() throws Exception {
        TestBackend.signIn();
        // The list is static and shared by all tests, so it is emptied before this test's events.
        ShadowFirebaseAnalytics.EVENTS.clear();
        MainActivity main = settings();
        // Opening settings logs at least one event, which shows that the shadow records while
        // statistics are on.
        assertFalse(ShadowFirebaseAnalytics.EVENTS.isEmpty());
        Switch usage = main.findViewById(R.id.usage_stats_switch);
        assertTrue(usage.isChecked());

        usage.performClick();
        // Clearing after the switch click leaves only the events of the next action.
        ShadowFirebaseAnalytics.EVENTS.clear();
        // Opening the password screen must log nothing once statistics are off.
        passwordScreen(main);

        assertFalse(PrefsUtil.getUsageStats(main));
        assertTrue(ShadowFirebaseAnalytics.EVENTS.isEmpty());
    }
}
