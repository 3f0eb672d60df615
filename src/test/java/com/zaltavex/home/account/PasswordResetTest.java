/*
 * Robolectric tests of the password reset flow against TestBackend. They cover asking for a code
 * from the welcome screen's forgot-password form, entering that code with a new password on
 * ResetPasswordActivity, and the field errors and alerts along the way. The three helpers reach
 * each screen in a fixed way. forgotForm types the e-mail into the login field before opening the
 * form, resetScreen starts the reset screen directly with an e-mail argument, and fill types the
 * reset fields and presses the button. Tests that need a backend answer wait for a visible
 * outcome, such as a layout, a saved user or an alert, before asserting. Password changes are
 * checked through authToken with the old and new passwords.
 */
package com.zaltavex.home.account;

import static com.zaltavex.home.account.Accounts.authToken;
import static com.zaltavex.home.account.Accounts.error;
import static com.zaltavex.home.account.Accounts.next;
import static com.zaltavex.home.account.Accounts.open;
import static com.zaltavex.home.account.Accounts.resetCode;
import static com.zaltavex.home.account.Accounts.shownAlert;
import static com.zaltavex.home.account.Accounts.string;
import static com.zaltavex.home.account.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.zaltavex.home.AppLauncher;
import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.MainActivity;
import com.zaltavex.home.activity.ResetPasswordActivity;
import com.zaltavex.home.activity.WelcomeActivity;
import com.zaltavex.home.util.UserUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    /** The forgot-password form, reached from the login form with the e-mail typed there. */
    private static Activity forgotForm(String email) throws Exception {
        // The e-mail is typed into the login form before the forgot-password link is clicked. The
        // same welcome activity is returned because the form's views, reset_button and
        // success_layout included, are found in it rather than in a new screen.
        Activity welcome = AppLauncher.launch();
        type(welcome, R.id.email_edittext, email);
        welcome.findViewById(R.id.password_forgotten_text).performClick();
        return welcome;
    }

    /** The reset screen as the forgot-password form opens it. */
    private static Activity resetScreen(String email) throws Exception {
        // Any launched activity can start the reset screen. open then takes the
        // ResetPasswordActivity that was started. email may be null, as
        // theEmailTypedOnTheResetScreenIsTheOneReset passes.
        ResetPasswordActivity.startActivity(AppLauncher.launch(), email);
        return open(ResetPasswordActivity.class).get();
    }

    /**
     * The three fields are typed before the click, so any field errors that tests read after fill
     * belong to this submission.
     */
    private static void fill(Activity reset, String code, String password, String confirm) {
        type(reset, R.id.token_edittext, code);
        type(reset, R.id.password_edittext, password);
        type(reset, R.id.confirm_password_edittext, confirm);
        reset.findViewById(R.id.reset_button).performClick();
    }

    @Test
    public void theCodeIsMailedAndTheResetScreenOpens() throws Exception {
        // signUp returns the account's JSON, and only its generated e-mail is used here.
        String email = TestBackend.signUp("password1").getString("email");
        Activity welcome = forgotForm(email);

        welcome.findViewById(R.id.reset_button).performClick();

        // The success layout is the sign that the request was answered, so the mailbox is read
        // only after it shows.
        TestBackend.waitUntil(() -> welcome.findViewById(R.id.success_layout).getVisibility() == View.VISIBLE);
        // The control mail endpoint must return exactly six upper-case letters or digits, the
        // format that the wrong-code test below imitates.
        assertTrue(TestBackend.call("GET", "control/mail/" + email, null).matches("[A-Z0-9]{6}"));
        // The main looper is run two seconds forward before the reset screen is looked for, so
        // that screen must open after the success message within that time.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Activity reset = open(ResetPasswordActivity.class).get();
        assertEquals(email, ((EditText) reset.findViewById(R.id.email_edittext)).getText().toString());
    }

    /**
     * Two kinds of refusal: a malformed address is stopped on the form, while a well-formed but
     * unknown address is refused only through the alert.
     */
    @Test
    public void aBadOrUnknownEmailIsRefused() throws Exception {
        Activity welcome = forgotForm("no-at-sign");
        welcome.findViewById(R.id.reset_button).performClick();
        // No alert follows a local refusal; compare the unknown address below, which gets an alert
        // only after the request.
        assertEquals("Email must be valid", String.valueOf(error(welcome, R.id.forgot_email_edittext)));
        assertNull(shownAlert());

        // A random UUID address belongs to no signed-up account.
        type(welcome, R.id.forgot_email_edittext, UUID.randomUUID() + "@example.com");
        welcome.findViewById(R.id.reset_button).performClick();

        TestBackend.waitUntil(() -> shownAlert() != null);
        assertEquals(string(R.string.USER_DOESNOT_EXIST), shownAlert());
        // The forgot-password layout stays visible after the refusal, so the user can correct the
        // address.
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.forgot_password_layout).getVisibility());
    }

    @Test
    public void theCodeSetsTheNewPasswordAndSignsIn() throws Exception {
        String email = TestBackend.signUp("password1").getString("email");
        // The code is fetched before the screen opens, and resetScreen passes the same e-mail, as
        // the forgot-password form would.
        String code = resetCode(email);
        Activity reset = resetScreen(email);

        fill(reset, code, "password2", "password2");

        TestBackend.waitUntil(() -> UserUtil.isUserSaved(reset));
        assertEquals(email, UserUtil.getUser(reset).getEmail());
        // The stored token must equal the one the backend gives for the new password, and the old
        // password must no longer give one.
        assertEquals(authToken(email, "password2"), UserUtil.getUser(reset).getToken());
        assertNull(authToken(email, "password1"));
        assertNotNull(next(MainActivity.class));
    }

    @Test
    public void aWrongCodeShowsBadTokenAndTheFormIsChecked() throws Exception {
        String email = TestBackend.signUp("password1").getString("email");
        String code = resetCode(email);
        Activity reset = resetScreen(email);

        // "abc" is not six characters and the two passwords differ. Both errors show at once, and
        // no alert follows, because the form stops before sending.
        fill(reset, "abc", "password2", "password3");
        assertEquals(string(R.string.valid_token), String.valueOf(error(reset, R.id.token_edittext)));
        assertEquals(string(R.string.valid_passwords), String.valueOf(error(reset, R.id.confirm_password_edittext)));
        assertNull(shownAlert());

        // A well-formed code that is not the one mailed.
        fill(reset, (code.charAt(0) == 'A' ? "B" : "A") + code.substring(1), "password2", "password2");

        // The altered code keeps the mailed format. For example, "A1B2C3" becomes "B1B2C3", and a
        // code starting with any character other than 'A' gets 'A' in its place. Only the backend
        // can tell it apart.
        TestBackend.waitUntil(() -> shownAlert() != null);
        assertEquals(string(R.string.bad_token), shownAlert());
        // The refused code left the old password working.
        assertNotNull(authToken(email, "password1"));
    }

    @Test
    public void theEmailTypedOnTheResetScreenIsTheOneReset() throws Exception {
        String email = TestBackend.signUp("password1").getString("email");
        String code = resetCode(email);
        // A null e-mail leaves the reset screen's e-mail field for the user to fill.
        Activity reset = resetScreen(null);

        type(reset, R.id.email_edittext, email);
        fill(reset, code, "password2", "password2");

        // The wait accepts either outcome, so a refusal fails at the assertNull below instead of
        // waiting for a user that is never saved.
        TestBackend.waitUntil(() -> UserUtil.isUserSaved(reset) || shownAlert() != null);
        assertNull(shownAlert());
        assertEquals(authToken(email, "password2"), UserUtil.getUser(reset).getToken());
    }

    @Test
    public void turningTheScreenWhileTheSuccessShowsKeepsTheAppRunning() throws Exception {
        String email = TestBackend.signUp("password1").getString("email");
        // The welcome screen is built through a controller rather than AppLauncher, so the test
        // can recreate it.
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        Activity welcome = controller.get();
        type(welcome, R.id.email_edittext, email);
        welcome.findViewById(R.id.password_forgotten_text).performClick();
        welcome.findViewById(R.id.reset_button).performClick();
        TestBackend.waitUntil(() -> welcome.findViewById(R.id.success_layout).getVisibility() == View.VISIBLE);

        // recreate rebuilds the activity while the success message is still showing, as turning
        // the device does.
        controller.recreate();
        // The looper runs three seconds, longer than the two seconds after which the first test
        // expects the reset screen, so any delayed work started before the recreate also runs.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        // The recreated activity is reached only if nothing threw during the recreate or the idle.
        // It shows the login layout, not the success message.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.login_layout).getVisibility());
    }
}
