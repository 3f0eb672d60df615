/*
 * Two Robolectric tests check the app against a running test backend. The first seeds the backend
 * for a signed-in account and a second one: an invitation each way, a feeder, and a language
 * change made through the API. It then launches the main screen and runs the queued syncs. Once
 * the backend shows no unread notifications, it checks the local tables, the Home tab's list, the
 * sharing screen's two lists and the number of network threads. The second test has the backend
 * cut off the cats list and counts how often that happens when the sync service fetches the list.
 */
package com.zaltavex.home.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zaltavex.home.AppLauncher;
import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.ShareActivity;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.db.GuestDbHelper;
import com.zaltavex.home.db.NotificationDbHelper;
import com.zaltavex.home.db.ShareDbHelper;
import com.zaltavex.home.model.Feeder;
import com.zaltavex.home.service.SynchroService;
import com.zaltavex.home.util.UserUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void startFillsTheTablesMarksNotificationsReadAndTheScreensShowThem() throws Exception {
        JSONObject me = TestBackend.signIn();
        JSONObject friend = TestBackend.signUp("password1");
        String guestEmail = UUID.randomUUID() + "@example.com";
        // The friend's invitation is what the later checks expect to find as the share row and the
        // SHARE_INVITATION notification; this account's own invitation gives the guest row.
        Social.invite(friend, me.getString("email"), true);
        Social.invite(me, guestEmail, true);
        JSONObject feeder = Social.feeder(me);
        // The language is changed through the API, as another device would change it, so only the
        // sync can bring "de" into the locally stored user.
        Social.api(me.getString("token"), "PATCH", "api/user/", "{\"language\": \"de\"}");

        Activity main = AppLauncher.launchMain();
        // The app's start must have queued exactly one sync, of kind ALL.
        assertEquals(Collections.singletonList("ALL"), AppLauncher.runSyncs());
        // Waiting until the unread count reaches 0 lets the app finish marking the notifications
        // read before the tables are checked; unread gives -1 when the backend fails, so an error
        // keeps the wait going.
        TestBackend.waitUntil(() -> Social.unread(me) == 0);

        assertEquals("de", UserUtil.getUser(main).getLanguage());
        assertEquals(guestEmail, new GuestDbHelper().getAllGuests().get(0).getEmail());
        assertEquals(friend.getString("email"), new ShareDbHelper().getAllShares().get(0).getEmail());
        Feeder stored = new FeederDbHelper().getFeeder(feeder.getInt("id"));
        assertEquals(feeder.getString("name"), stored.getName());
        assertEquals("SHARE_INVITATION", new NotificationDbHelper().getAllNotifications().get(0).getCode());

        // The Home tab redrew its list from the notifications broadcast.
        ListView list = main.findViewById(R.id.notifications_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.no_notifications_layout).getVisibility());
        assertEquals(1, list.getAdapter().getCount());

        // A39: the sharing screen, from the Settings tab, shows the guest and the share.
        main.findViewById(R.id.share_layout).performClick();
        // Under Robolectric the click only records the intent, so the sharing activity is built
        // from that intent here.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        Activity sharing = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        List<String> guests = new ArrayList<>();
        AppLauncher.visibleTexts(sharing.findViewById(R.id.guests_listview), guests);
        assertTrue(guests.toString(), guests.contains(guestEmail));
        List<String> shares = new ArrayList<>();
        AppLauncher.visibleTexts(sharing.findViewById(R.id.shares_listview), shares);
        assertTrue(shares.toString(), shares.contains(friend.getString("email")));

        // All these requests went through one queue: its four network threads.
        assertTrue(TestBackend.networkThreads().size() <= 4);
    }

    @Test
    public void aListCutOffOnTheWayIsAskedForOnce() throws Exception {
        JSONObject me = TestBackend.signIn();
        TestBackend.drop("cut", me, "/api/cats/");

        Intent cats = new Intent(Social.app(), SynchroService.class).putExtra(SynchroService.WHAT, SynchroService.CATS);
        // handleIntent runs the service's work on the test thread, but requests it queues can
        // still be in flight afterwards, hence the wait below.
        Robolectric.buildIntentService(SynchroService.class, cats).create().handleIntent();

        // Waiting for requestsDone as well as the first drop gives any further request for the
        // list time to reach the backend before the count is read.
        TestBackend.waitUntil(() -> TestBackend.dropped(me, "/api/cats/") > 0 && TestBackend.requestsDone());
        assertEquals(1, TestBackend.dropped(me, "/api/cats/"));
    }
}
