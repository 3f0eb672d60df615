/*
 * Tests how the app reacts to messages pushed over its WebSocket. A feeder status updates the
 * stored feeder, event codes start named syncs, and a second waitFor for the same code is the one
 * that gets the reply. Before each test, connect signs in and opens the socket. send posts a code
 * with empty data for that account through the test backend's control endpoint, and
 * AppLauncher.awaitSyncs returns the names of the syncs started, which the tests compare.
 */
package com.zaltavex.home.social;

import static org.junit.Assert.assertEquals;

import com.zaltavex.home.AppLauncher;
import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.db.ShareDbHelper;
import com.zaltavex.home.listener.WSListener;
import com.zaltavex.home.model.Feeder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdateTest {

    /**
     * Account of the running test, set in connect before each test and read by send.
     */
    private JSONObject me;

    /** Signs in and lets FeliwayHome's reconnect loop open the socket. */
    @Before
    public void connect() throws Exception {
        me = TestBackend.signIn();
        TestBackend.connectSocket(me);
    }

    @Test
    public void statusUpdatesTheFeederRowAndAnInvitationSyncsAll() throws Exception {
        JSONObject feeder = Social.feeder(me);
        AppLauncher.launchMain();
        AppLauncher.runSyncs();
        int id = feeder.getInt("id");
        // The status message updates an existing feeder row, so the test waits until the start
        // syncs have stored this feeder.
        TestBackend.waitUntil(() -> new FeederDbHelper().getFeeder(id) != null);

        // These fields are traced by the checks below: FLVL 400 becomes the food level, WLVL 3000
        // the water level and LED_COLOR "00FF00" the colour.
        TestBackend.call("POST", "control/social/status/" + feeder.getInt("id"), new JSONObject()
                .put("TEMP", 25).put("FLVL", 400).put("FLPVL", 7).put("WLVL", 3000)
                .put("LED", new JSONObject().put("LED_INT", 1).put("LED_COLOR", "00FF00")).put("PLATE", true).toString());
        // A status message starts exactly one sync, named FEEDER_STATUS.
        assertEquals(Collections.singletonList("FEEDER_STATUS"), AppLauncher.awaitSyncs(1));
        // The database write lands after the sync starts, so the test polls for the new food level
        // before reading the other fields.
        TestBackend.waitUntil(() -> new FeederDbHelper().getFeeder(id).getFoodLevel() == 400);
        Feeder stored = new FeederDbHelper().getFeeder(id);
        assertEquals(3000, stored.getWaterLevel());
        assertEquals("00FF00", stored.getColor());

        JSONObject friend = TestBackend.signUp("password1");
        // The friend's invitation reaches this account as a live message, which starts a single
        // ALL sync that stores the share.
        Social.invite(friend, me.getString("email"), true);
        assertEquals(Collections.singletonList("ALL"), AppLauncher.awaitSyncs(1));
        TestBackend.waitUntil(() -> new ShareDbHelper().getAllShares().size() == 1);
    }

    @Test
    public void feederAndCatCodesStartTheirSyncs() throws Exception {
        for (String code : new String[]{"ERROR_FOOD_LOW", "ERROR_CATSPAD_DISCONNECTED", "DISCHARGE_ALL_COUNTDOWN"}) {
            send(code);
            // The code is passed as the assertion message, so a failure names which of the three
            // codes did not start FEEDERS.
            assertEquals(code, Collections.singletonList("FEEDERS"), AppLauncher.awaitSyncs(1));
        }
        // Two starts, FEEDERS then CATS, of one Intent object, which the host here records itself
        // rather than a copy: only the count tells them apart.
        send("CAT_EVENT");
        // Only a count of 2 can be checked, since both recorded starts read back as the same
        // object.
        assertEquals(2, AppLauncher.awaitSyncs(2).size());
        send("NEW_CAT");
        // NEW_CAT starts only the CATS sync, unlike CAT_EVENT.
        assertEquals(Collections.singletonList("CATS"), AppLauncher.awaitSyncs(1));
    }

    @Test
    public void aWaitStartedAgainGetsItsMessageAfterTheEarlierWaitsTime() throws Exception {
        FeliwayHome app = (FeliwayHome) RuntimeEnvironment.getApplication();
        // Callbacks may be added from another thread while the test thread polls, hence a
        // copy-on-write list.
        List<String> heard = new CopyOnWriteArrayList<>();
        // Both waits are for the same code: the first with a 300 ms limit, the second with 30 s.
        app.waitFor("CALIB_STOCK_RESULT", 300, waiting("first", heard));
        app.waitFor("CALIB_STOCK_RESULT", 30000, waiting("second", heard));
        // The feeder answers once the first wait's time has passed.
        long start = System.currentTimeMillis();
        TestBackend.waitUntil(() -> System.currentTimeMillis() - start > 1000);
        send("CALIB_STOCK_RESULT");
        TestBackend.waitUntil(() -> !heard.isEmpty());
        // Only the second listener's message is expected. The first wait, replaced by the second,
        // reports neither a timeout nor the message, even though its 300 ms passed well before the
        // reply.
        assertEquals(Collections.singletonList("second: message"), heard);
    }

    /**
     * Listener that records its name and which of the three callbacks fired, for example "second:
     * message".
     */
    private static WSListener waiting(String name, List<String> heard) {
        return new WSListener() {
            @Override
            public void onMessage(String message) {
                heard.add(name + ": message");
            }

            @Override
            public void onError(String error) {
                heard.add(name + ": error");
            }

            @Override
            public void onTimeout() {
                heard.add(name + ": timeout");
            }
        };
    }

    /**
     * Posts the code with an empty data object, addressed by this account's email.
     */
    private void send(String code) throws Exception {
        TestBackend.call("POST", "control/send/" + me.getString("email"),
                new JSONObject().put("code", code).put("data", new JSONObject()).toString());
    }
}
