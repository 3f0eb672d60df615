/*
 * Tests of what happens around a signed-in session. A token the backend refuses sends the app back
 * to the welcome screen, blanking the stored token but keeping the e-mail. Push tokens are
 * registered at sign-in, removed at sign-out and on replacement, and a device language that
 * differs from the account's is sent at start. Backend state is changed through TestBackend
 * control calls such as expire and drop. SynchroService and the messaging service are built and
 * driven by hand through Robolectric, and the results are read from the application context.
 */
package com.zaltavex.home.account;

import static com.zaltavex.home.account.Accounts.backendAccount;
import static com.zaltavex.home.account.Accounts.idle;
import static com.zaltavex.home.account.Accounts.next;
import static com.zaltavex.home.account.Accounts.open;
import static com.zaltavex.home.account.Accounts.openMain;
import static com.zaltavex.home.account.Accounts.settingsTab;
import static com.zaltavex.home.account.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zaltavex.home.AppLauncher;
import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.MainActivity;
import com.zaltavex.home.activity.WelcomeActivity;
import com.zaltavex.home.service.FeliwayFirebaseMessagingService;
import com.zaltavex.home.service.SynchroService;
import com.zaltavex.home.util.PrefsUtil;
import com.zaltavex.home.util.UserUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * The application context is used for UserUtil and PrefsUtil because the checks span several
     * activities and services.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void aRefusedTokenReturnsToWelcomeWithTheTokenBlanked() throws Exception {
        String email = TestBackend.signIn().getString("email");
        openMain();
        // The token expires only after MainActivity has opened, so the synchronisation it started
        // on resume runs with a token the backend now refuses.
        TestBackend.call("POST", "control/expire/" + email, null);

        // The host runs the synchronisation that MainActivity started on resume.
        Intent synchro = shadowOf(app()).getNextStartedService();
        // The started service is only recorded by Robolectric. The test checks that it is
        // SynchroService, then builds that service and runs its intent by hand.
        assertEquals(SynchroService.class.getName(), synchro.getComponent().getClassName());
        Robolectric.buildIntentService(SynchroService.class, synchro).create().handleIntent();

        TestBackend.waitUntil(() -> !UserUtil.isUserSaved(app()));
        assertNotNull(next(WelcomeActivity.class));
        // After isUserSaved turns false, getUser still returns a user, with an empty token and the
        // same e-mail.
        assertEquals("", UserUtil.getUser(app()).getToken());
        assertEquals(email, UserUtil.getUser(app()).getEmail());
    }

    @Test
    public void aRefusedTokenOnAListRequestReturnsToWelcomeToo() throws Exception {
        String email = TestBackend.signIn().getString("email");
        // No activity is opened here; the refusal has to come from the service alone.
        TestBackend.call("POST", "control/expire/" + email, null);

        // The cats' synchronisation alone (as a cat event on the socket starts it): a list request.
        Intent cats = new Intent(app(), SynchroService.class).putExtra(SynchroService.WHAT, SynchroService.CATS);
        Robolectric.buildIntentService(SynchroService.class, cats).create().handleIntent();

        TestBackend.waitUntil(() -> !UserUtil.isUserSaved(app()));
        assertNotNull(next(WelcomeActivity.class));
    }

    @Test
    public void theRemovalOfAReplacedPushTokenCutOffOnTheWayIsSentOnce() throws Exception {
        JSONObject account = TestBackend.signIn();
        String old = "push-" + UUID.randomUUID();
        // The old token is stored as the current push token before a new one arrives.
        PrefsUtil.savePushToken(app(), old);
        // Requests for the old token's device path on this account are cut off by the test
        // backend.
        TestBackend.drop("cut", account, "/api/device/" + old);

        // onNewToken with a different token replaces the one stored above, which sets off the
        // removal of the old one.
        Robolectric.setupService(FeliwayFirebaseMessagingService.class).onNewToken("push-" + UUID.randomUUID());

        // Waiting for requestsDone as well as the first cut request lets any repeat arrive. A
        // count of exactly one then means the removal was not sent again.
        TestBackend.waitUntil(() -> TestBackend.dropped(account, "/api/device/" + old) > 0 && TestBackend.requestsDone());
        assertEquals(1, TestBackend.dropped(account, "/api/device/" + old));
    }

    @Test
    public void aLanguageThatDiffersFromTheDevicesIsSentAtStart() throws Exception {
        String email = TestBackend.signIn().getString("email");
        // The default locale is JVM-wide, so it is saved here and restored in finally, keeping
        // German out of later tests.
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            openMain();

            // Locale.GERMANY gives the language "de", which must reach both the stored user and
            // the backend account.
            TestBackend.waitUntil(() -> "de".equals(UserUtil.getUser(app()).getLanguage()));
            assertEquals("de", backendAccount(email).getJSONObject("user").getString("language"));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void aNewPushTokenIsRegisteredAfterSignInAndRemovedAtSignOut() throws Exception {
        JSONObject account = TestBackend.signUp("password1");
        String email = account.getString("email");
        String push = "push-" + UUID.randomUUID();

        // The token arrives before sign-in. It is stored, but marked as not sent.
        Robolectric.setupService(FeliwayFirebaseMessagingService.class).onNewToken(push);
        assertEquals(push, PrefsUtil.getPushToken(app()));
        assertFalse(PrefsUtil.getTokenSent(app()));

        Activity welcome = AppLauncher.launch();
        type(welcome, R.id.email_edittext, email);
        type(welcome, R.id.password_edittext, "password1");
        welcome.findViewById(R.id.login_button).performClick();

        // The token is marked sent after sign-in. The backend then lists exactly that one device,
        // registered for FCM.
        TestBackend.waitUntil(() -> PrefsUtil.getTokenSent(app()));
        JSONArray devices = backendAccount(email).getJSONArray("devices");
        assertEquals(1, devices.length());
        assertEquals(push, devices.getJSONObject(0).getString("device_id"));
        assertTrue(devices.getJSONObject(0).getBoolean("use_fcm"));

        MainActivity main = open(MainActivity.class).get();
        settingsTab(main);
        // Logout is reached through the Settings tab of MainActivity.
        main.findViewById(R.id.logout_text).performClick();
        idle();

        // The check is on the raw JSON text, so it needs the backend to write an empty devices
        // list exactly as "\"devices\":[]". Sign-out also clears the sent flag.
        TestBackend.waitUntil(() -> Accounts.call("GET", "control/account/" + email).contains("\"devices\":[]"));
        assertFalse(PrefsUtil.getTokenSent(app()));
    }
}
