/*
 * Login screen with three panels in one view (login form, forgot-password form and success
 * message), switched by visibility. Login posts the credentials, reads an auth token, fetches the
 * user with it, saves the user, opens the main screen, sends the messaging registration to the
 * server and finishes the activity. Forgot-password posts the email to a reset endpoint, shows the
 * success panel, and then opens the reset screen and returns to the login panel on timers. The
 * typed email and password are kept in the hosting WelcomeActivity, which must be the host because
 * every panel switch casts to it.
 */
package com.zaltavex.home.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.R;
import com.zaltavex.home.activity.MainActivity;
import com.zaltavex.home.activity.ResetPasswordActivity;
import com.zaltavex.home.activity.WelcomeActivity;
import com.zaltavex.home.analytics.Event;
import com.zaltavex.home.analytics.Screen;
import com.zaltavex.home.listener.RequestListener;
import com.zaltavex.home.network.Url;
import com.zaltavex.home.service.FeliwayFirebaseMessagingService;
import com.zaltavex.home.util.AlertUtil;
import com.zaltavex.home.util.AppUtil;
import com.zaltavex.home.util.HttpRequestUtil;
import com.zaltavex.home.util.StringUtil;
import com.zaltavex.home.util.UserUtil;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "FELIWAY_HOME";

    /**
     * Exactly one of the three panels is VISIBLE at a time; the display methods set all three
     * together.
     */
    private View loginLayout;
    private View forgotPasswordLayout;
    private View successLayout;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText forgotEmailEditText;
    private Button loginButton;
    private Button resetButton;
    /**
     * Visible on the login and forgot-password panels, hidden only on the success panel.
     */
    private TextView newUserText;
    private TextView passwordForgottenText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        FeliwayHome feliwayHome = (FeliwayHome)getActivity().getApplication();
        // Logs the login screen every time the view is created, including after a configuration
        // change.
        feliwayHome.getAnalyticsHelper().logScreen(Screen.LOGIN);

        loginLayout = view.findViewById(R.id.login_layout);
        forgotPasswordLayout = view.findViewById(R.id.forgot_password_layout);
        successLayout = view.findViewById(R.id.success_layout);
        emailEditText = view.findViewById(R.id.email_edittext);
        passwordEditText = view.findViewById(R.id.password_edittext);
        newUserText = view.findViewById(R.id.new_user_text);
        passwordForgottenText = view.findViewById(R.id.password_forgotten_text);
        forgotEmailEditText = view.findViewById(R.id.forgot_email_edittext);
        loginButton = view.findViewById(R.id.login_button);
        resetButton = view.findViewById(R.id.reset_button);

        loginButton.setOnClickListener(this);
        newUserText.setOnClickListener(this);
        passwordForgottenText.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        // Always starts on the login panel, so a recreated view does not return to a
        // forgot-password panel that was open.
        displayLogin();

        return view;
    }

    /**
     * Refills both fields from the values stored in the activity, so text carried over from the
     * other flip side or set after a reset appears here.
     */
    private void displayLogin() {
        emailEditText.setText(((WelcomeActivity)getActivity()).getCurrentEmail());
        passwordEditText.setText(((WelcomeActivity)getActivity()).getCurrentPassword());

        newUserText.setVisibility(View.VISIBLE);
        loginLayout.setVisibility(View.VISIBLE);
        forgotPasswordLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
    }

    private void displayForgotPassword() {
        FeliwayHome feliwayHome = (FeliwayHome)getActivity().getApplication();
        // Logged on each switch to this panel, not once per fragment.
        feliwayHome.getAnalyticsHelper().logScreen(Screen.LOST_PASSWORD);

        // Prefilled from the email that onClick has just stored in the activity.
        forgotEmailEditText.setText(((WelcomeActivity)getActivity()).getCurrentEmail());

        newUserText.setVisibility(View.VISIBLE);
        loginLayout.setVisibility(View.GONE);
        forgotPasswordLayout.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);
    }

    private void displaySuccess() {
        newUserText.setVisibility(View.GONE);
        loginLayout.setVisibility(View.GONE);
        forgotPasswordLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The button stays disabled for the whole chain of requests; each failure path re-enables it,
     * and on success the activity is finished instead.
     */
    private void login() {
        loginButton.setEnabled(false);

        JSONObject request = new JSONObject();

        try {
            request.put("username", emailEditText.getText().toString());
            request.put("password", passwordEditText.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
            loginButton.setEnabled(true);
        }

        HttpRequestUtil.post(getActivity(), Url.AUTH_URL, request, new RequestListener(){

            @Override
            public void onResponse(String response) {
                try {
                    // The response must hold an authToken string; bad JSON or a missing key ends
                    // in the catch, which re-enables the button without showing an alert.
                    JSONObject responseObject = new JSONObject(response);
                    String authToken = responseObject.getString("authToken");
                    // Login is not done yet: the token is only used to fetch the user, and that
                    // request completes the flow.
                    getUser(authToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                    loginButton.setEnabled(true);
                }
            }

            @Override
            public void onError(String error, int statusCode) {
                Log.d(TAG, "Error : " + error);
                // The server's error text is mapped by StringUtil.getError before it is shown.
                AlertUtil.showError(getActivity(), StringUtil.getError(getContext(), error));
                loginButton.setEnabled(true);
            }
        }, false);
    }

    /**
     * Second step of login: fetches the user with the token, then stores the user response
     * together with that token through UserUtil.
     */
    private void getUser(final String authToken) {
        HttpRequestUtil.get(getActivity(), Url.USER_URL, authToken, new RequestListener(){

            @Override
            public void onResponse(String response) {
                try {
                    // Saving must succeed first; a JSONException here skips the analytics event,
                    // the navigation and the finish, and re-enables the button.
                    UserUtil.saveUser(getActivity(), response, authToken);

                    FeliwayHome feliwayHome = (FeliwayHome)getActivity().getApplication();
                    feliwayHome.getAnalyticsHelper().logEvent(Event.LOGIN);

                    MainActivity.Companion.startActivity(getActivity());

                    FeliwayFirebaseMessagingService.sendRegistrationToServer(getActivity());

                    // Finishing removes the welcome screen, so Back does not return to the login
                    // form.
                    getActivity().finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    loginButton.setEnabled(true);
                }

                // Logged on both the success and the parse-failure paths.
                Log.d(TAG, "getUser : " + response);
            }

            @Override
            public void onError(String error, int statusCode) {
                Log.d(TAG, "Error : " + error);
                // Unlike an auth failure, this alert also shows the status code.
                AlertUtil.showError(getActivity(), StringUtil.getError(getContext(), error), String.valueOf(statusCode));
                loginButton.setEnabled(true);
            }
        }, false);
    }

    /**
     * Posts the email as a string map through a different post overload from the JSON body used by
     * login.
     */
    private void resetPassword() {
        resetButton.setEnabled(false);

        // Captured as final for the delayed runnable, so later edits to the field do not change
        // the email handed to the reset screen.
        final String email = forgotEmailEditText.getText().toString();

        HashMap<String, String> postParam = new HashMap<String, String>();
        postParam.put("username", email);

        HttpRequestUtil.post(getActivity(), Url.PASSWORD_RESET_URL, postParam, new RequestListener(){

            // On success the activity keeps the field's current text as the email, so displayLogin
            // at the 3 s mark fills the login form with it.
            @Override
            public void onResponse(String response) {
                ((WelcomeActivity)getActivity())
                        .setCurrentEmail(forgotEmailEditText.getText().toString());

                displaySuccess();

                // Timeline after success: the success view shows at once. At 2 s the reset screen
                // opens and the button is re-enabled. At 3 s the login view is restored. Neither
                // runs once the screen has been left or turned, as there is no activity then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        // Re-enabled here rather than on success, so the button stays disabled
                        // during the 2 s wait.
                        resetButton.setEnabled(true);
                        ResetPasswordActivity.startActivity(getActivity(), email);
                    }
                }, 2000);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        displayLogin();
                    }
                }, 3000);
            }

            @Override
            public void onError(String error, int statusCode) {
                resetButton.setEnabled(true);

                // A 404 is shown as the user-does-not-exist message; any other status shows the
                // server's error text.
                if (statusCode == 404) {
                    AlertUtil.showError(getActivity(), getString(R.string.USER_DOESNOT_EXIST), String.valueOf(statusCode));
                } else {
                    AlertUtil.showError(getActivity(), StringUtil.getError(getContext(), error), String.valueOf(statusCode));
                }
            }
        }, false);
    }

    private boolean isLoginFormValid() {
        boolean isOk = true;

        String emailPattern = "^(.+)@(.+)$";
        // DOTALL lets line breaks count as characters, and since MULTILINE is off, ^ and $ anchor
        // to the whole text even with find().
        Pattern compiledEmailPattern = Pattern.compile(emailPattern, Pattern.DOTALL);

        if(!compiledEmailPattern.matcher(emailEditText.getText().toString()).find()) {
            emailEditText.setError("Email must be valid");
            isOk = false;
        } else {
            emailEditText.setError(null);
        }

        String password = passwordEditText.getText().toString();

        // Only emptiness is checked, so a password of spaces passes.
        if(password.isEmpty()) {
            passwordEditText.setError("Password cannot be empty");
            isOk = false;
        } else {
            passwordEditText.setError(null);
        }

        return isOk;
    }

    /**
     * Applies the same email rule as the login form to the forgot-password field.
     */
    private boolean isForgotPasswordFormValid() {
        boolean isOk = true;

        String emailPattern = "^(.+)@(.+)$";
        Pattern compiledEmailPattern = Pattern.compile(emailPattern, Pattern.DOTALL);

        if(!compiledEmailPattern.matcher(forgotEmailEditText.getText().toString()).find()) {
            forgotEmailEditText.setError("Email must be valid");
            isOk = false;
        } else {
            forgotEmailEditText.setError(null);
        }

        return isOk;
    }

    @Override
    public void onClick(View v) {
        // Every branch hides the keyboard before it acts.
        switch (v.getId()) {
            case R.id.login_button:
                AppUtil.hideKeyboard(getActivity());
                if (isLoginFormValid()) {
                    login();
                }
                break;
            // Passes the typed email and password to the activity's flip.
            case R.id.new_user_text:
                AppUtil.hideKeyboard(getActivity());
                ((WelcomeActivity)getActivity()).flip(emailEditText.getText().toString(),
                        passwordEditText.getText().toString());
                break;
            case R.id.password_forgotten_text:
                // The typed email is stored first because displayForgotPassword reads it back from
                // the activity to prefill its field.
                AppUtil.hideKeyboard(getActivity());
                ((WelcomeActivity)getActivity())
                        .setCurrentEmail(emailEditText.getText().toString());
                displayForgotPassword();
                break;
            case R.id.reset_button:
                AppUtil.hideKeyboard(getActivity());
                if (isForgotPasswordFormValid()) {
                    resetPassword();
                }
                break;
            default:
                break;
        }
    }

}
