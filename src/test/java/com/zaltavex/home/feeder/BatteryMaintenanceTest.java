/*
 * A test that confirming battery maintenance from a DISCHARGE_ALL_COUNTDOWN notification tells the
 * backend and removes that feeder's countdowns. They go from the backend, the local notification
 * table and MainActivity's list, while a food alert for the same feeder and a countdown for
 * another feeder stay. notify adds notifications through the backend's control endpoint, and codes
 * reads them back as compact strings. The Feeders helpers sign in with a feeder, open
 * MainActivity, tap list entries and return the sheet that opens.
 */
package com.zaltavex.home.feeder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A screen tall enough for the notification list under the feeder's page.
@Config(qualifiers = "h1600dp")
@RunWith(RobolectricTestRunner.class)
public class BatteryMaintenanceTest {

    /** A notification the backend gives the user (its list entry), with the feeder of catspad. */
    private static void notify(Feeders feeders, String code, String data) throws Exception {
        // The body is built as text, so data must already be JSON. It is inserted unquoted under
        // "data".
        TestBackend.call("POST", "control/social/notify/" + feeders.user.getString("email"),
                "{\"code\": \"" + code + "\", \"data\": " + data + "}");
    }

    /** The codes of the user's notifications on the backend, oldest first. */
    private static String codes(Feeders feeders) {
        // Each notification becomes its code followed directly by its catspad id, with spaces
        // between entries, for example "DISCHARGE_ALL_COUNTDOWN999999 ERROR_FOOD_LOW12". trim
        // drops the last space.
        try {
            JSONArray list = new JSONArray(TestBackend.call("GET", "control/social/notifications/" + feeders.user.getString("email"), null));
            StringBuilder codes = new StringBuilder();
            for (int i = 0; i < list.length(); i++) {
                JSONObject notification = list.getJSONObject(i);
                codes.append(notification.getString("code")).append(notification.getJSONObject("data").getInt("catspad")).append(' ');
            }
            return codes.toString().trim();
        } catch (Exception e) {
            // codes declares no checked exception, so it can be used inside the waitUntil
            // condition; any failure becomes an AssertionError.
            throw new AssertionError(e);
        }
    }

    @Test
    public void confirmingFromTheCountdownNotificationTellsTheBackendAndDeletesThatFeedersCountdowns() throws Exception {
        Feeders feeders = Feeders.signInWithFeeder();
        int id = feeders.id();
        // This countdown belongs to another feeder id and must survive the confirmation.
        notify(feeders, "DISCHARGE_ALL_COUNTDOWN", "{\"catspad\": 999999, \"count\": 1}");
        // This notification is for the same feeder but is not a countdown, so it must also
        // survive.
        notify(feeders, "ERROR_FOOD_LOW", "{\"catspad\": " + id + "}");
        // The feeder gets two countdowns, with counts 1 and 3.
        notify(feeders, "DISCHARGE_ALL_COUNTDOWN", "{\"catspad\": " + id + ", \"count\": 1}");
        notify(feeders, "DISCHARGE_ALL_COUNTDOWN", "{\"catspad\": " + id + ", \"count\": 3}");

        MainActivity main = Feeders.launchMain();
        ListView list = main.findViewById(R.id.notifications_list);
        // The list is read only once all four notifications are in it.
        TestBackend.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

        // The newest first: the third reminder. Postpone only closes the sheet.
        Feeders.tap(list, 0);
        View sheet = Feeders.sheet();
        // The newest entry is the count 3 reminder, so the many-times text is formatted with 3.
        assertEquals(main.getString(R.string.battery_postpone_description_many, 3),
                ((TextView) sheet.findViewById(R.id.postpone_description_text)).getText().toString());
        sheet.findViewById(R.id.postpone_button).performClick();
        // The same entry is still first after postponing, which shows that postponing changed
        // nothing. Confirming is the second tap's OK.
        Feeders.tap(list, 0);
        Feeders.sheet().findViewById(R.id.ok_button).performClick();

        // Both countdowns of this feeder are deleted, on the backend and here; the others stay.
        String left = "DISCHARGE_ALL_COUNTDOWN999999 ERROR_FOOD_LOW" + id;
        TestBackend.waitUntil(() -> left.equals(codes(feeders)));
        // The feeder that the helpers store must carry the battery_maintenance_confirmed field.
        assertTrue(feeders.stored().has("battery_maintenance_confirmed"));
        // The local table keeps the same two notifications as the backend.
        TestBackend.waitUntil(() -> new com.zaltavex.home.db.NotificationDbHelper().getAllNotifications().size() == 2);
        // The list shows the same two entries.
        TestBackend.waitUntil(() -> list.getAdapter().getCount() == 2);
    }
}
