/*
 * Runs a step-by-step calibration of one feeder's food stock reading and stores the accepted
 * full-stock value on the server. Button clicks, HTTP callbacks and socket-message callbacks all
 * follow the same pattern: set a flag in transitionMap, call updateStep to move currentStep at
 * most once, and, only if it moved, call manageStep to show that step's screen or start its
 * request. manageStep then clears every flag so no flag carries over into the next step. Readings
 * are taken in delayed pairs through the shared CalibrationContext handler and compared against
 * fixed ranges. Any failure leads to an error screen that shows a numeric code and offers a retry,
 * which restarts from the first step.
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

/**
 * Finishes with RESULT_OK only when the user confirms the end screen; leaving through the up arrow
 * finishes without setting a result.
 */
public class CalibrationActivity extends FeliwayActivity {

    /**
     * Intent extra key for the feeder id; when the extra is absent, onCreate falls back to 0.
     */
    final static String ARG_FEEDER_ID = "ARG_FEEDER_ID";

    /**
     * Normal order runs INIT, RESET, PUT_COVER, the empty-stock pair M1/M2, a second reset,
     * FILL_STOCK, then the full-stock pair, with M3 and CONFIRM_MAX as side branches before END;
     * any step can jump to ERROR.
     */
    enum Step {
        STEP_INIT,
        STEP_RESET,
        STEP_PUT_COVER,
        STEP_RESET_AGAIN_M1,
        STEP_RESET_AGAIN_M2,
        STEP_RESET_AGAIN_RESET,
        STEP_FILL_STOCK,
        STEP_FULL_STOCK_M1,
        STEP_FULL_STOCK_M2,
        STEP_FULL_STOCK_M3,
        STEP_FULL_STOCK_CONFIRM_MAX,
        STEP_END,
        STEP_ERROR,
    }

    /**
     * Events that updateStep reads; each is a one-shot flag raised by a callback or a button.
     */
    private enum Transition {
        ACCEPT,
        TRY_AGAIN,
        NOT_MAX,
        ERROR,
    }

    /**
     * Holds one Boolean per Transition; entries are missing until reinitTransitions runs, and each
     * manageStep call resets them all to false.
     */
    private EnumMap<Transition, Boolean> transitionMap = new EnumMap<>(Transition.class);
    /**
     * Starts at STEP_INIT, and STEP_ERROR returns here on retry, so a retry always repeats the
     * whole sequence.
     */
    private Step currentStep = Step.STEP_INIT;

    private LinearLayout contentLayout;

    private CalibrationContext calibrationContext = new CalibrationContext();

    private int feederId;

    /**
     * Plain launch; the caller gets no result back.
     */
    public static void startActivity(Context context, int feederId) {
        Intent intent;

        intent = new Intent(context, CalibrationActivity.class);
        intent.putExtra(ARG_FEEDER_ID, feederId);
        context.startActivity(intent);
    }

    /**
     * Launch whose requestCode comes back to the caller with RESULT_OK once the user accepts the
     * end screen.
     */
    public static void startActivityForResult(Activity activity, int feederId, int requestCode) {
        Intent intent;

        intent = new Intent(activity, CalibrationActivity.class);
        intent.putExtra(ARG_FEEDER_ID, feederId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActionBar actionBar;

        super.onCreate(savedInstanceState);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        setTitle(R.string.calibration);
        setContentView(R.layout.activity_calibration);

        contentLayout = findViewById(R.id.content);

        // Every request URL is built from this id, so the fallback of 0 is used in those URLs when
        // the extra is missing.
        feederId = getIntent().getIntExtra(ARG_FEEDER_ID, 0);

        // Shows the first screen and, through reinitTransitions at the end of manageStep, fills
        // transitionMap before any click can reach updateStep.
        manageStep();
    }

    /**
     * Sets all four flags to false, which also creates the entries the first time it runs.
     */
    private void reinitTransitions() {
        for (Transition transition : Transition.values()) {
            transitionMap.put(transition, false);
        }
    }

    /**
     * Moves at most one step per call. ERROR wins over any other flag set at the same time.
     * Returns true only when the step changed, so callers run manageStep once per real move. A
     * repeated ERROR while already in STEP_ERROR returns false, so the error view is not rebuilt;
     * flags that move nothing are cleared here, as they would be by manageStep.
     * Needs reinitTransitions to have run first, since get() on a missing key returns null and
     * unboxing it throws.
     */
    private synchronized boolean updateStep() {
        // The step before this call, used at the end to decide the return value.
        Step oldStep = currentStep;

        // Checked before the switch, so an error raised at any step overrides whatever the current
        // step would otherwise do.
        if (transitionMap.get(Transition.ERROR)) {
            currentStep = Step.STEP_ERROR;
        } else {
            switch (currentStep) {
                case STEP_INIT:
                    if (transitionMap.get(Transition.ACCEPT)) {
                        currentStep = Step.STEP_RESET;
                    }
                    break;
                case STEP_RESET:
                    if (transitionMap.get(Transition.ACCEPT)) {
                        currentStep = Step.STEP_PUT_COVER;
                    }
                    break;
                case STEP_PUT_COVER:
                    if (transitionMap.get(Transition.ACCEPT)) {
                        currentStep = Step.STEP_RESET_AGAIN_M1;
                    }
                    break;
                case STEP_RESET_AGAIN_M1:
                    if (transitionMap.get(Transition.ACCEPT)) {
                        currentStep = Step.STEP_RESET_AGAIN_M2;
                    }
                    break;
                case STEP_RESET_AGAIN_M2:
                    if (transitionMap.get(Transition.ACCEPT)) {
                        currentStep = Step.STEP_RESET_AGAIN_RESET;
                    }
                    break;
                case STEP_RESET_AGAIN_RESET:
                    if (transitionMap.get(Transition.ACCEPT)) {
                        currentStep = Step.STEP_FILL_STOCK;
                    }
                    break;
                case STEP_FILL_STOCK:
                    if (transitionMap.get(Transition.ACCEPT)) {
                        currentStep = Step.STEP_FULL_STOCK_M1;
                    }
                    break;
                case STEP_FULL_STOCK_M1:
                    if (transitionMap.get(Transition.ACCEPT)) {
                        currentStep = Step.STEP_FULL_STOCK_M2;
                    }
                    break;
                case STEP_FULL_STOCK_M2:
                    // Three exits checked in priority order: ACCEPT ends the process, TRY_AGAIN
                    // takes a third reading, NOT_MAX asks the user to confirm the level.
                    if (transitionMap.get(Transition.ACCEPT)) {
                        currentStep = Step.STEP_END;
                    } else if (transitionMap.get(Transition.TRY_AGAIN)) {
                        currentStep = Step.STEP_FULL_STOCK_M3;
                    } else if (transitionMap.get(Transition.NOT_MAX)) {
                        currentStep = Step.STEP_FULL_STOCK_CONFIRM_MAX;
                    }
                    break;
                // Only ACCEPT and NOT_MAX lead out of the third reading; a mismatch in mesure3
                // raises ERROR instead of another retry.
                case STEP_FULL_STOCK_M3:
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
                // currentStep stays STEP_END, so this returns false and finish() is what leaves
                // the flow.
                case STEP_END:
                    if (transitionMap.get(Transition.ACCEPT)) {
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
                // Retry goes back to STEP_INIT rather than to the step that failed.
                case STEP_ERROR:
                    if (transitionMap.get(Transition.ACCEPT)) {
                        currentStep = Step.STEP_INIT;
                    }
                    break;
                default:
                    break;
            }
        }

        // Logged on every call, including calls that change nothing.
        Log.d("UPDATE_STEP", this.toString() + " Previous " + oldStep + " Current " + currentStep);

        // When the step has not moved, the flags are cleared here because manageStep will not run.
        if (currentStep == oldStep) {
            reinitTransitions();
        }
        return currentStep != oldStep;
    }

    /**
     * Starts the work for currentStep: either a screen that waits for a click, or a timed or
     * network action whose callback later raises the next flag.
     */
    private void manageStep() {
        switch (currentStep) {
            case STEP_INIT:
                displayInitView();
                break;
            case STEP_RESET:
                displayLoadingView();
                // The loading view stays up until the CALIB_STOCK_RESULT message or an error moves
                // the step.
                resetStock(true);
                break;
            case STEP_PUT_COVER:
                displayPutCoverView();
                break;
            case STEP_RESET_AGAIN_M1:
                displayLoadingView();
                // Waits 10 seconds before the first empty-stock reading; the pending call is
                // dropped if onDestroy clears the handler.
                calibrationContext.handler.postDelayed(() -> mesure1(false), 10000L);
                break;
            case STEP_RESET_AGAIN_M2:
                // No view change here, so the loading view from STEP_RESET_AGAIN_M1 stays on
                // screen during the second reading.
                calibrationContext.handler.postDelayed(() -> mesure2(false), 5000L);
                break;
            case STEP_RESET_AGAIN_RESET:
                // Passing false makes socket failures report codes 43 and 44 instead of 21 and 22.
                resetStock(false);
                break;
            case STEP_FILL_STOCK:
                displayFillStockView();
                break;
            case STEP_FULL_STOCK_M1:
                displayLoadingView();
                // Same 10-second then 5-second pattern as the empty-stock pair, but with the
                // full-stock ranges in mesure2.
                calibrationContext.handler.postDelayed(() -> mesure1(true), 10000L);
                break;
            case STEP_FULL_STOCK_M2:
                calibrationContext.handler.postDelayed(() -> mesure2(true), 5000L);
                break;
            case STEP_FULL_STOCK_M3:
                calibrationContext.handler.postDelayed(this::mesure3, 5000L);
                break;
            case STEP_FULL_STOCK_CONFIRM_MAX:
                displayConfirmMaxView();
                break;
            case STEP_END:
                // The end screen is drawn with its button disabled; sendMesure redraws it enabled
                // once the PATCH succeeds.
                sendMesure();
                displayEndView(false);
                break;
            case STEP_ERROR:
                displayErrorView();
                break;
        }

        // Clears the flag that caused this move; leaving ACCEPT set, for example, would let the
        // next updateStep skip a step.
        reinitTransitions();
    }

    /**
     * On failure, the error step shows the HTTP status.
     */
    private void sendMesure() {
        try {
            JSONObject params;

            params = new JSONObject();
            // Sends the value chosen by mesure2 or mesure3 as the feeder's max_food_level, for
            // example {"max_food_level": 1250}.
            params.put("max_food_level", calibrationContext.mesureToSend);
            HttpRequestUtil.patch(this, Url.FEEDERS_URL + feederId + "/", params, new RequestListener() {
                @Override
                public void onResponse(String response) {
                    // Redraws the end screen with its button enabled, so the user can only finish
                    // after the server accepted the value.
                    displayEndView(true);
                }

                @Override
                public void onError(String message, int status) {
                    // The HTTP status becomes the displayed error code, overriding any earlier
                    // code.
                    transitionMap.put(Transition.ERROR, true);
                    calibrationContext.error = status;
                    if (updateStep()) {
                        manageStep();
                    }
                }
            }, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the first reading of a pair and stores it as m1 for mesure2 and mesure3 to compare
     * against; ACCEPT moves RESET_AGAIN_M1 or FULL_STOCK_M1 on to its M2 step.
     */
    private void mesure1(boolean isMaxPeriod) {
        mesureStock(new MesureListener() {
            @Override
            public void onMesure(int mesureToSend) {
                Log.d("***mesure1***", "m : " + mesureToSend);
                calibrationContext.m1 = mesureToSend;
                transitionMap.put(Transition.ACCEPT, true);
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
     * Takes the second reading and judges it against m1 and against the range for the current
     * phase.
     */
    private void mesure2(boolean isMaxPeriod) {
        mesureStock(new MesureListener() {
            @Override
            public void onMesure(int m2) {
                Log.d("***mesure2***", "m : " + m2);
                // Two readings more than 100 apart count as unstable; for example m1 1000 and m2
                // 1150 differ by 150, which gives TRY_AGAIN when full and error 41 when empty.
                if (Math.abs(calibrationContext.m1 - m2) > 100) {
                    if (isMaxPeriod) {
                        transitionMap.put(Transition.TRY_AGAIN, true);
                    } else {
                        transitionMap.put(Transition.ERROR, true);
                        calibrationContext.error = 41;
                    }
                } else if (isMaxPeriod) {
                    // Stored before the range checks so that STEP_FULL_STOCK_CONFIRM_MAX can still
                    // send it if the user confirms.
                    calibrationContext.mesureToSend = m2;
                    // Full-stock range is 900 to 1700 inclusive: 850 gives NOT_MAX, 1800 gives
                    // error 62, and 1250 gives ACCEPT and goes straight to STEP_END.
                    if (m2 < 900) {
                        transitionMap.put(Transition.NOT_MAX, true);
                    } else if (m2 > 1700) {
                        transitionMap.put(Transition.ERROR, true);
                        calibrationContext.error = 62;
                    } else {
                        transitionMap.put(Transition.ACCEPT, true);
                    }
                } else {
                    // Empty-stock range is 300 to 480 inclusive; for example 400 is accepted, and
                    // 500 gives error 42.
                    if (m2 < 300 || m2 > 480) {
                        transitionMap.put(Transition.ERROR, true);
                        calibrationContext.error = 42;
                    } else {
                        transitionMap.put(Transition.ACCEPT, true);
                    }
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
     * Third reading, used only after an unstable full-stock pair; it is compared with m1, not with
     * the rejected second reading.
     */
    private void mesure3() {
        mesureStock(new MesureListener() {
            @Override
            public void onMesure(int m3) {
                Log.d("***mesure3***", "m : " + m3);
                // A second mismatch above 100 with m1 ends in error 61 rather than another retry.
                if (Math.abs(calibrationContext.m1 - m3) > 100) {
                    transitionMap.put(Transition.ERROR, true);
                    calibrationContext.error = 61;
                } else {
                    if (m3 < 900) {
                        // As in mesure2, the confirm-max screen carries m3 on to sendMesure.
                        calibrationContext.mesureToSend = m3;
                        transitionMap.put(Transition.NOT_MAX, true);
                    } else if (m3 > 1700) {
                        transitionMap.put(Transition.ERROR, true);
                        calibrationContext.error = 62;
                    } else {
                        calibrationContext.mesureToSend = m3;
                        transitionMap.put(Transition.ACCEPT, true);
                    }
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
     * Starts a stock reset on the feeder by HTTP, then waits up to 30 seconds for a
     * CALIB_STOCK_RESULT message; the message, not the HTTP reply, moves the flow on.
     */
    private void resetStock(boolean isFirstTime) {
        HttpRequestUtil.post(this, Url.FEEDERS_URL + feederId + "/calibrate_stock/", new HashMap<String, String>(), new RequestListener() {
            // Success of the POST itself does nothing; progress depends only on the socket
            // message.
            @Override
            public void onResponse(String response) {
            }

            @Override
            public void onError(String message, int status) {
                transitionMap.put(Transition.ERROR, true);
                calibrationContext.error = status;
                if (updateStep()) {
                    manageStep();
                }
            }
        }, true);

        ((FeliwayHome) getApplication()).waitFor("CALIB_STOCK_RESULT", 1000 * 30, new WSListener() {
            @Override
            public void onMessage(String data) {
                // Any CALIB_STOCK_RESULT message counts as success; its data is not read.
                transitionMap.put(Transition.ACCEPT, true);
                if (updateStep()) {
                    manageStep();
                }
            }

            @Override
            public void onError(String data) {
                transitionMap.put(Transition.ERROR, true);
                // The two calls of resetStock report different codes for the same failure: 21 or
                // 22 on the first reset, 43 or 44 on the second.
                calibrationContext.error = isFirstTime ? 21 : 43;
                if (updateStep()) {
                    manageStep();
                }
            }

            @Override
            public void onTimeout() {
                transitionMap.put(Transition.ERROR, true);
                calibrationContext.error = isFirstTime ? 22 : 44;
                if (updateStep()) {
                    manageStep();
                }
            }
        });
    }

    /**
     * Requests the feeder by HTTP and takes the level from the next STATUS message within 30
     * seconds, passing the FLVL integer to the listener.
     */
    private void mesureStock(MesureListener listener) {
        HttpRequestUtil.get(this, Url.FEEDERS_URL + feederId + "/", new RequestListener() {
            @Override
            public void onResponse(String response) {
            }

            @Override
            public void onError(String message, int status) {
                // A reading arriving after this must not move the error step
                ((FeliwayHome) getApplication()).removeWaitingCode();
                transitionMap.put(Transition.ERROR, true);
                calibrationContext.error = status;
                if (updateStep()) {
                    manageStep();
                }
            }
        }, true);

        ((FeliwayHome) getApplication()).waitFor("STATUS", 1000 * 30, new WSListener() {
            @Override
            public void onMessage(String data) {
                try {
                    JSONObject json;
                    int FLVL;

                    // Expects a message of the form {"data": {"FLVL": <int>}}; a missing key or
                    // bad JSON is handled below as error 43.
                    json = new JSONObject(data).getJSONObject("data");
                    FLVL = json.getInt("FLVL");
                    listener.onMesure(FLVL);
                } catch (JSONException e) {
                    // The code is set before the listener runs, because the listener's onError
                    // raises ERROR without setting a code.
                    calibrationContext.error = 43;
                    listener.onError(data);
                }
            }

            @Override
            public void onError(String data) {
                calibrationContext.error = 43;
                listener.onError(data);
            }

            @Override
            public void onTimeout() {
                // Timeout uses code 44, the same code as a timed-out second reset.
                calibrationContext.error = 44;
                listener.onError("");
            }
        });
    }

    /**
     * Each display method returns without drawing when contentLayout is not yet set, and posts its
     * view change with runOnUiThread so callbacks from other threads can call it.
     */
    private void displayInitView() {

        if (contentLayout == null) {
            return;
        }

        Log.d("FELIWAY_HOME", "displayInitView");

        ((FeliwayHome)getApplication()).getAnalyticsHelper().logScreen(Screen.FEEDER_FOOD_STOCK_CALIBRATION_INITIATED);

        runOnUiThread(() -> {
            View view;
            Button nextButton;

            // Every screen replaces the whole content, so only one step's view is ever shown.
            contentLayout.removeAllViews();
            view = getLayoutInflater().inflate(R.layout.layout_calibration_init, null);

            nextButton = view.findViewById(R.id.next_button);
            // The button only raises ACCEPT; updateStep decides whether that moves anything.
            nextButton.setOnClickListener(button -> {
                transitionMap.put(Transition.ACCEPT, true);
                if (updateStep()) {
                    manageStep();
                }
            });

            contentLayout.addView(view);
        });
    }

    /**
     * The loading screen has no button; only callbacks move the flow on while it is shown.
     */
    private void displayLoadingView() {

        if (contentLayout == null) {
            return;
        }

        Log.d("FELIWAY_HOME", "displayLoadingView");

        runOnUiThread(() -> {
            View view;

            contentLayout.removeAllViews();
            view = getLayoutInflater().inflate(R.layout.layout_calibration_loading, null);

            contentLayout.addView(view);
        });
    }

    /**
     * The user confirms the cover is on, which triggers the empty-stock readings.
     */
    private void displayPutCoverView() {

        if (contentLayout == null) {
            return;
        }

        Log.d("FELIWAY_HOME", "displayPutCoverView");

        runOnUiThread(() -> {
            View view;
            Button nextButton;

            contentLayout.removeAllViews();
            view = getLayoutInflater().inflate(R.layout.layout_calibration_put_cover, null);

            nextButton = view.findViewById(R.id.next_button);
            nextButton.setOnClickListener(button -> {
                transitionMap.put(Transition.ACCEPT, true);
                if (updateStep()) {
                    manageStep();
                }
            });

            contentLayout.addView(view);
        });
    }

    /**
     * The user confirms the stock is full, which triggers the full-stock readings.
     */
    private void displayFillStockView() {

        if (contentLayout == null) {
            return;
        }

        Log.d("FELIWAY_HOME", "displayFillStockView");

        runOnUiThread(() -> {
            View view;
            Button nextButton;

            contentLayout.removeAllViews();
            view = getLayoutInflater().inflate(R.layout.layout_calibration_fill_stock, null);

            nextButton = view.findViewById(R.id.next_button);
            nextButton.setOnClickListener(button -> {
                transitionMap.put(Transition.ACCEPT, true);
                if (updateStep()) {
                    manageStep();
                }
            });

            contentLayout.addView(view);
        });
    }

    /**
     * Reached when a full-stock reading stays below 900.
     */
    private void displayConfirmMaxView() {

        if (contentLayout == null) {
            return;
        }

        Log.d("FELIWAY_HOME", "displayConfirmMaxView");

        ((FeliwayHome)getApplication()).getAnalyticsHelper().logScreen(Screen.FEEDER_FOOD_STOCK_CALIBRATION_CONFIRM_FULL);

        runOnUiThread(() -> {
            View view;
            Button youHaveMaxButton;
            Button youDontHaveMaxButton;

            contentLayout.removeAllViews();
            view = getLayoutInflater().inflate(R.layout.layout_calibration_confirm_max, null);

            youHaveMaxButton = view.findViewById(R.id.max_button);
            youDontHaveMaxButton = view.findViewById(R.id.not_max_button);

            // Confirming that the stock really is at maximum is treated as a failure with error
            // 71.
            youHaveMaxButton.setOnClickListener(button -> {
                transitionMap.put(Transition.ERROR, true);
                calibrationContext.error = 71;
                if (updateStep()) {
                    manageStep();
                }
            });

            // Saying the stock is not at maximum accepts the low reading and moves to STEP_END,
            // which sends mesureToSend.
            youDontHaveMaxButton.setOnClickListener(button -> {
                transitionMap.put(Transition.ACCEPT, true);
                if (updateStep()) {
                    manageStep();
                }
            });

            contentLayout.addView(view);
        });
    }

    /**
     * Drawn twice on a normal run: first disabled by manageStep, then enabled by sendMesure's
     * success.
     */
    private void displayEndView(boolean isMesureSent) {

        if (contentLayout == null) {
            return;
        }

        Log.d("FELIWAY_HOME", "displayEndView");

        ((FeliwayHome)getApplication()).getAnalyticsHelper().logScreen(Screen.FEEDER_FOOD_STOCK_CALIBRATION_COMPLETED);

        runOnUiThread(() -> {
            View view;
            Button nextButton;

            contentLayout.removeAllViews();
            view = getLayoutInflater().inflate(R.layout.layout_calibration_end, null);

            nextButton = view.findViewById(R.id.next_button);
            // While disabled, the user cannot raise the ACCEPT that finishes with RESULT_OK.
            nextButton.setEnabled(isMesureSent);
            nextButton.setOnClickListener(button -> {
                transitionMap.put(Transition.ACCEPT, true);
                if (updateStep()) {
                    manageStep();
                }
            });

            contentLayout.addView(view);
        });
    }

    /**
     * Shows the current error code and, depending on which buttons the inflated layout makes
     * visible, offers contact by email, retry, or both.
     */
    private void displayErrorView() {

        if (contentLayout == null) {
            return;
        }

        Log.d("FELIWAY_HOME", "displayErrorView");

        runOnUiThread(() -> {
            // Keep a copy so the click listeners use this error code
            int error = calibrationContext.error;

            View view;
            TextView reasonText;
            Button contactButton;
            Button nextButton;

            contentLayout.removeAllViews();
            view = getLayoutInflater().inflate(R.layout.layout_calibration_error, null);

            reasonText = view.findViewById(R.id.reason_text);
            contactButton = view.findViewById(R.id.contact_button);
            nextButton = view.findViewById(R.id.try_again_button);

            // The string resource receives the integer code as its format argument.
            reasonText.setText(String.format(getString(R.string.calibration_error), error));

            // The Sentry event, analytics screen and click listener are set up only for a visible
            // contact button, so a hidden button reports nothing.
            if (contactButton.getVisibility() == View.VISIBLE) {
                Event event = new EventBuilder()
                        .withLevel(Event.Level.ERROR)
                        .withMessage("FEEDER_FOOD_STOCK_CALIBRATION_CONTACT_CUSTOMER_CARE")
                        .withExtra("feederId", feederId)
                        .withExtra("error", error)
                        .build();
                Sentry.capture(event);

                ((FeliwayHome)getApplication()).getAnalyticsHelper().logScreen(Screen.FEEDER_FOOD_STOCK_CALIBRATION_CONTACT_CUSTOMER_CARE);

                contactButton.setOnClickListener(button -> sendError(error));
            }
            // Same rule for the retry button; each visible button sends its own Sentry event
            // carrying feederId and the error code.
            if (nextButton.getVisibility() == View.VISIBLE) {
                Event event = new EventBuilder()
                        .withLevel(Event.Level.ERROR)
                        .withMessage("FEEDER_FOOD_STOCK_CALIBRATION_RETRY")
                        .withExtra("feederId", feederId)
                        .withExtra("error", error)
                        .build();
                Sentry.capture(event);

                ((FeliwayHome)getApplication()).getAnalyticsHelper().logScreen(Screen.FEEDER_FOOD_STOCK_CALIBRATION_RETRY);

                nextButton.setOnClickListener(button -> {
                    // ACCEPT in STEP_ERROR sends the flow back to STEP_INIT.
                    transitionMap.put(Transition.ACCEPT, true);
                    if (updateStep()) {
                        manageStep();
                    }
                });
            }

            contentLayout.addView(view);
        });
    }

    /**
     * Builds a plain-text ACTION_SEND email to the customer service address, filled with the
     * user's email, the feeder's product id and the error code.
     */
    private void sendError(int error) {
        FeederDbHelper feederDbHelper;
        Feeder feeder;
        Intent intent;

        feederDbHelper = new FeederDbHelper();
        feeder = feederDbHelper.getFeeder(feederId);

        intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_customer_service_email)});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.calibration));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(getString(R.string.mail_template), UserUtil.getUser(this).getEmail(), feeder.getProductId(), String.valueOf(error)));

        // When no installed app can handle the intent, nothing happens and the user gets no
        // feedback.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * State shared by the steps of one run: m1 from the first reading of a pair, the value to
     * send, and the code for the error screen.
     */
    private final class CalibrationContext {
        public int m1;
        public int mesureToSend;
        public int error;
        /**
         * Created with the activity, so it is bound to the looper of the thread that builds the
         * activity; it runs every delayed reading.
         */
        public Handler handler = new Handler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes all pending callbacks, so delayed readings scheduled by manageStep
        // do not run after the activity is destroyed.
        calibrationContext.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes the screen at any step without setting a result, so a caller
            // using startActivityForResult gets RESULT_CANCELED.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
