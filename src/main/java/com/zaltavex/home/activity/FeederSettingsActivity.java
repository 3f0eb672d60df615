/*
 * Shows and edits the settings of one feeder, loaded from the local database by the id passed in
 * the launching intent. display() paints the feeder's color, name and filter reminder, and enables
 * calibration and removal only while the feeder reports the online mode. Taps either open other
 * screens, open bottom sheets for color, brightness and plate calibration, or send PATCH, POST or
 * DELETE requests to the feeder's URL. After a successful PATCH the server reply is written to the
 * database and the feeder is read back before redrawing, so display() always draws what the
 * database holds. Plate calibration also waits through the application for a "STATUS" message to
 * decide whether it succeeded.
 */
package com.zaltavex.home.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.VectorDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.R;
import com.zaltavex.home.analytics.Screen;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.listener.RequestListener;
import com.zaltavex.home.listener.WSListener;
import com.zaltavex.home.model.Feeder;
import com.zaltavex.home.network.Url;
import com.zaltavex.home.util.AlertUtil;
import com.zaltavex.home.util.ColorUtil;
import com.zaltavex.home.util.HttpRequestUtil;
import com.zaltavex.home.util.StringUtil;
import com.zaltavex.home.view.BrightnessView;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FeederSettingsActivity extends FeliwayActivity implements View.OnClickListener {
    /**
     * Intent extra key for the feeder id; every lookup reads it with a default of 0 when the extra
     * is absent.
     */
    final static String ARG_FEEDER_ID = "ARG_FEEDER_ID";
    private TextView nameEditText;
    private TextView maintenanceEditText;
    private Button calibrateStockButton;
    private Button calibratePlateButton;
    private Button colorButton;
    private Button removeFeederButton;
    private BottomSheetDialog colorDialog;
    private BottomSheetDialog calibrateStockDialog;
    /**
     * Kept as a field so the delayed and asynchronous callbacks of the current plate sheet can
     * check whether that sheet is still showing and dismiss it.
     */
    BottomSheetDialog calibratePlateDialog;
    private ImageView waterLine;
    private FeederDbHelper feederDbHelper;
    /**
     * Cached copy of the database row; replaced on every reload and after each successful PATCH,
     * and null when no row matches the id.
     */
    private Feeder feeder;

    /**
     * Packs the feeder id into the intent so onCreate and onResume can look the feeder up again.
     */
    public static void startActivity(Context context, final int feederId) {
        final Intent intent = new Intent(context, FeederSettingsActivity.class);
        intent.putExtra(ARG_FEEDER_ID, feederId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feeder_settings);
        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.FEEDER_SETTINGS);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        calibrateStockButton = findViewById(R.id.calibrate_stock_button);
        calibratePlateButton = findViewById(R.id.calibrate_plate_button);
        colorButton = findViewById(R.id.color_button);
        nameEditText = findViewById(R.id.name_edittext);
        maintenanceEditText = findViewById(R.id.maintenance_edittext);
        removeFeederButton = findViewById(R.id.remove_feeder_button);
        waterLine = findViewById(R.id.water_line);

        calibrateStockButton.setOnClickListener(this);
        calibratePlateButton.setOnClickListener(this);
        colorButton.setOnClickListener(this);
        nameEditText.setOnClickListener(this);
        maintenanceEditText.setOnClickListener(this);
        findViewById(R.id.name_title).setOnClickListener(this);
        findViewById(R.id.maintenance_title).setOnClickListener(this);
        removeFeederButton.setOnClickListener(this);

        // The helper is created before the first lookup; onResume reuses it, so onCreate must run
        // first.
        feederDbHelper = new FeederDbHelper();
        feeder = feederDbHelper.getFeeder(getIntent().getIntExtra(ARG_FEEDER_ID, 0));

        // onResume reloads and redraws right after this, so the first draw happens twice.
        display();
    }

    /**
     * Returns without touching any view when the lookup found no feeder.
     */
    private void display() {
        if (feeder == null) {
            return;
        }

        setTitle(getString(R.string.feeder_settings));

        // The casts need the button background to be a GradientDrawable and the water line image
        // to be a VectorDrawable; any other drawable type throws ClassCastException.
        GradientDrawable bgShape = (GradientDrawable) colorButton.getBackground();
        VectorDrawable waterLineDrawable = (VectorDrawable) waterLine.getDrawable();

        // The server color value is mapped to a display color resource, and the button and the
        // water line tint get the same color.
        bgShape.setColor(getResources().getColor(ColorUtil.getFeederColorFromServer(feeder.getColor()).colorToDisplay, null));
        waterLineDrawable.setTint(getResources().getColor(ColorUtil.getFeederColorFromServer(feeder.getColor()).colorToDisplay, null));
        nameEditText.setText(feeder.getName());

        // A zero expiration means no reminder is set; any other value is shown as a relative time
        // span.
        if (feeder.getFilterExpiration() == 0) {
            maintenanceEditText.setText(getString(R.string.filter_no_reminder));

        } else {
            // The expiration is treated as seconds and scaled by 1000 to milliseconds; the span is
            // rounded to whole hours, so an expiration three hours after now reads as about three
            // hours from now.
            maintenanceEditText.setText(DateUtils.getRelativeTimeSpanString(feeder.getFilterExpiration() * 1000, System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS));
        }

        // All five controls below share one rule: enabled only when the status equals
        // FEEDER_MODE_ONLINE.
        calibrateStockButton.setEnabled(feeder.getStatus() == Feeder.FEEDER_MODE_ONLINE);
        calibratePlateButton.setEnabled(feeder.getStatus() == Feeder.FEEDER_MODE_ONLINE);

        findViewById(R.id.stock_line).setEnabled(feeder.getStatus() == Feeder.FEEDER_MODE_ONLINE);
        findViewById(R.id.plate_line).setEnabled(feeder.getStatus() == Feeder.FEEDER_MODE_ONLINE);
        removeFeederButton.setEnabled(feeder.getStatus() == Feeder.FEEDER_MODE_ONLINE);
    }

    /**
     * Builds a new sheet on each open, so each open starts from the current feeder values.
     */
    private void openColorDialog() {
        View sheetView = getLayoutInflater().inflate(R.layout.sheet_color, null);

        colorDialog = new BottomSheetDialog(this);

        BrightnessView brightnessView = sheetView.findViewById(R.id.brightness_view);
        // The brightness control starts at the feeder's LED status.
        brightnessView.setBrightness(feeder.getLedStatus());

        setColorDrawableToView(sheetView, sheetView.findViewById(R.id.red_view), ColorUtil.getRed());
        setColorDrawableToView(sheetView, sheetView.findViewById(R.id.orange_view), ColorUtil.getOrange());
        setColorDrawableToView(sheetView, sheetView.findViewById(R.id.yellow_view), ColorUtil.getYellow());
        setColorDrawableToView(sheetView, sheetView.findViewById(R.id.green_view), ColorUtil.getGreen());
        setColorDrawableToView(sheetView, sheetView.findViewById(R.id.light_blue_view), ColorUtil.getLightBlue());
        setColorDrawableToView(sheetView, sheetView.findViewById(R.id.dark_blue_view), ColorUtil.getDarkBlue());
        setColorDrawableToView(sheetView, sheetView.findViewById(R.id.purple_view), ColorUtil.getPurple());
        setColorDrawableToView(sheetView, sheetView.findViewById(R.id.pink_view), ColorUtil.getPink());
        // Every brightness change is sent to the server at once, with no confirm step.
        brightnessView.setOnBrightnessChangeListener((brightness) -> { postIntensity(brightness); });

        // The highlighted swatch comes from the stored color, not from the last tap.
        selectColor(sheetView, ColorUtil.getFeederColorFromServer(feeder.getColor()));

        colorDialog.setContentView(sheetView);
        colorDialog.show();
    }

    /**
     * The sheet opens with the prompt text and the OK button; OK switches it to a progress state,
     * starts calibration and waits up to 120000 ms, two minutes, for a "STATUS" message.
     */
    private void openCalibratePlateDialog() {
        View sheetView = getLayoutInflater().inflate(R.layout.sheet_calibrate_plate, null);
        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.FEEDER_FOOD_PLATE_CALIBRATION_CONFIRM_EMPTY);
        calibratePlateDialog = new BottomSheetDialog(this);

        Button okButton = sheetView.findViewById(R.id.ok_button);
        ProgressBar progress = sheetView.findViewById(R.id.progress);
        TextView text = sheetView.findViewById(R.id.text);
        LinearLayout successLayout = sheetView.findViewById(R.id.success_layout);
        successLayout.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        text.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);

        okButton.setOnClickListener(v -> {
            progress.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            successLayout.setVisibility(View.GONE);
            // The POST reply is ignored; success or failure is judged only from the "STATUS"
            // message handled below.
            calibratePlate();

            ((FeliwayHome) getApplication()).waitFor("STATUS", 120000, new WSListener() {
                @Override
                public void onMessage(String message) {
                    // Each result is moved to the UI thread because it changes views and shows
                    // alerts.
                    runOnUiThread(() -> {
                        if (isCalibratePlateValid(message)) {
                            ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.FEEDER_FOOD_PLATE_CALIBRATION_COMPLETED);

                            // If the user closed the sheet while waiting, the success is reported
                            // with an alert instead.
                            if (calibratePlateDialog.isShowing()) {
                                progress.setVisibility(View.GONE);
                                text.setVisibility(View.GONE);
                                okButton.setVisibility(View.GONE);
                                successLayout.setVisibility(View.VISIBLE);
                                // The success view stays up for 4000 ms and then the sheet closes,
                                // unless the user already closed it.
                                new Handler().postDelayed(() -> {
                                    if (calibratePlateDialog.isShowing()) {
                                        calibratePlateDialog.dismiss();
                                    }
                                }, 4000);

                            } else {
                                AlertUtil.showMessage(FeederSettingsActivity.this, getString(R.string.calibration_end_title));
                            }
                        } else {
                            // A rejected value shows the raw message as error detail and closes
                            // the sheet.
                            AlertUtil.showError(FeederSettingsActivity.this,
                                    StringUtil.getError(FeederSettingsActivity.this, getString(R.string.error_calibration)),
                                    message);

                            if (calibratePlateDialog.isShowing()) {
                                calibratePlateDialog.dismiss();
                            }
                        }

                        ((FeliwayHome) getApplication()).removeWaitingCode();
                    });
                }

                @Override
                public void onError(String message) {
                    runOnUiThread(() -> {
                        AlertUtil.showError(FeederSettingsActivity.this, StringUtil.getError(FeederSettingsActivity.this, message));

                        if (calibratePlateDialog.isShowing()) {
                            calibratePlateDialog.dismiss();
                        }
                    });
                }

                @Override
                public void onTimeout() {
                    runOnUiThread(() -> {
                        AlertUtil.showError(FeederSettingsActivity.this,
                                StringUtil.getError(FeederSettingsActivity.this,
                                        getString(R.string.error_timeout)));
                        // On timeout the sheet is dismissed without checking whether it is still
                        // showing.
                        calibratePlateDialog.dismiss();
                    });
                }
            });
        });

        calibratePlateDialog.setContentView(sheetView);
        calibratePlateDialog.show();
    }

    // The plate calibration is accepted when the reported value lies within [-1, 1]
    final boolean isCalibratePlateValid(final String message) {
        // Expects a body like {"data":{"FLPVL":0}}; FLPVL values of -1, 0 or 1 pass, 2 or -2 fail,
        // and malformed JSON or a missing key returns false.
        try {
            JSONObject feederJson = new JSONObject(message);
            JSONObject dataJson = feederJson.getJSONObject("data");
            final int value = dataJson.getInt("FLPVL");
            return value <= 1 && value >= -1;

        } catch (final JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stock calibration runs in its own activity; onResume reloads the feeder when the user
     * returns.
     */
    private void openStockCalibration() {
        CalibrationStockActivity.startActivity(this, feeder.getId());
    }

    private boolean isFormValid(final EditText editText) {
        boolean isValid = true;
        Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile("^(.+)@(.+)$", Pattern.DOTALL);
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(editText.getText().toString());

        if (matcher.find()) {
            editText.setError(null);

        } else {
            isValid = false;
            editText.setError(getString(R.string.valid_email));
        }

        return isValid;
    }

    /**
     * Sends {"led_status": intensity} as a PATCH; a non-empty reply is stored and redrawn, an
     * empty reply changes nothing, and a failure shows the error with its HTTP code.
     */
    private void postIntensity(final int intensity) {
        try {
            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("led_status", intensity);
            HttpRequestUtil.patch(this, Url.FEEDERS_URL + feeder.getId() + "/", jsonBody, new RequestListener() {
                @Override
                public void onResponse(String response) {
                    if (!response.isEmpty()) {
                        try {
                            feederDbHelper.createOrUpdateFeeder(new Feeder(new JSONObject(response)));
                            // Reloads from the database by the intent id rather than keeping the
                            // parsed object, so the field matches what was stored.
                            feeder = feederDbHelper.getFeeder(getIntent().getIntExtra(ARG_FEEDER_ID, 0));
                            display();
                        } catch (final JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(final String error, final int code) {
                    AlertUtil.showError(FeederSettingsActivity.this, StringUtil.getError(FeederSettingsActivity.this, error), String.valueOf(code));
                }
            }, true);
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        // Runs right after the request is started, using the cached status, so an offline feeder
        // gets this warning whatever the request later returns.
        if (feeder.getStatus() != Feeder.FEEDER_MODE_ONLINE) {
            AlertUtil.showError(FeederSettingsActivity.this, getString(R.string.edit_feeder_offline_text));
        }
    }

    /**
     * Clears all eight highlight layouts, then highlights the one whose case matches colorToSend;
     * a value matching no case leaves none highlighted.
     */
    private void selectColor(View view, ColorUtil.FeederColor givenColor) {
        view.findViewById(R.id.red_layout).setBackgroundColor(Color.TRANSPARENT);
        view.findViewById(R.id.orange_layout).setBackgroundColor(Color.TRANSPARENT);
        view.findViewById(R.id.yellow_layout).setBackgroundColor(Color.TRANSPARENT);
        view.findViewById(R.id.green_layout).setBackgroundColor(Color.TRANSPARENT);
        view.findViewById(R.id.light_blue_layout).setBackgroundColor(Color.TRANSPARENT);
        view.findViewById(R.id.dark_blue_layout).setBackgroundColor(Color.TRANSPARENT);
        view.findViewById(R.id.purple_layout).setBackgroundColor(Color.TRANSPARENT);
        view.findViewById(R.id.pink_layout).setBackgroundColor(Color.TRANSPARENT);

        switch (givenColor.colorToSend) {
            case "FF1414":
                view.findViewById(R.id.pink_layout).setBackgroundResource(R.drawable.color_selection);
                break;

            case "FF0F00":
                view.findViewById(R.id.red_layout).setBackgroundResource(R.drawable.color_selection);
                break;

            case "FF3C00":
                view.findViewById(R.id.yellow_layout).setBackgroundResource(R.drawable.color_selection);
                break;

            case "FF1900":
                view.findViewById(R.id.orange_layout).setBackgroundResource(R.drawable.color_selection);
                break;

            case "32FF00":
                view.findViewById(R.id.green_layout).setBackgroundResource(R.drawable.color_selection);
                break;

            case "00FFFF":
                view.findViewById(R.id.light_blue_layout).setBackgroundResource(R.drawable.color_selection);
                break;

            case "0000FF":
                view.findViewById(R.id.dark_blue_layout).setBackgroundResource(R.drawable.color_selection);
                break;

            case "5A00FF":
                view.findViewById(R.id.purple_layout).setBackgroundResource(R.drawable.color_selection);
                break;
        }
    }

    /**
     * Paints the swatch as an oval in its display color; a tap moves the highlight at once, before
     * the server confirms, then sends the color code.
     */
    private void setColorDrawableToView(View sheetView, View view, ColorUtil.FeederColor color) {
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.getPaint().setColor(ContextCompat.getColor(this, color.colorToDisplay));
        view.setBackground(oval);

        view.setOnClickListener(v -> {
            selectColor(sheetView, color);
            postColor(color.colorToSend);
        });
    }

    /**
     * Same request and reply handling as postIntensity, with a "color" field holding the code sent
     * to the server.
     */
    private void postColor(final String color) {
        try {
            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("color", color);
            HttpRequestUtil.patch(this, Url.FEEDERS_URL + feeder.getId() + "/", jsonBody, new RequestListener() {
                @Override
                public void onResponse(String response) {
                    if (!response.isEmpty()) {
                        try {
                            feederDbHelper.createOrUpdateFeeder(new Feeder(new JSONObject(response)));
                            feeder = feederDbHelper.getFeeder(getIntent().getIntExtra(ARG_FEEDER_ID, 0));
                            display();
                        } catch (final JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(final String error, final int code) {
                    AlertUtil.showError(FeederSettingsActivity.this, StringUtil.getError(FeederSettingsActivity.this, error), String.valueOf(code));
                }
            }, true);
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        if (feeder.getStatus() != Feeder.FEEDER_MODE_ONLINE) {
            AlertUtil.showError(FeederSettingsActivity.this, getString(R.string.edit_feeder_offline_text));
        }
    }

    /**
     * Starts plate calibration with an empty form POST to the calibrate path; a successful reply
     * is ignored, and errors are shown without the HTTP code.
     */
    private void calibratePlate() {
        final HashMap<String, String> params = new HashMap<>();

        HttpRequestUtil.post(this, Url.FEEDERS_URL + feeder.getId() + "/calibrate/", params, new RequestListener() {
            @Override
            public void onResponse(String response) {

            }

            @Override
            public void onError(String error, int code) {
                AlertUtil.showError(FeederSettingsActivity.this, StringUtil.getError(FeederSettingsActivity.this, error));
            }
        }, true);
    }

    /**
     * Same pattern as calibratePlate, against the calibrate_stock path.
     */
    private void calibrateStock() {
        final HashMap<String, String> params = new HashMap<>();

        HttpRequestUtil.post(this, Url.FEEDERS_URL + feeder.getId() + "/calibrate_stock/", params, new RequestListener() {
            @Override
            public void onResponse(String response) {

            }

            @Override
            public void onError(String error, int code) {
                AlertUtil.showError(FeederSettingsActivity.this, StringUtil.getError(FeederSettingsActivity.this, error));
            }
        }, true);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; each title and its field share one action, so tapping either
        // opens the same screen.
        switch (view.getId()) {
            case R.id.calibrate_stock_button:
                openStockCalibration();
                break;

            case R.id.calibrate_plate_button:
                openCalibratePlateDialog();
                break;

            case R.id.color_button:
                openColorDialog();
                break;

            case R.id.name_title:
            case R.id.name_edittext:
                FeederNameActivity.startActivity(this, feeder.getId());
                break;

            case R.id.maintenance_title:
            case R.id.maintenance_edittext:
                FilterMaintenanceActivity.startActivity(this, feeder.getId());
                break;

            case R.id.remove_feeder_button:
                // The feeder is removed only after the user accepts the confirmation dialog.
                AlertUtil.showConfirmation(this, getString(R.string.remove_feeder_confirmation), (dialog, which) -> removeFeeder());
                break;
        }
    }

    /**
     * Sends a DELETE; only on success is the local row deleted and the screen closed, and on error
     * the row stays and the error is shown with its code.
     */
    private void removeFeeder() {
        HttpRequestUtil.delete(this, Url.FEEDERS_URL + feeder.getId() + "/", new RequestListener() {
            @Override
            public void onResponse(String response) {
                feederDbHelper.deleteFeeder(feeder);
                finish();
            }

            @Override
            public void onError(final String error, final int code) {
                AlertUtil.showError(FeederSettingsActivity.this, StringUtil.getError(FeederSettingsActivity.this, error), String.valueOf(code));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action bar up arrow closes this screen; other items go to the default handling.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume so changes made on the name, filter or stock screens show when
        // the user comes back.
        feeder = feederDbHelper.getFeeder(getIntent().getIntExtra(ARG_FEEDER_ID, 0));
        display();
    }
}
