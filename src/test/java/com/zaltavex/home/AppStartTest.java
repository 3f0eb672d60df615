/*
 * Starts the app through its launcher with no signed-in user and checks that the first screen is
 * WelcomeActivity, with its login fields and button.
 */
package com.zaltavex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.zaltavex.home.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsTheLoginScreen() throws Exception {
        Activity activity = AppLauncher.launch();

        assertEquals(WelcomeActivity.class, activity.getClass());
        // isShown also requires every ancestor to be visible, unlike the button's own visibility
        // check below.
        assertTrue(activity.findViewById(R.id.email_edittext).isShown());
        assertTrue(activity.findViewById(R.id.password_edittext).isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
    }
}
