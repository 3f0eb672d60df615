/*
 * Tests how FeliwayFirebaseMessagingService turns a push into a system notification: its title,
 * its text and the activity its tap opens. push copies a backend notification's fields into a
 * RemoteMessage data map, passes it to a service built by Robolectric, and reads back the
 * notification posted under id 0. opens and text read the tap intent's target class and the
 * notification extras. Each test first creates notifications on the backend, through a share
 * invitation that is accepted or through Social.notify with a code.
 */
package com.zaltavex.home.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.FeederActivity;
import com.zaltavex.home.activity.MainActivity;
import com.zaltavex.home.activity.PetActivity;
import com.zaltavex.home.activity.ShareActivity;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.model.Feeder;
import com.zaltavex.home.service.FeliwayFirebaseMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Hands the notification to the messaging service as the push service delivers it (a data map
     * of texts), and answers the system notification shown.
     */
    private static Notification push(JSONObject notification) throws Exception {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (Iterator<String> keys = notification.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Push data values are strings, so every field is turned into text, and nested objects
            // become their JSON text.
            message.addData(key, notification.get(key).toString());
        }
        // create() runs the service's onCreate before the message is handed over.
        Robolectric.buildService(FeliwayFirebaseMessagingService.class).create().get()
                .onMessageReceived(message.build());
        NotificationManager manager = (NotificationManager) Social.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each test reads id 0 right after its push, so the notification checked is the one just
        // posted.
        return shadowOf(manager).getNotification(0);
    }

    private static String opens(Notification notification) {
        // contentIntent is a PendingIntent; its shadow gives back the Intent it wraps, whose
        // component names the screen a tap opens.
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null", so a missing title or text
        // fails the equality check instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void acceptedInvitationShowsSharingNotificationThatOpensTheSharingScreen() throws Exception {
        JSONObject me = TestBackend.signIn();
        JSONObject friend = TestBackend.signUp("password1");
        JSONObject guest = Social.invite(me, friend.getString("email"), true);
        // The friend accepts the invitation by setting status "A", which adds an acceptance
        // notification for the inviter.
        Social.api(friend.getString("token"), "PATCH", "api/user/shares/" + guest.getInt("id") + "/", "{\"status\": \"A\"}");
        JSONArray mine = Social.notifications(me);

        // The last of the inviter's notifications is the acceptance just created.
        Notification shown = push(mine.getJSONObject(mine.length() - 1));

        assertEquals(Social.app().getString(R.string.share), text(shown, Notification.EXTRA_TITLE));
        assertEquals(friend.getString("email") + " has accepted your invitation.", text(shown, Notification.EXTRA_TEXT));
        assertEquals(ShareActivity.class.getName(), opens(shown));
    }

    @Test
    public void feederPetAndOtherCodesOpenTheirScreens() throws Exception {
        JSONObject me = TestBackend.signIn();
        JSONObject feeder = Social.feeder(me);
        // Storing the feeder locally lets the notification title use the feeder's name.
        new FeederDbHelper().createOrUpdateFeeder(new Feeder(feeder));

        Notification low = push(Social.notify(me, "ERROR_FOOD_LOW", new JSONObject().put("catspad", feeder.getInt("id"))));
        assertEquals(feeder.getString("name"), text(low, Notification.EXTRA_TITLE));
        assertEquals(Social.app().getString(R.string.ERROR_FOOD_LOW_description), text(low, Notification.EXTRA_TEXT));
        Intent open = shadowOf(low.contentIntent).getSavedIntent();
        assertEquals(FeederActivity.class.getName(), open.getComponent().getClassName());
        // The tap opens the feeder screen for that feeder, identified by ARG_FEEDER_ID.
        assertEquals(feeder.getInt("id"), open.getIntExtra("ARG_FEEDER_ID", 0));

        // A feeder that is not stored here: the generic feeder title. It replaces the untapped one,
        // and its tap opens its own feeder.
        Notification unknown = push(Social.notify(me, "ERROR_PUMP", new JSONObject().put("catspad", 999999)));
        assertEquals(Social.app().getString(R.string.smartfeeder), text(unknown, Notification.EXTRA_TITLE));
        assertEquals(999999, shadowOf(unknown.contentIntent).getSavedIntent().getIntExtra("ARG_FEEDER_ID", 0));

        Notification cat = push(Social.notify(me, "CAT_EVENT", new JSONObject().put("id", 77)));
        assertEquals(Social.app().getString(R.string.tab_cat), text(cat, Notification.EXTRA_TITLE));
        assertEquals(PetActivity.class.getName(), opens(cat));
        // The cat event's id 77 goes into ARG_PET unchanged.
        assertEquals(77, shadowOf(cat.contentIntent).getSavedIntent().getIntExtra("ARG_PET", 0));

        // No resource for the code: the notification's own title, and MainActivity.
        Notification other = push(Social.notify(me, "SOMETHING_NEW", new JSONObject()));
        assertEquals("SOMETHING_NEW", text(other, Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), opens(other));
    }
}
