/*
 * Collects an e-mail, a password with its confirmation, a cgu checkbox and a newsletter checkbox,
 * checks them locally, then posts them as JSON to the registration URL. A tap on the register
 * button runs isFormValid and calls register only if it passes. The button stays disabled while
 * the request is in flight, and both callbacks turn it back on. On success the response is stored
 * as the user, a sign-up event is logged, the main screen is started and the host is finished. The
 * host must be a WelcomeActivity: the form is filled in from it, and the go-to-login link hands
 * the typed values back to it.
 */
package com.zaltavex.home.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.R;
import com.zaltavex.home.activity.CguActivity;
import com.zaltavex.home.activity.MainActivity;
import com.zaltavex.home.activity.WelcomeActivity;
import com.zaltavex.home.analytics.Event;
import com.zaltavex.home.analytics.Screen;
import com.zaltavex.home.listener.RequestListener;
import com.zaltavex.home.network.Url;
import com.zaltavex.home.util.AlertUtil;
import com.zaltavex.home.util.HttpRequestUtil;
import com.zaltavex.home.util.StringUtil;
import com.zaltavex.home.util.UserUtil;

import java.sql.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "FELIWAY_HOME";

    private EditText emailEditText;

    private EditText passwordEditText;

    private EditText confirmPasswordEditText;

    private CheckBox cguCheckBox;

    private CheckBox newsletterCheckBox;

    private Button registerButton;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);

        ((FeliwayHome)getActivity().getApplication()).getAnalyticsHelper().logScreen(Screen.REGISTER);

        emailEditText = rootView.findViewById(R.id.email_edittext);
        passwordEditText = rootView.findViewById(R.id.password_edittext);
        confirmPasswordEditText = rootView.findViewById(R.id.confirm_password_edittext);
        cguCheckBox = rootView.findViewById(R.id.cgu_checkbox);
        newsletterCheckBox = rootView.findViewById(R.id.newsletter_checkbox);

        // Any host other than WelcomeActivity makes this cast throw. The host gets this form's
        // entries through flip in onClick, so the values are kept when the user switches between
        // forms.
        emailEditText.setText(((WelcomeActivity)getActivity()).getCurrentEmail());
        passwordEditText.setText(((WelcomeActivity)getActivity()).getCurrentPassword());

        registerButton = rootView.findViewById(R.id.register_button);

        // One listener serves the button and both text links, and onClick tells them apart by view
        // id.
        registerButton.setOnClickListener(this);
        rootView.findViewById(R.id.cgu_text).setOnClickListener(this);
        rootView.findViewById(R.id.go_to_login_text).setOnClickListener(this);

        return rootView;
    }

    /**
     * Nothing here checks the fields, so isFormValid must pass first, as onClick ensures.
     */
    private void register() {
        // Disabled before sending so a second tap cannot post twice while the first request is
        // pending.
        registerButton.setEnabled(false);

        JSONObject params = new JSONObject();

        try {
            params.put("email", emailEditText.getText().toString());
            params.put("password", passwordEditText.getText().toString());
            // Country and language come from the default Locale: fr_FR gives "FR" and "fr". A
            // locale with only a language gives an empty country.
            params.put("country", Locale.getDefault().getCountry());
            params.put("date_of_birth", new Date(System.currentTimeMillis()));
            params.put("language", Locale.getDefault().getLanguage());
            params.put("newsletter", newsletterCheckBox.isChecked());
            params.put("tos_version", 1);
        } catch (JSONException e) {
            // A failed put is only printed, and the request still goes out with the keys added so
            // far.
            e.printStackTrace();
        }

        HttpRequestUtil.post(getActivity(), Url.REGISTER_URL, params, new RequestListener() {
            @Override
            public void onResponse(String response) {
                try {
                    // If the response cannot be saved as a user, the JSONException is logged with
                    // the raw response. No navigation happens, and the form stays usable once the
                    // button is re-enabled below.
                    UserUtil.saveUser(getActivity(), response);
                    ((FeliwayHome) getActivity().getApplication()).getAnalyticsHelper().logEvent(Event.SIGN_UP);
                    MainActivity.Companion.startActivity(getActivity());
                    getActivity().finish();
                } catch (JSONException e) {
                    Log.d(TAG, "JSONException : " + e.getMessage() + "---" + response);
                }
                registerButton.setEnabled(true);
            }

            @Override
            public void onError(String errorMessage, int statusCode) {
                Log.d(TAG, errorMessage);
                try{
                    // The error text is parsed as JSON. An "email" key shows the e-mail exists
                    // message; text that is not JSON, or has other keys, shows the error itself.
                    JSONObject jsonObject = new JSONObject(errorMessage);
                    if (jsonObject.has("email")) {
                        // Only this alert passes an empty second argument and false. The other two
                        // pass the HTTP status as text, so 400 becomes "400".
                        AlertUtil.showError(getActivity(), getString(R.string.error_email_exists),
                                "",false);
                    } else {
                        AlertUtil.showError(getActivity(), StringUtil.getError(getContext(), errorMessage), String.valueOf(statusCode));
                    }
                } catch (JSONException e) {
                    AlertUtil.showError(getActivity(), StringUtil.getError(getContext(), errorMessage), String.valueOf(statusCode));
                }
                // Runs whichever alert was shown, so the user can correct the form and try again.
                registerButton.setEnabled(true);
            }
        }, false);
    }

    /**
     * Checks every rule instead of stopping at the first failure, so all bad fields show their
     * errors at once. Each field that passes has its error cleared, which removes stale messages
     * from an earlier try.
     */
    private boolean isFormValid() {
        boolean isValid = true;
        // Needs at least one character on each side of an @: "a@b" passes and "@b" fails. DOTALL
        // lets those characters include line breaks.
        Matcher emailMatcher = Pattern.compile("^(.+)@(.+)$", Pattern.DOTALL).matcher(emailEditText.getText().toString());
        Matcher passwordMatcher = Pattern.compile("^[A-Za-z0-9]{8,}\\z").matcher(passwordEditText.getText().toString());
        if (!emailMatcher.find()) {
            emailEditText.setError(getString(R.string.valid_email));
            isValid = false;
        } else {
            emailEditText.setError(null);
        }

        // The password is checked for length only. The mismatch check runs only after the length
        // passes, so a 5-character password shows just the length error.
        if (passwordEditText.getText().length() < 8) {
            passwordEditText.setError(getString(R.string.valid_password));
            isValid = false;
        } else if (!passwordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString())) {
            passwordEditText.setError(getString(R.string.valid_passwords));
            confirmPasswordEditText.setError(getString(R.string.valid_passwords));
            isValid = false;
        } else {
            passwordEditText.setError(null);
            confirmPasswordEditText.setError(null);
        }

        if (!cguCheckBox.isChecked()) {
            cguCheckBox.setError(getString(R.string.valid_cgu));
            isValid = false;
            // Added on each failed check, and it clears the error on the next toggle in either
            // direction. Setting the listener again replaces the earlier one, so only one is ever
            // attached.
            cguCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> cguCheckBox.setError(null));
        } else {
            cguCheckBox.setError(null);
        }

        return isValid;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.register_button:
                if (isFormValid()) {
                    register();
                }
                break;
            case R.id.cgu_text:
                CguActivity.startActivity(getActivity());
                break;
            case R.id.go_to_login_text:
                ((WelcomeActivity)getActivity()).flip(emailEditText.getText().toString(), passwordEditText.getText().toString());
                break;
        }
    }
}
