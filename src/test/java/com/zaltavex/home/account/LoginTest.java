package com.zaltavex.home.account;

import static com.zaltavex.home.account.Accounts.error;
import static com.zaltavex.home.account.Accounts.shownAlert;
import static com.zaltavex.home.account.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zaltavex.home.AppLauncher;
import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.MainActivity;
import com.zaltavex.home.util.UserUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;


@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void signInStoresTheUserOpensMainAndConnectsTheSocket() throws Exception {
        JSONObject account = TestBackend.signUp("password1");
        Activity welcome = AppLauncher.launch();

        type(welcome, R.id.email_edittext, account.getString("email"));
        type(welcome, R.id.password_edittext, "password1");
        welcome.findViewById(R.id.login_button).performClick();

        // Replies are delivered on the main looper, so waitUntil idles it for up to 30 s;
        // asserting right after the click would find no saved user.
        TestBackend.waitUntil(() -> UserUtil.isUserSaved(welcome));
        assertEquals(account.getString("token"), UserUtil.getUser(welcome).getToken());
        // getNextStartedActivity takes the intent off the queue, and the first activity the
        // welcome screen started must be MainActivity.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // FeliwayHome polls every 5 s and connects once a token is stored; the polls while it
        // connects start no other connection.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Taken after the first 5 s idle, which is the poll that sees the stored token.
        Object connecting = connectionThread();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // assertSame compares references, so a new thread object stored by either of the two later
        // polls fails the test.
        assertSame(connecting, connectionThread());
        TestBackend.connectSocket(account);
    }

    /**
     * Reads FeliwayHome's private "thread" field from the application instance; renaming that
     * field makes getDeclaredField throw and fails the test.
     */
    private static Object connectionThread() throws Exception {
        Field thread = FeliwayHome.class.getDeclaredField("thread");
        thread.setAccessible(true);
        return thread.get(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aBadEmailAndAnEmptyPasswordAreShownAndNothingIsSent() throws Exception {
        Activity welcome = AppLauncher.launch();

        // A text without "@" and an empty password trip both input checks at once.
        type(welcome, R.id.email_edittext, "no-at-sign");
        type(welcome, R.id.password_edittext, "");
        welcome.findViewById(R.id.login_button).performClick();

        // getError returns a CharSequence, so String.valueOf turns it into a String that can equal
        // the expected text.
        assertEquals("Email must be valid", String.valueOf(error(welcome, R.id.email_edittext)));
        assertEquals("Password cannot be empty", String.valueOf(error(welcome, R.id.password_edittext)));
        // A sent request would have disabled the button until its answer.
        assertTrue(welcome.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void aWrongPasswordShowsTheBackendsError() throws Exception {
        JSONObject account = TestBackend.signUp("password1");
        Activity welcome = AppLauncher.launch();

        type(welcome, R.id.email_edittext, account.getString("email"));
        type(welcome, R.id.password_edittext, "password2");
        welcome.findViewById(R.id.login_button).performClick();

        // Waits for any alert, then requires its text to match the backend's refusal message word
        // for word.
        TestBackend.waitUntil(() -> shownAlert() != null);
        assertEquals("Unable to log in with provided credentials.", shownAlert());
        assertFalse(UserUtil.isUserSaved(welcome));
        assertTrue(welcome.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void aFailedProfileLoadLetsTheUserSignInAgain() throws Exception {
        JSONObject account = TestBackend.signUp("password1");
        // auth/ still answers the token, which api/user/ no longer knows.
        TestBackend.call("POST", "control/expire/" + account.getString("email"), null);
        Activity welcome = AppLauncher.launch();

        type(welcome, R.id.email_edittext, account.getString("email"));
        type(welcome, R.id.password_edittext, "password1");
        welcome.findViewById(R.id.login_button).performClick();

        // Only the alert's presence is checked here, not its text.
        TestBackend.waitUntil(() -> shownAlert() != null);
        // A token from auth/ alone must not leave a saved user behind, and the button must be
        // usable again for a retry.
        assertFalse(UserUtil.isUserSaved(welcome));
        assertTrue(welcome.findViewById(R.id.login_button).isEnabled());
    }
}
