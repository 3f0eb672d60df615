package com.zaltavex.home.account;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;
import com.zaltavex.home.AppLauncher;
import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** What the account tests share: the app's screens as the user reaches them, and the backend's side. */
final class Accounts {

    private Accounts() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    /** The next activity started (by any screen or service) of the class, skipping others; null if none. */
    static Intent next(Class<? extends Activity> cls) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Creates the activity that was started last of the class, as the host does. */
    static <T extends Activity> ActivityController<T> open(Class<T> cls) {
        Intent intent = next(cls);
        assertNotNull(cls.getSimpleName() + " not started", intent);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    /** The app's start with a stored user: the launcher hands on to MainActivity. */
    static ActivityController<MainActivity> openMain() throws Exception {
        AppLauncher.launch();
        return open(MainActivity.class);
    }

    static void settingsTab(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        idle();
    }

    /** The text of the alert shown last: its message, or its title when it has none; null if none. */
    static String shownAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            return null;
        }
        CharSequence message = shadowOf(dialog).getMessage();
        return String.valueOf(message != null && message.length() > 0 ? message : shadowOf(dialog).getTitle());
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The account as the backend holds it: "user" and "devices" (push registrations). */
    static JSONObject backendAccount(String email) throws Exception {
        return new JSONObject(TestBackend.call("GET", "control/account/" + email, null));
    }

    /** Whether auth/ accepts the password (the answer's token), or null when it refuses it. */
    static String authToken(String email, String password) throws Exception {
        try {
            String reply = TestBackend.call("POST", "auth/",
                    new JSONObject().put("username", email).put("password", password).toString());
            return new JSONObject(reply).getString("authToken");
        } catch (IOException refused) {
            return null;
        }
    }

    /** Asks the backend for a reset code as the forgot-password form does (a form field), and answers the mailed code. */
    static String resetCode(String email) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestBackend.url() + "password-reset/").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=" + URLEncoder.encode(email, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        connection.getInputStream().close();
        return TestBackend.call("GET", "control/mail/" + email, null);
    }

    /** For waitUntil: a backend call whose checked failure fails the test. */
    static String call(String method, String path) {
        try {
            return TestBackend.call(method, path, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
