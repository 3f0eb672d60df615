package com.zaltavex.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zaltavex.home.R;
import com.zaltavex.home.fragment.LoginFragment;
import com.zaltavex.home.fragment.RegisterFragment;
import com.zaltavex.home.util.UserUtil;

/**
 * Start of the app. A signed-in user goes straight on to MainActivity; anyone else gets the login
 * form, which flips to the sign-up form and back. The e-mail and password typed on one side are
 * kept here and shown on the other.
 */
public class WelcomeActivity extends FeliwayActivity {

    private String currentEmail = "";
    private String currentPassword = "";

    /**
     * Also called with a service or application context (any 401 in HttpRequestUtil), so the
     * screen opens in a new task that replaces whatever was shown.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UserUtil.isUserSaved(this)) {
            MainActivity.Companion.startActivity(this);
            finish();
            return;
        }

        setContentView(R.layout.activity_welcome);

        // After a recreation the fragment manager brings back the fragment that was shown.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new LoginFragment()).commit();
        }
    }

    public String getCurrentEmail() {
        return currentEmail;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public void setCurrentEmail(String currentEmail) {
        this.currentEmail = currentEmail;
    }

    /**
     * Keeps both entries, then swaps login for sign-up or sign-up for login.
     */
    public void flip(String email, String password) {
        currentEmail = email;
        currentPassword = password;

        Fragment fragment;
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment) {
            fragment = new RegisterFragment();
        } else {
            fragment = new LoginFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
