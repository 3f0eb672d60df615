/*
 * Lets a signed-in user change their password. The save menu item drives the flow:
 * onOptionsItemSelected runs isFormValid, then disables the item, keeps it in saveMenuButton and
 * calls send(). send() PATCHes the current and new passwords to the user URL. On a parsed reply,
 * the returned token is stored and the form is swapped for a success view that closes itself.
 * Every failure path inside the request callbacks re-enables the stored item so the user can try
 * again.
 */
package com.zaltavex.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.R;
import com.zaltavex.home.analytics.Screen;
import com.zaltavex.home.listener.RequestListener;
import com.zaltavex.home.network.Url;
import com.zaltavex.home.util.AlertUtil;
import com.zaltavex.home.util.HttpRequestUtil;
import com.zaltavex.home.util.UserUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends FeliwayActivity {

    private EditText oldPasswordEditText;
    private EditText newPassword1EditText;
    private EditText newPassword2EditText;

    /**
     * Set only when a valid save starts, so it is null until then. The request callbacks use it to
     * re-enable the item after a failure.
     */
    private MenuItem saveMenuButton;

    /**
     * The two panels are shown one at a time: display() shows the form and hides the success view,
     * and a successful reply swaps them.
     */
    private View passwordLayout;
    private View successLayout;

    public static void startActivity(final Context context) {
        Intent intent = new Intent(context, PasswordActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.PASSWORD_EDIT);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        oldPasswordEditText = findViewById(R.id.old_password_edittext);
        newPassword1EditText = findViewById(R.id.new_password1_edittext);
        newPassword2EditText = findViewById(R.id.new_password2_edittext);

        passwordLayout = findViewById(R.id.password_layout);
        successLayout = findViewById(R.id.success_layout);

        display();
    }

    private void display() {
        setTitle(getString(R.string.edit_password));

        passwordLayout.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);
    }

    /**
     * Reads only the two new-password fields. A length under 8 marks the first field; otherwise a
     * mismatch marks both; otherwise both errors are cleared. For example, "abc" fails on length
     * even when the confirmation matches, and "abcdefgh" with "abcdefgi" fails on the mismatch.
     * The current-password field is not read here and is sent exactly as typed.
     */
    private boolean isFormValid() {
        Pattern pattern = Pattern.compile("^[A-Za-z0-9]{8,}\\z");
        Matcher passwordMatcher = pattern.matcher(newPassword1EditText.getText().toString());

        boolean valid = false;

        if (newPassword1EditText.getText().length() < 8) {
            newPassword1EditText.setError(getString(R.string.valid_password));
        }
        else if (!newPassword1EditText.getText().toString().equals(newPassword2EditText.getText().toString())) {
            newPassword1EditText.setError(getString(R.string.valid_passwords));
            newPassword2EditText.setError(getString(R.string.valid_passwords));
        }
        else {
            newPassword1EditText.setError(null);
            newPassword2EditText.setError(null);
            valid = true;
        }

        return valid;
    }

    private void send() {
        try {
            // Builds {"pwChange": {"pwCurrent": old, "pwInput": new}}. The confirmation is not
            // sent because isFormValid already required it to equal the new password.
            JSONObject changePasswordJson = new JSONObject();
            changePasswordJson.put("pwCurrent", oldPasswordEditText.getText().toString());
            changePasswordJson.put("pwInput", newPassword1EditText.getText().toString());

            JSONObject userJson = new JSONObject();
            userJson.put("pwChange", changePasswordJson);

            HttpRequestUtil.patch(PasswordActivity.this, Url.USER_URL, userJson,
                    new RequestListener() {
                        @Override
                        public void onResponse(String response) {
                            // A non-empty reply must be JSON with a string under "json". That
                            // value is stored through UserUtil.saveToken before any view changes.
                            if (!response.isEmpty()) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    String jwt = jsonObject.getString("json");
                                    UserUtil.saveToken(PasswordActivity.this, jwt);

                                    // View changes are posted to the UI thread. The success panel
                                    // stays up for 4000 ms (4 seconds), and then the activity
                                    // finishes.
                                    PasswordActivity.this.runOnUiThread(() -> {
                                        passwordLayout.setVisibility(View.GONE);
                                        successLayout.setVisibility(View.VISIBLE);

                                        new Handler().postDelayed(() -> finish(), 4000);
                                    });

                                } catch (JSONException e) {
                                    // Unparsable text, or a reply without a "json" string, ends
                                    // here. It only re-enables saving and shows no message.
                                    saveMenuButton.setEnabled(true);
                                }
                            } else {
                                // So does an empty reply.
                                saveMenuButton.setEnabled(true);
                            }
                        }

                        @Override
                        public void onError(String error, int statusCode) {
                            // Only a 403 produces an alert, carrying the password error text and
                            // the code. Every other code just re-enables the save item.
                            if (statusCode == 403) {
                                AlertUtil.showError(PasswordActivity.this, getString(R.string.error_password), String.valueOf(statusCode));
                            }

                            saveMenuButton.setEnabled(true);
                        }
                    },
                    true);
        } catch (JSONException e) {
            e.printStackTrace();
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
            // When validation fails the item stays enabled so the user can correct the fields and
            // retry. After a valid tap it stays disabled until a callback re-enables it or the
            // screen finishes. This case breaks to the superclass handler instead of returning
            // true.
            case R.id.save:
                if (isFormValid()) {
                    saveMenuButton = item;
                    item.setEnabled(false);
                    send();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu_account, which must hold the item with id save that starts the request.
        getMenuInflater().inflate(R.menu.menu_account, menu);
        return true;
    }
}
