package com.zaltavex.home.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void signInStoresTheUserOpensMainAndConnectsTheSocket() throws Exception {
        JSONObject account = TestBackend.signUp("password1");
        Activity welcome = AppLauncher.launch();

        ((EditText) welcome.findViewById(R.id.email_edittext)).setText(account.getString("email"));
        ((EditText) welcome.findViewById(R.id.password_edittext)).setText("password1");
        welcome.findViewById(R.id.login_button).performClick();

        TestBackend.waitUntil(() -> UserUtil.isUserSaved(welcome));
        assertEquals(account.getString("token"), UserUtil.getUser(welcome).getToken());
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // FeliwayHome polls every 5 s and connects once a token is stored.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        TestBackend.waitUntil(FeliwayHome::isWsConnected);
        assertEquals("1", TestBackend.call("GET", "control/sockets/" + account.getString("email"), null));
    }
}
