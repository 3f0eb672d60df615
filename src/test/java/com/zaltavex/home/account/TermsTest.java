/*
 * Tests of the terms dialog that MainActivity shows for an account at tos_version 0. Accepting
 * stores version 1 locally and on the backend, and the dialog does not come back on resume.
 * Declining signs out and leaves the backend at 0, and the neutral button opens CguActivity. The
 * @Before registers a fresh account straight through the backend's register API and stores the
 * returned JSON as the user, so each test starts signed in below the current terms. termsDialog
 * checks that the latest alert is that dialog and is showing.
 */
package com.zaltavex.home.account;

import static com.zaltavex.home.account.Accounts.backendAccount;
import static com.zaltavex.home.account.Accounts.idle;
import static com.zaltavex.home.account.Accounts.next;
import static com.zaltavex.home.account.Accounts.open;
import static com.zaltavex.home.account.Accounts.openMain;
import static com.zaltavex.home.account.Accounts.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.CguActivity;
import com.zaltavex.home.activity.MainActivity;
import com.zaltavex.home.activity.WelcomeActivity;
import com.zaltavex.home.util.UserUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class TermsTest {

    /**
     * Each test sets a new value in signInBeforeTheTerms, and the tests then read this account
     * back from the backend.
     */
    private String email;

    /** A stored user whose account has accepted no terms yet (tos_version 0). */
    @Before
    public void signInBeforeTheTerms() throws Exception {
        // The backend is started before the register call, which needs it.
        TestBackend.start();
        email = UUID.randomUUID() + "@example.com";
        // The account is registered with tos_version 0, unlike sign-up through the app, which
        // RegisterTest shows gives version 1.
        JSONObject user = new JSONObject(TestBackend.call("POST", "api/register/", new JSONObject()
                .put("email", email).put("password", "password1").put("country", "FR")
                .put("date_of_birth", "2000-01-01").put("language", "en").put("newsletter", false)
                .put("tos_version", 0).toString()));
        // The register response is stored as it is, so the user the app holds has tos_version 0.
        UserUtil.saveUser(RuntimeEnvironment.getApplication(), user.toString());
    }

    private static AlertDialog termsDialog() {
        // The title and the showing state are both checked, so an unrelated or dismissed alert
        // fails here.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(string(R.string.new_cgu_title), String.valueOf(shadowOf(dialog).getTitle()));
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void acceptingSavesTheTermsVersionAndTheDialogStaysAway() throws Exception {
        ActivityController<MainActivity> main = openMain();
        AlertDialog dialog = termsDialog();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Accepting stores version 1 locally and then on the backend.
        TestBackend.waitUntil(() -> UserUtil.getUser(main.get()).getTosVersion() == 1);
        assertEquals(1, backendAccount(email).getJSONObject("user").getInt("tos_version"));
        assertFalse(dialog.isShowing());
        // Pausing and resuming would show the dialog again if the version had not been kept. The
        // latest alert staying the same object shows that none was built.
        main.pause().resume();
        idle();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void decliningSignsOut() throws Exception {
        ActivityController<MainActivity> main = openMain();

        // The negative button is the decline.
        termsDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertNotNull(next(WelcomeActivity.class));
        assertFalse(UserUtil.isUserSaved(main.get()));
        assertTrue(main.get().isFinishing());
        // Declining leaves the backend account at version 0.
        assertEquals(0, backendAccount(email).getJSONObject("user").getInt("tos_version"));
    }

    @Test
    public void theTermsButtonShowsTheTerms() throws Exception {
        openMain();

        // The neutral button opens the terms text.
        termsDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();

        CguActivity terms = open(CguActivity.class).get();
        assertEquals(string(R.string.cgu), String.valueOf(terms.getTitle()));
    }
}
