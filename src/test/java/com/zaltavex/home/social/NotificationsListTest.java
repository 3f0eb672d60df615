/*
 * Tests the Home tab's notification list: row titles and texts, what a tap opens, swipe to delete,
 * clear all, and the actions for a cat event and a filter reminder. Notifications are created on
 * the backend with Social.notify before the main screen launches. The start syncs fill the list,
 * and each test waits until every notification is read before touching rows. Results are checked
 * on screen and through notificationIds, which reads the remaining ids back from the backend.
 */
package com.zaltavex.home.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltavex.home.AppLauncher;
import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.FilterMaintenanceActivity;
import com.zaltavex.home.activity.PetActivity;
import com.zaltavex.home.activity.ShareActivity;
import com.zaltavex.home.db.CatDbHelper;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.model.Notification;
import com.zaltavex.home.util.NotificationUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationsListTest {

    @Test
    public void tapActsSwipeDeletesOneAndClearAllDeletesTheRest() throws Exception {
        JSONObject me = TestBackend.signIn();
        // The returned notification is kept for its id, which is the only one left after the
        // swipe.
        JSONObject accepted = Social.notify(me, "SHARE_GUEST_ACCEPTED",
                new JSONObject().put("id", 1).put("email", "friend@example.com").put("status", "A"));
        // The catspad 999999 is a feeder that is never stored here, so tapping this row opens
        // nothing.
        Social.notify(me, "UPDATE_SUCCESS", new JSONObject().put("catspad", 999999));
        Activity main = AppLauncher.launchMain();
        AppLauncher.runSyncs();
        ListView list = main.findViewById(R.id.notifications_list);
        TestBackend.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The other syncs of the start redraw the Home tab when their replies land: let them land
        // (the notifications are marked read last) before a swipe.
        TestBackend.waitUntil(() -> Social.unread(me) == 0);
        // Social.frame is called fifty times, 10 ms apart, about half a second, so pending redraws
        // land before rows are read by position.
        for (int i = 0; i < 50; i++) {
            Social.frame();
            Thread.sleep(10);
        }

        // Newest first; the title comes from the code (share codes: the sharing title).
        assertEquals(main.getString(R.string.share),
                ((TextView) list.getChildAt(1).findViewById(R.id.notification_title)).getText().toString());
        // The description is built from the email in the notification's data.
        assertEquals("friend@example.com has accepted your invitation.",
                ((TextView) list.getChildAt(1).findViewById(R.id.notification_description)).getText().toString());

        // A share outcome opens the sharing screen; a feeder that is not stored here does nothing.
        Social.tap(list, 1);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        Social.tap(list, 0);
        // Row 0 is the newer UPDATE_SUCCESS for the feeder that is not stored, so nothing is
        // started.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Swipe the newest row sideways; the next touch on the list confirms it (and is no tap).
        float y = Social.middle(list, 0);
        // A drag from x = 10 to 40% and then 90% of the list's width at one row's height, released
        // at 90%, sweeps most of the row sideways.
        Social.touch(list, MotionEvent.ACTION_DOWN, 10, y);
        Social.touch(list, MotionEvent.ACTION_MOVE, list.getWidth() * 0.4f, y);
        Social.touch(list, MotionEvent.ACTION_MOVE, list.getWidth() * 0.9f, y);
        Social.touch(list, MotionEvent.ACTION_UP, list.getWidth() * 0.9f, y);
        Social.tap(list, 1);
        assertNull(shadowOf(main).getNextStartedActivity());
        // The expected backend state in List.toString form, for example "[12]", is only the
        // accepted notification's id.
        String left = "[" + accepted.getInt("id") + "]";
        TestBackend.waitUntil(() -> notificationIds(me).equals(left));
        assertEquals(1, list.getAdapter().getCount());

        main.findViewById(R.id.clear_notification_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the list emptied, the empty-state layout is shown and the list is GONE.
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_notifications_layout).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        TestBackend.waitUntil(() -> notificationIds(me).equals("[]"));
    }

    // A screen tall enough for both rows under the feeder's page.
    @Config(qualifiers = "h1600dp")
    @Test
    public void catEventOpensTheCatOfItsTagAndFilterReminderOpensItsScreenFromAWrappedContext() throws Exception {
        JSONObject me = TestBackend.signIn();
        String token = me.getString("token");
        // An empty JSON body creates a cat. It is then given tag T9, the tag the cat event
        // carries.
        int cat = new JSONObject(Social.api(token, "POST", "api/cats/", "{}")).getInt("id");
        Social.api(token, "PATCH", "api/cats/" + cat + "/", "{\"tag\": \"T9\"}");
        int feeder = Social.feeder(me).getInt("id");
        JSONObject reminder = Social.notify(me, "MAINTENANCE_FILTER_REMINDER", new JSONObject().put("catspad", feeder));
        // The event's id 999998 matches no stored cat, so only its tag "T9" can find one.
        Social.notify(me, "CAT_EVENT", new JSONObject().put("id", 999998).put("tag", "T9"));
        Activity main = AppLauncher.launchMain();
        AppLauncher.runSyncs();
        ListView list = main.findViewById(R.id.notifications_list);
        TestBackend.waitUntil(() -> new CatDbHelper().getCat(cat) != null && new FeederDbHelper().getFeeder(feeder) != null
                && Social.unread(me) == 0);
        // Rows exist only once laid out, so frames are drawn until the list has both children.
        TestBackend.waitUntil(() -> {
            Social.frame();
            return list.getChildCount() == 2;
        });

        // The event's cat id is not stored here: the cat with its tag opens.
        Social.tap(list, 0);
        Intent pet = shadowOf(main).getNextStartedActivity();
        assertEquals(PetActivity.class.getName(), pet.getComponent().getClassName());
        // ARG_PET holds the id of the cat found by its tag, not the event's id.
        assertEquals(cat, pet.getIntExtra("ARG_PET", 0));

        // The filter reminder's action, from a context that wraps the screen (not an Activity itself).
        NotificationUtil.getNotificationAction(new ContextWrapper(main), new Notification(reminder)).run();
        Intent filter = shadowOf(main).getNextStartedActivity();
        assertEquals(FilterMaintenanceActivity.class.getName(), filter.getComponent().getClassName());
        assertEquals(feeder, filter.getIntExtra("ARG_FEEDER_ID", 0));
    }

    /**
     * Returns the backend's notification ids in List.toString form, such as "[12]" or "[]". Any
     * exception is returned as its text, so an equality test inside a waitUntil condition fails
     * and is polled again instead of throwing.
     */
    private static String notificationIds(JSONObject account) {
        try {
            java.util.List<Integer> ids = new java.util.ArrayList<>();
            org.json.JSONArray list = Social.notifications(account);
            for (int i = 0; i < list.length(); i++) {
                ids.add(list.getJSONObject(i).getInt("id"));
            }
            return ids.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }
}
