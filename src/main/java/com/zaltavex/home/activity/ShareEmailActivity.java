/*
 * Invites a family member by email. The OK button validates the address, disables itself and posts
 * {"email": address, "family": true} to the guests path under the user URL. A successful reply is
 * parsed into a Guest and stored through GuestDbHelper before the screen closes, so
 * ShareActivity's onResume reload, which reads GuestDbHelper, can list it. An error re-enables the
 * button and shows the message with the status code.
 */
package com.zaltavex.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.R;
import com.zaltavex.home.analytics.Screen;
import com.zaltavex.home.db.GuestDbHelper;
import com.zaltavex.home.listener.RequestListener;
import com.zaltavex.home.model.Guest;
import com.zaltavex.home.network.Url;
import com.zaltavex.home.util.AlertUtil;
import com.zaltavex.home.util.HttpRequestUtil;
import com.zaltavex.home.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareEmailActivity extends FeliwayActivity implements View.OnClickListener {

    private EditText emailEditText;
    private Button okButton;

    public static void startActivity(final Context context) {
        Intent intent = new Intent(context, ShareEmailActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_email);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.USER_SETTINGS_SHARE_FAMILY_INVITE);

        emailEditText = findViewById(R.id.email_edittext);

        okButton = findViewById(R.id.ok_button);
        okButton.setOnClickListener(this);

        display();
    }

    private void display() {
        setTitle(getString(R.string.invite_family));
    }

    /**
     * Checks only for some text, an @ and more text, and DOTALL also admits line breaks. For
     * example, "x@y" passes and "xy" gets the valid_email error.
     */
    private boolean isFormValid() {
        Pattern pattern = Pattern.compile("^(.+)@(.+)$", Pattern.DOTALL);
        Matcher emailMatcher = pattern.matcher(emailEditText.getText().toString());

        boolean valid = true;

        if (!emailMatcher.find()) {
            emailEditText.setError(getString(R.string.valid_email));
            valid = false;
        }
        else {
            emailEditText.setError(null);
        }

        return valid;
    }

    /**
     * Expects okButton to be disabled already by onClick; both callbacks re-enable it.
     */
    private void send() {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("email", emailEditText.getText().toString());
            jsonObject.put("family", true);

            // The endpoint is USER_URL with "guests/" appended directly.
            HttpRequestUtil.post(ShareEmailActivity.this, Url.USER_URL+"guests/", jsonObject,
                    new RequestListener() {
                        @Override
                        public void onResponse(String response) {
                            // A new helper is opened for each reply. It is closed below after the
                            // store attempt, whether or not parsing succeeded.
                            GuestDbHelper guestsDbHelper = new GuestDbHelper();

                            try {
                                JSONObject guestsJsonObject = new JSONObject(response);
                                // The reply body must be a JSON object describing the guest. A
                                // parse failure is only logged, and the screen still closes.
                                guestsDbHelper.createOrUpdateGuest(new Guest(guestsJsonObject));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            guestsDbHelper.close();

                            okButton.setEnabled(true);
                            finish();
                        }

                        @Override
                        public void onError(String error, int statusCode) {
                            okButton.setEnabled(true);
                            // The error text passes through StringUtil.getError, and the status
                            // code is shown as text.
                            AlertUtil.showError(ShareEmailActivity.this, StringUtil.getError(ShareEmailActivity.this, error),
                                    String.valueOf(statusCode));
                        }
                    },
                    true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.ok_button:
                if (isFormValid()) {
                    // Disabling before send() blocks repeat taps while the request is in flight.
                    okButton.setEnabled(false);
                    send();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
