/*
 * Tests of sign-up from the welcome screen's new-user form. A valid sign-up stores the user with
 * terms version 1, both on the device and on the backend. Invalid fields show their errors and
 * nothing is stored, and an e-mail already in use gets the error_email_exists alert. signUpForm
 * switches the welcome activity to the form, and fill types all three fields, sets the terms box
 * and presses register, so every call submits the whole form.
 */
package com.zaltavex.home.account;

import static com.zaltavex.home.account.Accounts.backendAccount;
import static com.zaltavex.home.account.Accounts.error;
import static com.zaltavex.home.account.Accounts.idle;
import static com.zaltavex.home.account.Accounts.open;
import static com.zaltavex.home.account.Accounts.shownAlert;
import static com.zaltavex.home.account.Accounts.string;
import static com.zaltavex.home.account.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import com.zaltavex.home.AppLauncher;
import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.MainActivity;
import com.zaltavex.home.util.UserUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /** The sign-up form, reached from the login form. */
    private static Activity signUpForm() throws Exception {
        Activity welcome = AppLauncher.launch();
        welcome.findViewById(R.id.new_user_text).performClick();
        // The switch to the sign-up form finishes before the caller types into it.
        idle();
        return welcome;
    }

    /**
     * terms is set on every call, so passing false unchecks a box that an earlier call had
     * checked.
     */
    private static void fill(Activity welcome, String email, String password, String confirm, boolean terms) {
        type(welcome, R.id.email_edittext, email);
        type(welcome, R.id.password_edittext, password);
        type(welcome, R.id.confirm_password_edittext, confirm);
        ((CheckBox) welcome.findViewById(R.id.cgu_checkbox)).setChecked(terms);
        welcome.findViewById(R.id.register_button).performClick();
    }

    @Test
    public void aNewAccountLandsInMainWithTheTermsAccepted() throws Exception {
        // A random UUID address has no account yet, so the sign-up cannot hit the already-used
        // case.
        String email = UUID.randomUUID() + "@example.com";
        Activity welcome = signUpForm();

        fill(welcome, email, "password1", "password1", true);

        TestBackend.waitUntil(() -> UserUtil.isUserSaved(welcome));
        assertEquals(email, UserUtil.getUser(welcome).getEmail());
        assertEquals(1, UserUtil.getUser(welcome).getTosVersion());
        // The accepted terms version must reach both the stored user and the backend account.
        assertEquals(1, backendAccount(email).getJSONObject("user").getInt("tos_version"));
        // TermsTest shows that MainActivity opens the terms dialog for an account at tos_version
        // 0, so the null below means version 1 counts as accepted.
        open(MainActivity.class);
        // No terms dialog for an account that accepted them on sign-up.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void everyMistakeIsShownAndNothingIsSent() throws Exception {
        Activity welcome = signUpForm();

        // Every field is wrong at once: no @ sign, a short password and the terms unchecked. Each
        // field's own error string is checked.
        fill(welcome, "no-at-sign", "short", "short", false);
        assertEquals(string(R.string.valid_email), String.valueOf(error(welcome, R.id.email_edittext)));
        assertEquals(string(R.string.valid_password), String.valueOf(error(welcome, R.id.password_edittext)));
        assertEquals(string(R.string.valid_cgu), String.valueOf(((CheckBox) welcome.findViewById(R.id.cgu_checkbox)).getError()));

        // "a@b" passes the e-mail check, and its earlier error is cleared. Only the mismatched
        // confirmation is reported.
        fill(welcome, "a@b", "password1", "password2", true);
        assertNull(error(welcome, R.id.email_edittext));
        assertEquals(string(R.string.valid_passwords), String.valueOf(error(welcome, R.id.confirm_password_edittext)));

        // The button stays enabled after both refusals, and no user was stored.
        assertTrue(welcome.findViewById(R.id.register_button).isEnabled());
        assertFalse(UserUtil.isUserSaved(welcome));
    }

    @Test
    public void anEmailAlreadyUsedShowsEmailExists() throws Exception {
        // The account already exists on the backend, so the same e-mail must be refused there,
        // with an alert rather than a field error.
        String email = TestBackend.signUp("password1").getString("email");
        Activity welcome = signUpForm();

        fill(welcome, email, "password2", "password2", true);

        TestBackend.waitUntil(() -> shownAlert() != null);
        assertEquals(string(R.string.error_email_exists), shownAlert());
        assertFalse(UserUtil.isUserSaved(welcome));
    }
}
