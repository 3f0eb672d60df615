/*
 * Completes a password reset with an emailed token and then signs the user in. A tap on the reset
 * button runs isFormValid, and send() then posts the email, token and new password to the
 * reset-confirm URL. Each success chains to the next call. login() posts the same email and
 * password to the auth URL, and getUser() fetches the user with the returned authToken. The saved
 * user then opens MainActivity, calls sendRegistrationToServer and closes this screen. Every value
 * sent is read from the form fields, not from the email extra.
 */
package com.zaltavex.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.R;
import com.zaltavex.home.analytics.Screen;
import com.zaltavex.home.listener.RequestListener;
import com.zaltavex.home.network.Url;
import com.zaltavex.home.service.FeliwayFirebaseMessagingService;
import com.zaltavex.home.util.AlertUtil;
import com.zaltavex.home.util.HttpRequestUtil;
import com.zaltavex.home.util.StringUtil;
import com.zaltavex.home.util.UserUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends FeliwayActivity implements View.OnClickListener {

    /**
     * Intent extra key for the optional email that pre-fills the field.
     */
    private static final String KEY_EMAIL = "KEY_EMAIL";
    private String email;

    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText tokenEditText;
    private EditText confirmPasswordEditText;

    private Button resetButton;

    /**
     * email may be null, in which case the email field starts empty.
     */
    public static void startActivity(final Context context, @Nullable final String email) {
        Intent intent = new Intent(context, ResetPasswordActivity.class);
        intent.putExtra(ResetPasswordActivity.KEY_EMAIL, email);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.PASSWORD_NEW);

        emailEditText = findViewById(R.id.email_edittext);
        tokenEditText = findViewById(R.id.token_edittext);
        passwordEditText = findViewById(R.id.password_edittext);
        confirmPasswordEditText = findViewById(R.id.confirm_password_edittext);

        // Only pre-fills the field: send(), login() and isFormValid() read the field.
        email = getIntent().getStringExtra(KEY_EMAIL);
        emailEditText.setText(email);

        resetButton = findViewById(R.id.reset_button);
        resetButton.setOnClickListener(this);
    }

    /**
     * The button is disabled before the request and re-enabled only in this call's onError. On
     * success it stays disabled while login() and getUser() run, so a second tap cannot start the
     * chain again.
     */
    private void send() {
        resetButton.setEnabled(false);

        JSONObject json = new JSONObject();

        try {
            // A JSONException here is only logged. The request is still sent with whatever keys
            // were added before the failure.
            json.put("username", emailEditText.getText().toString());
            json.put("token", tokenEditText.getText().toString());
            json.put("password", passwordEditText.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequestUtil.post(this, Url.PASSWORD_RESET_CONFIRM_URL, json,
                new RequestListener() {
                    @Override
                    public void onResponse(String response) {
                        // The response body is not read; any success moves on to logging in with
                        // the new password.
                        login();
                    }

                    @Override
                    public void onError(String error, int statusCode) {
                        resetButton.setEnabled(true);

                        // A 400 is shown as a bad-token alert. Other codes re-enable the button
                        // with no message.
                        if (statusCode == 400) {
                            AlertUtil.showError(ResetPasswordActivity.this, getString(R.string.bad_token));
                        }
                    }
                },
                false);
    }

    /**
     * Reads the email and password fields again instead of reusing send()'s object, because the
     * auth body carries no token key.
     */
    private void login() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("username", emailEditText.getText().toString());
            jsonObject.put("password", passwordEditText.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequestUtil.post(this, Url.AUTH_URL, jsonObject,
                new RequestListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The auth reply must be JSON with an authToken string. Otherwise the
                            // exception is logged and the flow stops on this screen with no
                            // message.
                            JSONObject jsonObject = new JSONObject(response);
                            getUser(jsonObject.getString("authToken"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error, int statusCode) {
                        AlertUtil.showError(ResetPasswordActivity.this, StringUtil.getError(ResetPasswordActivity.this, error));
                    }
                },
                false);
    }

    /**
     * The token from login() is used both for this request and in saveUser, together with the
     * response body.
     */
    private void getUser(final String authToken) {
        HttpRequestUtil.get(this, Url.USER_URL, authToken, new RequestListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The user is saved before MainActivity starts and before the
                            // registration call. If saveUser throws JSONException, none of the
                            // later steps run and the screen stays open.
                            UserUtil.saveUser(ResetPasswordActivity.this, response, authToken);
                            MainActivity.Companion.startActivity(ResetPasswordActivity.this);
                            FeliwayFirebaseMessagingService.sendRegistrationToServer(ResetPasswordActivity.this);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error, int statusCode) {
                        AlertUtil.showError(ResetPasswordActivity.this, StringUtil.getError(ResetPasswordActivity.this, error), String.valueOf(statusCode));
                    }
                },
                false);
    }

    /**
     * Every group is checked even after an earlier failure, so all bad fields show their errors at
     * once. valid starts true and any failing group sets it to false.
     */
    private boolean isFormValid() {
        // Needs only some text, an @ and more text. DOTALL lets those parts span line breaks, and
        // because .+ is greedy, "a@b@c" also passes.
        Pattern validEmailPattern = Pattern.compile("^(.+)@(.+)$", Pattern.DOTALL);
        Matcher validEmailMatcher = validEmailPattern.matcher(emailEditText.getText().toString());

        Pattern passwordPattern = Pattern.compile("^[A-Za-z0-9]{8,}\\z");
        Matcher passwordMatcher = passwordPattern.matcher(passwordEditText.getText().toString());

        // The token must be exactly six characters, each an uppercase letter or a digit. \z
        // anchors the very end, so a trailing newline fails: "AB12CD" passes, while "ab12cd" and
        // "AB12C" do not.
        Pattern tokenPattern = Pattern.compile("^[A-Z0-9]{6}\\z");
        Matcher tokenMatcher = tokenPattern.matcher(tokenEditText.getText().toString());

        boolean valid = true;

        if (!validEmailMatcher.find()) {
            emailEditText.setError(getString(R.string.valid_email));
            valid = false;
        }
        else {
            emailEditText.setError(null);
        }

        // Only length and equality are enforced here. Fewer than 8 characters marks the password
        // field; otherwise a mismatch marks both password fields.
        if (passwordEditText.getText().length() < 8) {
            passwordEditText.setError(getString(R.string.valid_password));
            valid = false;
        }
        else if (!passwordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString())) {
            passwordEditText.setError(getString(R.string.valid_passwords));
            confirmPasswordEditText.setError(getString(R.string.valid_passwords));
            valid = false;
        }
        else {
            passwordEditText.setError(null);
            confirmPasswordEditText.setError(null);
        }

        if (!tokenMatcher.find()) {
            tokenEditText.setError(getString(R.string.valid_token));
            valid = false;
        }
        else {
            tokenEditText.setError(null);
        }

        return valid;
    }

    @Override
    public void onClick(final View view) {
        int id = view.getId();
        switch (id) {
            case R.id.reset_button:
                if (isFormValid())
                    send();

                break;
        }
    }

}
