/*
 * Runs the plate calibration for one feeder, loaded from the local database by the id in the
 * intent extra. display() shows a confirm screen. Its button posts a calibrate request, then waits
 * through the application for a STATUS message, and that message's data.FLPVL value decides the
 * outcome. On success the activity sets RESULT_OK and closes four seconds later. A bad value, a
 * failed request, a socket error or a timeout shows an alert and returns to the confirm screen.
 * onResume reloads the feeder and redraws, so the confirm state is rebuilt each time the activity
 * comes back to the front.
 */
package com.zaltavex.home.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.R;
import com.zaltavex.home.analytics.Screen;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.listener.RequestListener;
import com.zaltavex.home.listener.WSListener;
import com.zaltavex.home.model.Feeder;
import com.zaltavex.home.network.Url;
import com.zaltavex.home.util.AlertUtil;
import com.zaltavex.home.util.HttpRequestUtil;
import com.zaltavex.home.util.StringUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CalibrationPlateActivity extends FeliwayActivity {

    /**
     * Intent extra key for the feeder id. Both start helpers put it, and onCreate and onResume
     * read it, falling back to 0 when it is absent.
     */
    static final String ARG_FEEDER_ID = "ARG_FEEDER_ID";

    private FeederDbHelper feederDbHelper;
    /**
     * Null when no stored feeder has the id; display() then returns at once and leaves the views
     * as inflated.
     */
    private Feeder feeder;

    /**
     * Starts the screen without asking for a result; use startActivityForResult when the caller
     * needs RESULT_OK after a successful calibration.
     */
    public static void startActivity(Context context, int feederId) {
        Intent i = new Intent(context, CalibrationPlateActivity.class);
        i.putExtra(ARG_FEEDER_ID, feederId);
        context.startActivity(i);
    }

    public static void startActivityForResult(Activity activity, int feederId, int requestCode) {
        Intent i = new Intent(activity, CalibrationPlateActivity.class);
        i.putExtra(ARG_FEEDER_ID, feederId);
        activity.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_plate);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.show();
        // The four views are bound here, before display(), which changes all of them.
        okButton = findViewById(R.id.ok_button);
        progress = findViewById(R.id.progress);
        text = findViewById(R.id.text);
        successLayout = findViewById(R.id.success_layout);
        this.feederDbHelper = new FeederDbHelper();
        this.feeder = feederDbHelper.getFeeder(getIntent().getIntExtra(ARG_FEEDER_ID, 0));
        display();
    }

    /**
     * Package-private view references; they stay null until onCreate binds them.
     */
    Button okButton;
    ProgressBar progress;
    TextView text;
    View successLayout;

    /**
     * Resets the screen to the confirm state, with only the text and OK button visible. Each call
     * replaces the OK button's click listener, so redrawing after an error or on resume leaves a
     * single listener.
     */
    private void display() {
        if (feeder == null) {
            return;
        }

        setTitle(feeder.getName());

        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.FEEDER_FOOD_PLATE_CALIBRATION_CONFIRM_EMPTY);

        successLayout.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        text.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);
        // A click swaps to the progress spinner and hides the button while a calibration is
        // pending, then fires the POST and starts the wait.
        okButton.setOnClickListener(v -> {

            progress.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            successLayout.setVisibility(View.GONE);

            calibratePlate();

            // Waits for the STATUS message carrying the calibration result
            ((FeliwayHome) getApplication()).waitFor("STATUS", 120000, new WSListener() {
                @Override
                public void onMessage(String message) {
                    runOnUiThread(() -> {
                        // Both outcomes release the waiting code below; a failed value, like the
                        // error and timeout callbacks, shows an alert and the confirm state again.
                        if (isCalibratePlateValid(message)) {
                            // Display success
                            ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.FEEDER_FOOD_PLATE_CALIBRATION_COMPLETED);
                            progress.setVisibility(View.GONE);
                            text.setVisibility(View.GONE);
                            okButton.setVisibility(View.GONE);
                            successLayout.setVisibility(View.VISIBLE);
                            // RESULT_OK is set before the delayed finish so that a caller using
                            // startActivityForResult receives it. The success layout stays visible
                            // for 4000 ms first.
                            setResult(Activity.RESULT_OK);
                            new Handler().postDelayed(
                                    () -> CalibrationPlateActivity.this.finish(),
                                    4000L);
                        } else {
                            AlertUtil.showError(CalibrationPlateActivity.this, StringUtil.getError(CalibrationPlateActivity.this, getString(R.string.error_calibration)), message);
                            display();
                        }
                        ((FeliwayHome) getApplication()).removeWaitingCode();
                    });
                }

                @Override
                public void onError(String message) {
                    runOnUiThread(() -> {
                        AlertUtil.showError(CalibrationPlateActivity.this, StringUtil.getError(CalibrationPlateActivity.this, message));
                        display();
                    });
                }

                @Override
                public void onTimeout() {
                    runOnUiThread(() -> {
                        AlertUtil.showError(CalibrationPlateActivity.this, StringUtil.getError(CalibrationPlateActivity.this, getString(R.string.error_timeout)));
                        display();
                    });
                }
            });
        });
    }

    /**
     * Returns true only when the message parses as JSON with an object under "data" holding an int
     * FLPVL from -1 to 1 inclusive. For example, {"data":{"FLPVL":-1}} gives true and FLPVL 2
     * gives false. A missing key, or text that is not JSON, makes the parse throw, which yields
     * false.
     */
    final boolean isCalibratePlateValid(String message) {
        boolean result = true;

        // Parse json to retrieve FLPVL
        try {
            JSONObject object = new JSONObject(message);
            object = object.getJSONObject("data");
            int value = object.getInt("FLPVL");
            result = (value <= 1 && value >= -1);
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    private void calibratePlate() {
        HashMap<String, String> params = new HashMap<>();
        // Posts an empty form to FEEDERS_URL + id + "/calibrate/". The response is ignored because
        // the result is read from the STATUS message; a failed request ends that wait.
        HttpRequestUtil.post(this, Url.FEEDERS_URL + feeder.getId() + "/calibrate/", params, new RequestListener() {

            // Shows the request's error message and puts the confirm screen back so the user can
            // retry.
            @Override
            public void onError(String message, int errorCode) {
                ((FeliwayHome) getApplication()).removeWaitingCode();
                AlertUtil.showError(CalibrationPlateActivity.this, StringUtil.getError(CalibrationPlateActivity.this, message));
                display();
            }

            @Override
            public void onResponse(String response) {
            }
        }, true);
    }

    /**
     * Up in the action bar closes the screen without calling setResult.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the feeder from the database and redraws the confirm state each time the activity
     * returns to the foreground, including right after onCreate on first start.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.feeder = feederDbHelper.getFeeder(getIntent().getIntExtra(ARG_FEEDER_ID, 0));
        display();
    }
}
