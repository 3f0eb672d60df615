/*
 * Guides the user through calibrating a feeder's food stock as a step machine. Buttons and network
 * callbacks set Transition flags, updateStep() turns those flags into the next Step, and
 * manageStep() draws that step's view, starts its network work and clears the flags. The run goes
 * from an intro, through a reset confirmed by a CALIB_STOCK_RESULT message, the user filling the
 * stock, and a level reading from a STATUS message, to an end screen that saves the reading as the
 * feeder's maximum. An ERROR flag jumps to an error screen showing a numeric code, and its retry
 * returns to the intro.
 */
package com.zaltavex.home.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.R;
import com.zaltavex.home.analytics.Screen;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.listener.MesureListener;
import com.zaltavex.home.listener.RequestListener;
import com.zaltavex.home.listener.WSListener;
import com.zaltavex.home.model.Feeder;
import com.zaltavex.home.network.Url;
import com.zaltavex.home.util.HttpRequestUtil;
import com.zaltavex.home.util.UserUtil;

import io.sentry.Sentry;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;

import java.util.EnumMap;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CalibrationStockActivity extends FeliwayActivity {

    /**
     * Events that move the step machine: set to true by callbacks and buttons, read by
     * updateStep(), and reset to false by reinitTransitions().
     */
    private enum Transition {
        ACCEPT, TRY_AGAIN, NOT_MAX, ERROR
    }

    /**
     * STEP_FULL_STOCK_M1 takes the timed level reading; STEP_FULL_STOCK_CONFIRM_MAX asks the user
     * whether a low reading really is a full stock.
     */
    enum Step {
        STEP_INIT, STEP_RESET, STEP_FILL_STOCK, STEP_FULL_STOCK_M1, STEP_FULL_STOCK_CONFIRM_MAX, STEP_END, STEP_ERROR
    }

    /**
     * State shared by the steps of one run. mesureToSend is the last FLVL reading to save as
     * max_food_level, where 0 means nothing to save. error is the code shown on the error screen.
     * handler schedules the delayed reading and is cleared in onDestroy.
     */
    private final class CalibrationContext {
        public int mesureToSend;
        public int error;
        public Handler handler;

        public CalibrationContext() {
            this.mesureToSend = 0;
            // The Handler is bound to the looper of the thread that constructs the activity, so
            // delayed readings run on that thread.
            this.handler = new Handler();
            this.error = 0;
        }
    }

    public static void startActivity(Context context, int feederId) {
        Intent i = new Intent(context, CalibrationStockActivity.class);
        i.putExtra(ARG_FEEDER_ID, feederId);
        context.startActivity(i);
    }

    public static void startActivityForResult(Activity activity, int feederId, int requestCode) {
        Intent i = new Intent(activity, CalibrationStockActivity.class);
        i.putExtra(ARG_FEEDER_ID, feederId);
        activity.startActivityForResult(i, requestCode);
    }

    static final String ARG_FEEDER_ID = "ARG_FEEDER_ID";

    /**
     * A missing key would make the unboxing reads in updateStep() throw. The first manageStep()
     * call in onCreate fills every key through reinitTransitions() before any read can happen.
     */
    private EnumMap<Transition, Boolean> transitionMap;
    /**
     * Written only in the synchronized updateStep(); manageStep() reads it to choose the view and
     * the action.
     */
    private Step currentStep;
    private LinearLayout contentLayout;
    private CalibrationContext calibrationContext;
    private int feederId;

    /**
     * Each run starts at STEP_INIT with an empty flag map.
     */
    public CalibrationStockActivity() {
        transitionMap = new EnumMap<>(Transition.class);
        currentStep = Step.STEP_INIT;
        calibrationContext = new CalibrationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.show();
        setTitle(R.string.calibration);
        setContentView(R.layout.activity_calibration);
        contentLayout = findViewById(R.id.content);
        // Falls back to 0 when the extra is missing, and that value goes into every request URL as
        // it is.
        feederId = getIntent().getIntExtra(ARG_FEEDER_ID, 0);
        // Draws the intro for STEP_INIT and, through its closing reinitTransitions(), puts all
        // four flags in the map.
        manageStep();
    }

    /**
     * Sets each Transition to false so that a handled event cannot act again on a later step.
     */
    private void reinitTransitions() {
        for (Transition t : Transition.values()) {
            transitionMap.put(t, false);
        }
    }

    /**
     *
     * @return True if the step has changed.
     */
    private synchronized boolean updateStep() {
        Step oldStep = currentStep;
        // ERROR wins over every other flag and applies from any step, so a failure during
        // STEP_FULL_STOCK_M1, for example, moves straight to STEP_ERROR.
        if (transitionMap.get(Transition.ERROR)) {
            currentStep = Step.STEP_ERROR;
        } else {
            // Each step looks only at the flags it handles. Any other flag leaves the step
            // unchanged and is cleared by the check below.
            switch (currentStep) {
                case STEP_INIT:
                    if (transitionMap.get(Transition.ACCEPT)) {
                        currentStep = Step.STEP_RESET;
                    }
                    break;
                case STEP_RESET:
                    if (transitionMap.get(Transition.ACCEPT)) {
                        currentStep = Step.STEP_FILL_STOCK;
                    }
                    break;
                case STEP_FILL_STOCK:
                    if (transitionMap.get(Transition.ACCEPT)) {
                        currentStep = Step.STEP_FULL_STOCK_M1;
                    }
                    break;
                // A reading sets exactly one of ACCEPT (m >= 900) or NOT_MAX (m < 900), and ACCEPT
                // is checked first.
                case STEP_FULL_STOCK_M1:
                    if (transitionMap.get(Transition.ACCEPT)) {
                        currentStep = Step.STEP_END;
                    } else if (transitionMap.get(Transition.NOT_MAX)) {
                        currentStep = Step.STEP_FULL_STOCK_CONFIRM_MAX;
                    }
                    break;
                case STEP_FULL_STOCK_CONFIRM_MAX:
                    if (transitionMap.get(Transition.ACCEPT)) {
                        currentStep = Step.STEP_END;
                    }
                    break;
                // Leaving the end screen finishes the activity with RESULT_OK but keeps
                // currentStep at STEP_END. This call therefore returns false and manageStep() is
                // not called again.
                case STEP_END:
                    if (transitionMap.get(Transition.ACCEPT)) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                    break;
                // Try again restarts at STEP_INIT. mesureToSend and error keep their previous
                // values until a later reading or failure overwrites them.
                case STEP_ERROR:
                    if (transitionMap.get(Transition.ACCEPT)) {
                        currentStep = Step.STEP_INIT;
                    }
                    break;
            }
        }

        Log.d("UPDATE_STEP", this.toString() + " Previous " + oldStep + " Current " + currentStep);

        // Flags that move nothing are cleared, as manageStep() would; a second ERROR in
        // STEP_ERROR would otherwise keep the retry from leaving it.
        if (currentStep == oldStep) {
            reinitTransitions();
        }
        return currentStep != oldStep;
    }

    /**
     * Performs the work of the step just entered, then clears every flag so that leftovers from
     * the old step cannot move the new one.
     */
    private void manageStep() {
        switch (currentStep) {
            case STEP_INIT:
                displayInitView();
                break;
            case STEP_RESET:
                // The loading view stays up while the reset request and its CALIB_STOCK_RESULT
                // wait run.
                displayLoadingView();
                resetStock();
                break;
            case STEP_FILL_STOCK:
                displayFillStockView();
                break;
            case STEP_FULL_STOCK_M1:
                displayLoadingView();
                // Reads the level 10000 ms after entering the step. onDestroy drops this post if
                // the activity goes away first.
                calibrationContext.handler.postDelayed(() -> mesure(), 10000);
                break;
            case STEP_FULL_STOCK_CONFIRM_MAX:
                displayConfirmMaxView();
                break;
            case STEP_END:
                // A positive reading is saved by PATCH, and the end view starts with its button
                // disabled until the save answers. With 0 (a discarded or non-positive reading),
                // nothing is sent and the button is enabled at once.
                if (calibrationContext.mesureToSend > 0) {
                    sendMesure();
                }
                displayEndView(false);
                break;
            case STEP_ERROR:
                displayErrorView();
                break;
        }
        reinitTransitions();
    }

    /**
     * Saves mesureToSend as the feeder's max_food_level; on success the end view is redrawn with
     * its button enabled.
     */
    private void sendMesure() {
        try {
            JSONObject body = new JSONObject();
            // Body is {"max_food_level": m}, e.g. {"max_food_level": 950}. A failed PATCH shows
            // the error step with its HTTP code.
            body.put("max_food_level", calibrationContext.mesureToSend);
            HttpRequestUtil.patch(this,
                    Url.FEEDERS_URL + feederId + "/",
                    body,
                    new RequestListener() {
                        @Override
                        public void onError(String message, int errorCode) {
                            transitionMap.put(Transition.ERROR, true);
                            // The HTTP error code becomes the number shown on the error screen.
                            calibrationContext.error = errorCode;
                            if (updateStep()) {
                                manageStep();
                            }
                        }

                        @Override
                        public void onResponse(String response) {
                            displayEndView(true);
                        }
                    }, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes one level reading and turns it into a flag. For example, m = 950 gives ACCEPT and goes
     * to STEP_END, while m = 700 gives NOT_MAX and goes to STEP_FULL_STOCK_CONFIRM_MAX. Both cases
     * keep m in mesureToSend for the save.
     */
    private void mesure() {
        mesureStock(new MesureListener() {
            @Override
            public void onMesure(int m) {
                Log.d("***mesure***", "m : " + m);
                calibrationContext.mesureToSend = m;
                if (m < 900) {
                    transitionMap.put(Transition.NOT_MAX, true);
                } else {
                    transitionMap.put(Transition.ACCEPT, true);
                }
                if (updateStep()) {
                    manageStep();
                }
            }

            @Override
            public void onError(String message) {
                transitionMap.put(Transition.ERROR, true);
                if (updateStep()) {
                    manageStep();
                }
            }
        });
    }

    /**
     * Starts the stock reset. The POST's answer is ignored; the step advances only on a
     * CALIB_STOCK_RESULT message within the 30000 wait, whatever that message holds.
     */
    private void resetStock() {
        HttpRequestUtil.post(this,
                Url.FEEDERS_URL + feederId + "/calibrate_stock/",
                new HashMap<String, String>(),
                new RequestListener() {
                    @Override
                    public void onError(String message, int code) {
                        // A failed reset request shows its HTTP code on the error screen.
                        transitionMap.put(Transition.ERROR, true);
                        calibrationContext.error = code;
                        if (updateStep()) {
                            manageStep();
                        }
                    }

                    @Override
                    public void onResponse(String response) {
                        // Nothing to do, wait for the CALIB_STOCK_RESULT websocket message
                    }
                }, true);
        ((FeliwayHome) getApplication()).waitFor("CALIB_STOCK_RESULT", 30000, new WSListener() {
            @Override
            public void onMessage(String message) {
                transitionMap.put(Transition.ACCEPT, true);
                if (updateStep()) {
                    manageStep();
                }
            }

            @Override
            public void onError(String message) {
                transitionMap.put(Transition.ERROR, true);
                calibrationContext.error = 21;
                if (updateStep()) {
                    manageStep();
                }
            }

            @Override
            public void onTimeout() {
                // The timeout code depends on the socket: 23 when FeliwayHome reports it
                // disconnected, 22 when it is connected. A socket error gives 21 instead.
                transitionMap.put(Transition.ERROR, true);
                if (!FeliwayHome.isWsConnected()) {
                    calibrationContext.error = 23;
                } else {
                    calibrationContext.error = 22;
                }
                if (updateStep()) {
                    manageStep();
                }
            }
        });
    }

    /**
     * Sends a GET for the feeder and reads the level from the next STATUS message (data.FLVL)
     * within the 30000 wait; the HTTP body is ignored. Each failure sets the error code before
     * calling l.onError: the HTTP code for a failed request, 41 for unparsable data, a socket
     * error or a timeout while connected, and 43 for a timeout while disconnected.
     */
    private void mesureStock(MesureListener l) {
        HttpRequestUtil.get(this,
                Url.FEEDERS_URL + feederId + "/",
                new RequestListener() {
                    @Override
                    public void onError(String message, int code) {
                        // A reading arriving after this must not move the error step
                        ((FeliwayHome) getApplication()).removeWaitingCode();
                        calibrationContext.error = code;
                        l.onError(message);
                    }

                    @Override
                    public void onResponse(String response) {
                        // Nothing, wait for STATUS
                    }
                }, true);
        // Wait for the STATUS message to come through the socket
        ((FeliwayHome) getApplication()).waitFor("STATUS", 30000, new WSListener() {

            @Override
            public void onMessage(String message) {
                // FLVL is read as an int. A missing "data" object or key throws and becomes error
                // 41.
                int m = 0;
                try {
                    JSONObject o = new JSONObject(message).getJSONObject("data");
                    m = o.getInt("FLVL");
                    l.onMesure(m);
                } catch (JSONException e) {
                    calibrationContext.error = 41;
                    l.onError(message);
                }
            }

            @Override
            public void onError(String message) {
                calibrationContext.error = 41;
                l.onError(message);
            }

            @Override
            public void onTimeout() {
                if (!FeliwayHome.isWsConnected()) {
                    calibrationContext.error = 43;
                } else {
                    calibrationContext.error = 41;
                }
                l.onError("");
            }
        });
    }

    /**
     * Each display method returns early until onCreate has bound contentLayout. Otherwise it
     * replaces the whole content inside runOnUiThread, so callers need not be on the UI thread.
     */
    private void displayInitView() {
        if (contentLayout == null) {
            return;
        }
        Log.d("FELIWAY_HOME", "displayInitView");
        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.FEEDER_FOOD_STOCK_CALIBRATION_INITIATED);
        runOnUiThread(() -> {
            contentLayout.removeAllViews();
            View layout = getLayoutInflater().inflate(R.layout.layout_calibration_stock_init, null);
            Button nextButton = layout.findViewById(R.id.next_button);
            // The intro's next button sends ACCEPT, moving STEP_INIT to STEP_RESET.
            nextButton.setOnClickListener(v -> {
                transitionMap.put(Transition.ACCEPT, true);
                if (updateStep()) {
                    manageStep();
                }
            });
            contentLayout.addView(layout);
        });
    }

    private void displayLoadingView() {
        if (contentLayout == null) {
            return;
        }
        Log.d("FELIWAY_HOME", "displayLoadingView");
        runOnUiThread(() -> {
            contentLayout.removeAllViews();
            View layout = getLayoutInflater().inflate(R.layout.layout_calibration_loading, null);
            contentLayout.addView(layout);
        });
    }

    private void displayFillStockView() {
        if (contentLayout == null) {
            return;
        }
        Log.d("FELIWAY_HOME", "displayFillStockView");
        runOnUiThread(() -> {
            contentLayout.removeAllViews();
            View layout = getLayoutInflater().inflate(R.layout.layout_calibration_fill_stock, null);
            Button nextButton = layout.findViewById(R.id.next_button);
            // Pressed once the user has filled the stock; moves on to the timed reading.
            nextButton.setOnClickListener(v -> {
                transitionMap.put(Transition.ACCEPT, true);
                if (updateStep()) {
                    manageStep();
                }
            });
            contentLayout.addView(layout);
        });
    }

    private void displayConfirmMaxView() {
        if (contentLayout == null) {
            return;
        }
        Log.d("FELIWAY_HOME", "displayConfirmMaxView");
        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.FEEDER_FOOD_STOCK_CALIBRATION_CONFIRM_FULL);
        runOnUiThread(() -> {
            contentLayout.removeAllViews();
            View layout = getLayoutInflater().inflate(R.layout.layout_calibration_confirm_max, null);
            Button maxButton = layout.findViewById(R.id.max_button);
            Button notMaxButton = layout.findViewById(R.id.not_max_button);
            // Max keeps the low reading, so STEP_END saves it.
            maxButton.setOnClickListener(v -> {
                transitionMap.put(Transition.ACCEPT, true);
                if (updateStep()) {
                    manageStep();
                }
            });
            // Not max discards the reading, so STEP_END sends nothing and enables its button at
            // once. Both buttons lead to STEP_END.
            notMaxButton.setOnClickListener(v -> {
                calibrationContext.mesureToSend = 0;
                transitionMap.put(Transition.ACCEPT, true);
                if (updateStep()) {
                    manageStep();
                }
            });
            contentLayout.addView(layout);
        });

    }

    /**
     * isMesureSent is true only when called from sendMesure's success callback.
     */
    private void displayEndView(boolean isMesureSent) {
        if (contentLayout == null) {
            return;
        }
        Log.d("FELIWAY_HOME", "displayEndView");
        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.FEEDER_FOOD_STOCK_CALIBRATION_COMPLETED);
        runOnUiThread(() -> {
            contentLayout.removeAllViews();
            View layout = getLayoutInflater().inflate(R.layout.layout_calibration_end, null);
            Button nextButton = layout.findViewById(R.id.next_button);
            // Enabled once the reading was saved (isMesureSent), or when there is none to save.
            nextButton.setEnabled(isMesureSent || calibrationContext.mesureToSend == 0);
            // Finishes the activity with RESULT_OK through the STEP_END case in updateStep().
            nextButton.setOnClickListener(v -> {
                transitionMap.put(Transition.ACCEPT, true);
                if (updateStep()) {
                    manageStep();
                }
            });
            contentLayout.addView(layout);
        });
    }


    /**
     * Shows the stored error code formatted into the calibration_error string.
     */
    private void displayErrorView() {
        if (contentLayout == null) {
            return;
        }
        Log.d("FELIWAY_HOME", "displayErrorView");
        runOnUiThread(() -> {
            // The code is copied once so that the text, the logged events and the email all carry
            // the same value, even if a later callback changes calibrationContext.error.
            final int error = calibrationContext.error;
            contentLayout.removeAllViews();
            View layout = getLayoutInflater().inflate(R.layout.layout_calibration_error, null);
            TextView reasonText = layout.findViewById(R.id.reason_text);
            Button contactButton = layout.findViewById(R.id.contact_button);
            Button tryAgainButton = layout.findViewById(R.id.try_again_button);
            reasonText.setText(String.format(getString(R.string.calibration_error), error));
            // The inflated layout decides which buttons appear. Each visible one logs its own
            // error event and screen, carrying the feeder id and the code.
            if (contactButton.getVisibility() == View.VISIBLE) {
                Sentry.capture(new EventBuilder().withLevel(Event.Level.ERROR).withMessage("FEEDER_FOOD_STOCK_CALIBRATION_CONTACT_CUSTOMER_CARE").withExtra("feederId", feederId).withExtra("error", error).build());
                ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.FEEDER_FOOD_STOCK_CALIBRATION_CONTACT_CUSTOMER_CARE);
                contactButton.setOnClickListener(v -> sendError(error));
            }
            if (tryAgainButton.getVisibility() == View.VISIBLE) {
                Sentry.capture(new EventBuilder().withLevel(Event.Level.ERROR).withMessage("FEEDER_FOOD_STOCK_CALIBRATION_RETRY").withExtra("feederId", feederId).withExtra("error", error).build());
                ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.FEEDER_FOOD_STOCK_CALIBRATION_RETRY);
                // Try again sends ACCEPT, which STEP_ERROR turns into a restart at STEP_INIT.
                tryAgainButton.setOnClickListener(v -> {
                    transitionMap.put(Transition.ACCEPT, true);
                    if (updateStep()) {
                        manageStep();
                    }
                });
            }
            contentLayout.addView(layout);
        });
    }

    /**
     * Opens a mail app addressed to the contact_customer_service_email resource, with the user's
     * email, the feeder's product id and the code filled into mail_template. Nothing happens when
     * no app can handle ACTION_SEND.
     */
    private void sendError(int error) {
        Feeder feeder = new FeederDbHelper().getFeeder(feederId);
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_customer_service_email)});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.calibration));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(getString(R.string.mail_template), UserUtil.getUser(this).getEmail(), feeder.getProductId(), String.valueOf(error)));
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending delayed reading so that mesure() does not run after the activity is
        // destroyed.
        calibrationContext.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen without a result, leaving the run at whatever step it had reached.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
