package com.zaltavex.home.social;

import static org.junit.Assert.assertEquals;

import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.db.ShareDbHelper;
import com.zaltavex.home.model.Feeder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdateTest {

    private JSONObject me;

    /**
     * Signs in and lets FeliwayHome's reconnect loop open the socket. The JVM keeps the app's
     * statics from test to test, where a real start begins with no socket: the flag starts false.
     */
    @Before
    public void connect() throws Exception {
        Field connected = FeliwayHome.class.getDeclaredField("isWsConnected");
        connected.setAccessible(true);
        connected.setBoolean(null, false);
        me = TestBackend.signIn();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        TestBackend.waitUntil(() -> sockets(me).equals("1"));
    }

    private static String sockets(JSONObject account) {
        try {
            return TestBackend.call("GET", "control/sockets/" + account.getString("email"), null);
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Test
    public void statusUpdatesTheFeederRowAndAnInvitationSyncsAll() throws Exception {
        JSONObject feeder = Social.feeder(me);
        Social.launchMain();
        Social.runSyncs();
        int id = feeder.getInt("id");
        TestBackend.waitUntil(() -> new FeederDbHelper().getFeeder(id) != null);

        TestBackend.call("POST", "control/social/status/" + feeder.getInt("id"), new JSONObject()
                .put("TEMP", 25).put("FLVL", 400).put("FLPVL", 7).put("WLVL", 3000)
                .put("LED", new JSONObject().put("LED_INT", 1).put("LED_COLOR", "00FF00")).put("PLATE", true).toString());
        assertEquals(Collections.singletonList("FEEDER_STATUS"), Social.awaitSyncs(1));
        TestBackend.waitUntil(() -> new FeederDbHelper().getFeeder(id).getFoodLevel() == 400);
        Feeder stored = new FeederDbHelper().getFeeder(id);
        assertEquals(3000, stored.getWaterLevel());
        assertEquals("00FF00", stored.getColor());

        JSONObject friend = TestBackend.signUp("password1");
        Social.invite(friend, me.getString("email"), true);
        assertEquals(Collections.singletonList("ALL"), Social.awaitSyncs(1));
        TestBackend.waitUntil(() -> new ShareDbHelper().getAllShares().size() == 1);
    }

    @Test
    public void feederAndCatCodesStartTheirSyncs() throws Exception {
        for (String code : new String[]{"ERROR_FOOD_LOW", "ERROR_CATSPAD_DISCONNECTED", "DISCHARGE_ALL_COUNTDOWN"}) {
            send(code);
            assertEquals(code, Collections.singletonList("FEEDERS"), Social.awaitSyncs(1));
        }
        // Two starts, FEEDERS then CATS, with one Intent object: the host here keeps the object, not
        // a copy, so both read the last WHAT.
        send("CAT_EVENT");
        assertEquals(Arrays.asList("CATS", "CATS"), Social.awaitSyncs(2));
        send("NEW_CAT");
        assertEquals(Collections.singletonList("CATS"), Social.awaitSyncs(1));
    }

    private void send(String code) throws Exception {
        TestBackend.call("POST", "control/send/" + me.getString("email"),
                new JSONObject().put("code", code).put("data", new JSONObject()).toString());
    }
}
