/*
 * Runs the add-device flow as a state machine. It checks Wi-Fi and location, scans for the
 * device's access point and opens a WebSocket to it, then reads the device info and the networks
 * the device can see. It sends the chosen home network's credentials, associates the device serial
 * with the user over HTTP, stores it locally and offers two calibrations. Each event (button taps,
 * broadcast receivers, socket messages, HTTP callbacks, timers) sets a flag in transitionMap and
 * calls updateStep, which picks the next Step; manageStep then runs that step's action or screen
 * and clears all flags. deviceContext carries the gathered data and the retry timer shared by the
 * network-list and association steps.
 */
package com.zaltavex.home.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.R;
import com.zaltavex.home.adapter.WifiListAdapter;
import com.zaltavex.home.analytics.Screen;
import com.zaltavex.home.db.DeviceDbHelper;
import com.zaltavex.home.listener.RequestListener;
import com.zaltavex.home.model.DeviceInfo;
import com.zaltavex.home.model.Feeder;
import com.zaltavex.home.model.Network;
import com.zaltavex.home.model.User;
import com.zaltavex.home.network.NetworkManager;
import com.zaltavex.home.network.Url;
import com.zaltavex.home.util.HttpRequestUtil;
import com.zaltavex.home.util.PrefsUtil;
import com.zaltavex.home.util.StringUtil;
import com.zaltavex.home.util.UserUtil;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketState;

import io.sentry.Sentry;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceActivity extends FeliwayActivity {

    /**
     * Request codes that onActivityResult uses to tell the QR scanner result from the two
     * calibration results.
     */
    private static final int QRCODE_SCAN = 42;
    private static final int CALIBRATE_STOCK_REQUEST = 2;
    private static final int CALIBRATE_PLATE_REQUEST = 3;
    /**
     * Static, so it is shared by every instance; onCreate reads it to decide whether the two
     * floating debug buttons are visible.
     */
    public static boolean isForOphelie;

    private ListView wifiListView;
    private RelativeLayout noWifiLayout;
    /**
     * Starts empty and is filled with false for every key by the reinitTransitions call at the end
     * of the first manageStep in onCreate. updateStep unboxes these values, so a key with no entry
     * would throw when read.
     */
    private EnumMap<Transition, Boolean> transitionMap = new EnumMap<>(Transition.class);
    /**
     * The step the flow is in; it changes only inside updateStep.
     */
    private Step currentStep = Step.STEP_INIT;
    /**
     * Holds the data for one run of the flow, plus the handler and runnable used for timed
     * retries.
     */
    private AddDeviceContext deviceContext = new AddDeviceContext();

    private WifiListAdapter wifiListAdapter;
    /**
     * Starting value of retriesLeft, which sets the delay used by retryAssociate.
     */
    static final int TRIES = 5;

    private NetworkManager networkManager;
    private DeviceDbHelper deviceDbHelper;
    private WebSocket ws;
    private LinearLayout contentLayout;
    private EditText passwordEditText;
    private FloatingActionButton bugButton;
    private FloatingActionButton errorButton;
    private final BroadcastReceiver networkWifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    /**
     * Debug trace that grows with every step change, receiver event, socket message and pause; the
     * bug button shares it as plain text.
     */
    String bugReport = "";

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, AddDeviceActivity.class);
        context.startActivity(intent);
    }

    /**
     * Joins the toString of each frame with no separator. A null or empty array gives an empty
     * string.
     */
    private static String buildStackTraceString(StackTraceElement[] stackTraceElements) {
        StringBuilder text = new StringBuilder();

        if ((stackTraceElements != null) && (stackTraceElements.length > 0)) {
            for (StackTraceElement element : stackTraceElements) {
                text.append(element.toString());
            }
        }

        return text.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // Assumes the activity theme supplies an action bar, since getSupportActionBar returns
        // null otherwise.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        setTitle(R.string.add_device_title);
        setContentView(R.layout.activity_add_device);

        deviceDbHelper = new DeviceDbHelper();
        // The NetworkManager comes from the application object, so it outlives this screen;
        // onDestroy calls release on it.
        networkManager = ((FeliwayHome) getApplication()).getNetworkManager();

        contentLayout = findViewById(R.id.content);

        bugButton = findViewById(R.id.bug);
        errorButton = findViewById(R.id.error);

        // The debug buttons are set up in both cases, but they are shown only when the static flag
        // is true.
        if (isForOphelie) {
            bugButton.show();
            errorButton.show();
        } else {
            bugButton.hide();
            errorButton.hide();
        }

        // The stack captured is the click handler's own, on the main thread. It is prefixed to the
        // accumulated trace and offered through the system share chooser.
        bugButton.setOnClickListener(view -> {
            String stackTrace = buildStackTraceString(Thread.currentThread().getStackTrace());
            String reportText = stackTrace + bugReport;

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, reportText);
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, "Send bug report"));
        });

        // Forces an ERROR flag. Only SCAN_WIFI, CONNECT_DEVICE, ASK_DEVICE_INFO,
        // ASK_DEVICE_NETWORKS, ASSOCIATE and DB_STORE have an ERROR branch, so elsewhere nothing
        // changes. The flag then stays set until the next manageStep clears it.
        errorButton.setOnClickListener(view -> {
            transitionMap.put(Transition.ERROR, true);
            boolean doManage = updateStep();
            if (doManage) {
                manageStep();
            }
        });

        // Starts at STEP_INIT, which shows the intro screen and fills every transition flag with
        // false.
        manageStep();
    }

    /**
     * Called at the end of every manageStep so that flags raised for one step cannot trigger a
     * move from the next one.
     */
    private void reinitTransitions() {
        for (Transition t : Transition.values()) {
            transitionMap.put(t, false);
        }
    }

    /**
     * Update current step with the transitions inputs
     *
     * @return true if current step has changed, else false for keep the same step
     */
    private synchronized boolean updateStep() {
        // Synchronized because callers include the main thread, broadcast receivers, the WebSocket
        // library's listener thread and HTTP callbacks. Within each case the if-chain order sets
        // the priority when several flags are true.
        Step previousStep = currentStep;
        switch (currentStep) {
            // Only the intro screen's Next button sets ACCEPT here.
            case STEP_INIT:
                if (transitionMap.get(Transition.ACCEPT)) {
                    currentStep = Step.STEP_FIND_DEVICE;
                }
                break;
            // A disabled radio wins over an enabled one, and Wi-Fi is checked before location. For
            // example, Wi-Fi on and location off leads to STEP_LOCALISATION_ACTIVATION; the scan
            // starts only when both ENABLED flags are set in the same pass.
            case STEP_FIND_DEVICE:
                if (transitionMap.get(Transition.WIFI_DISABLED))
                    currentStep = Step.STEP_WIFI_ACTIVATION;
                else if (transitionMap.get(Transition.LOCALISATION_DISABLED)) {
                    currentStep = Step.STEP_LOCALISATION_ACTIVATION;
                } else if (transitionMap.get(Transition.WIFI_ENABLED) &&
                        transitionMap.get(Transition.LOCALISATION_ENABLED)) {
                    currentStep = Step.STEP_SCAN_WIFI;
                }
                break;
            // Returning to STEP_FIND_DEVICE re-checks both radios, so location is still verified
            // after Wi-Fi comes on.
            case STEP_WIFI_ACTIVATION:
                if (transitionMap.get(Transition.WIFI_ENABLED))
                    currentStep = Step.STEP_FIND_DEVICE;
                break;
            case STEP_LOCALISATION_ACTIVATION:
                if (transitionMap.get(Transition.LOCALISATION_ENABLED))
                    currentStep = Step.STEP_FIND_DEVICE;
                break;
            // DEVICE_NOT_FOUND leaves the step unchanged, so updateStep returns false; onNoResult
            // calls manageStep anyway, which rescans. ASSOCIATE_SUCCEED here comes from the
            // pending-serial association started in onNoResult and skips straight to storing.
            case STEP_SCAN_WIFI:
                if (transitionMap.get(Transition.DEVICE_FOUND)) {
                    currentStep = Step.STEP_CONNECT_DEVICE;
                } else if (transitionMap.get(Transition.DEVICE_NOT_FOUND)) {
                    currentStep = Step.STEP_SCAN_WIFI;
                } else if (transitionMap.get(Transition.ASSOCIATE_SUCCEED)) {
                    currentStep = Step.STEP_DB_STORE;
                } else if (transitionMap.get(Transition.ERROR)) {
                    currentStep = Step.STEP_ERROR;
                }
                break;
            // DEVICE_CONNECTED is raised once the WebSocket callback has attached its message
            // listener.
            case STEP_CONNECT_DEVICE:
                if (transitionMap.get(Transition.DEVICE_CONNECTED)) {
                    currentStep = Step.STEP_ASK_DEVICE_INFO;
                } else if (transitionMap.get(Transition.ERROR)) {
                    currentStep = Step.STEP_ERROR;
                }
                break;
            // GOT_DEVICE_INFO is raised by the socket listener after a DEVICE_INFO reply parses; a
            // parse failure leaves the step waiting.
            case STEP_ASK_DEVICE_INFO:
                if (transitionMap.get(Transition.GOT_DEVICE_INFO)) {
                    currentStep = Step.STEP_ASK_DEVICE_NETWORKS;
                } else if (transitionMap.get(Transition.ERROR)) {
                    currentStep = Step.STEP_ERROR;
                }
                break;
            // SCHEDULED_TIME_END has no branch here. When the retry timer fires in this step, the
            // step stays the same, but the timer calls manageStep anyway, and manageStep sends the
            // network request again.
            case STEP_ASK_DEVICE_NETWORKS:
                if (transitionMap.get(Transition.GOT_DEVICE_NETWORKS)) {
                    currentStep = Step.STEP_SHOW_NETWORKS;
                } else if (transitionMap.get(Transition.ACCEPT)) {
                    currentStep = Step.STEP_FILL_PASSWORD;
                } else if (transitionMap.get(Transition.ERROR)) {
                    currentStep = Step.STEP_ERROR;
                }
                break;
            // The 10 s timer scheduled on entering STEP_ASK_DEVICE_NETWORKS is still pending here.
            // It sends the flow back to ask again, so the list is refreshed every cycle until the
            // user accepts a network. GOT_DEVICE_NETWORKS has no branch, so extra replies do not
            // rebuild this screen.
            case STEP_SHOW_NETWORKS:
                if (transitionMap.get(Transition.SCHEDULED_TIME_END)) {
                    currentStep = Step.STEP_ASK_DEVICE_NETWORKS;
                } else if (transitionMap.get(Transition.ACCEPT_NEED_PASSWORD)) {
                    currentStep = Step.STEP_FILL_PASSWORD;
                } else if (transitionMap.get(Transition.ACCEPT_NO_PASSWORD)) {
                    currentStep = Step.STEP_PAIR;
                }
                break;
            // ACCEPT comes from the Next button or from a QR scan result. BACK re-enters the
            // network request step, which asks the device again.
            case STEP_FILL_PASSWORD:
                if (transitionMap.get(Transition.ACCEPT)) {
                    currentStep = Step.STEP_PAIR;
                } else if (transitionMap.get(Transition.BACK)) {
                    currentStep = Step.STEP_ASK_DEVICE_NETWORKS;
                }
                break;
            // pair sets ACCEPT itself right after sending the credentials, so this step passes
            // straight to association.
            case STEP_PAIR:
                if (transitionMap.get(Transition.ACCEPT)) {
                    currentStep = Step.STEP_ASSOCIATE;
                }
                break;
            // Staying in STEP_ASSOCIATE makes updateStep return false. The retry timer still calls
            // manageStep on each firing, and that call sends the association request again. Once
            // the retry counter reaches zero, the timer raises ERROR instead.
            case STEP_ASSOCIATE:
                if (transitionMap.get(Transition.ASSOCIATE_SUCCEED)) {
                    currentStep = Step.STEP_DB_STORE;
                } else if ((transitionMap.get(Transition.ASSOCIATE_FAILED) &&
                        transitionMap.get(Transition.SCHEDULED_TIME_END))) {
                    currentStep = Step.STEP_ASSOCIATE;
                } else if (transitionMap.get(Transition.ERROR)) {
                    currentStep = Step.STEP_ERROR;
                }
                break;
            // ACCEPT here comes from a successful stock calibration result.
            case STEP_DB_STORE:
                if (transitionMap.get(Transition.ACCEPT)) {
                    currentStep = Step.STEP_CALIBRATE;
                } else if (transitionMap.get(Transition.ERROR)) {
                    currentStep = Step.STEP_ERROR;
                }
                break;
            // ACCEPT here comes from a successful plate calibration result.
            case STEP_CALIBRATE:
                if (transitionMap.get(Transition.ACCEPT)) {
                    currentStep = Step.STEP_END;
                }
                break;
            // The error screen's Next button restarts the flow at the intro step.
            case STEP_ERROR:
                if (transitionMap.get(Transition.ACCEPT)) {
                    currentStep = Step.STEP_INIT;
                }
                break;
        }
        bugReport += "\nUPDATE_STEP -  Previous " + previousStep + " Current " + currentStep;
        Log.d("UPDATE_STEP", this.toString() + " Previous " + previousStep + " Current " + currentStep);

        // Callers use this to decide whether to run manageStep; a flag that matched no branch
        // gives false.
        return currentStep != previousStep;
    }

    /**
     * Runs the action or screen for currentStep. Several actions raise a flag and re-enter
     * updateStep and manageStep before returning; the outer call then finishes its case and clears
     * the flags again.
     */
    private void manageStep() {
        switch (currentStep) {
            case STEP_INIT:
                displayInitView();
                break;
            case STEP_FIND_DEVICE:
                // Set here so that a failure before pairing shows the connection message;
                // STEP_PAIR switches it to the association message.
                deviceContext.errorText = getString(R.string.error_connection_text);
                // Besides drawing the screen, this checks both radios and usually advances the
                // flow at once.
                displayFindDeviceView(getString(R.string.search_new_device), getString(R.string.accept_wifi));
                break;
            case STEP_WIFI_ACTIVATION:
                activateWifi();
                break;
            case STEP_LOCALISATION_ACTIVATION:
                activateLocalisation();
                break;
            case STEP_SCAN_WIFI:
                scanWifi();
                break;
            case STEP_CONNECT_DEVICE:
                // The same view is reused with a "connecting" message. Its radio checks raise
                // flags that STEP_CONNECT_DEVICE ignores, so the step waits for the socket.
                displayFindDeviceView(getString(R.string.device_found), String.format(getString(R.string.connecting_to), deviceContext.deviceSsid));
                // Connects using the access point name reported by the scan.
                connect(deviceContext.deviceSsid);
                break;
            case STEP_ASK_DEVICE_INFO:
                askDeviceInfo();
                break;
            case STEP_ASK_DEVICE_NETWORKS:
                askDeviceNetworks();
                // Each firing of this 10 s timer repeats the request, or refreshes the list once
                // STEP_SHOW_NETWORKS is reached.
                deviceContext.scheduleRetry(10000);
                break;
            case STEP_SHOW_NETWORKS:
                displayWifiListView();
                break;
            case STEP_FILL_PASSWORD:
                // Cancels the pending refresh timer so it cannot pull the user off the password
                // screen.
                deviceContext.abort();
                displayPasswordView();
                break;
            case STEP_PAIR:
                // Cancels any pending timer again, since this step can be reached straight from
                // the network list.
                deviceContext.abort();
                deviceContext.errorText = getString(R.string.error_association_text);
                displayDeviceConnectionView();
                // deviceContext.password is whatever the password screen or the QR scan stored; it
                // defaults to the empty string on the no-password path.
                pair(deviceContext.password);
                break;
            case STEP_ASSOCIATE:
                // deviceInfo must already be set by the DEVICE_INFO reply. Each entry here uses up
                // one of the retries, then schedules the next attempt 5 s later.
                associate(deviceContext.deviceInfo.getSerial());
                deviceContext.maxRetryForAssociate--;
                deviceContext.scheduleRetry(5000);
                break;
            case STEP_DB_STORE:
                // Reaching this step from the scan path can leave deviceInfo unset, so the copy
                // saved in preferences by associate is used.
                if(deviceContext.deviceInfo == null){
                    deviceContext.deviceInfo = PrefsUtil.getDeviceInfoToAssociate(this);
                }
                // With no device information anywhere, ERROR sends the flow to the error screen
                // and the store is skipped.
                if(deviceContext.deviceInfo == null){
                    transitionMap.put(Transition.ERROR, true);
                    boolean doManage = updateStep();
                    if (doManage) {
                        manageStep();
                    }
                    break;
                }
                // Only after the local record is written does the user see the first end screen
                // with the stock calibration offer.
                deviceDbHelper.createOrUpdateDevice(deviceContext.deviceInfo);
                displayEndView1();
                break;
            case STEP_CALIBRATE:
                displayEndView2();
                break;
            case STEP_ERROR:
                displayErrorConnectionView();
                break;
            case STEP_END:
                displayEndView3();
                break;
        }
        reinitTransitions();
    }

    private void displayInitView() {
        // Every display method returns early with no layout, because it can run before
        // setContentView or after the views are gone.
        if (contentLayout == null) {
            return;
        }

        Log.d("FELIWAY_HOME", "displayInitView");
        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.DEVICE_NETWORK_POWER_ON);

        // The step code can run on socket or callback threads, so views are built on the UI
        // thread. When already on it, the lambda runs at once.
        runOnUiThread(() -> {
            contentLayout.removeAllViews();

            @SuppressLint("InflateParams") View layout = getLayoutInflater().inflate(R.layout.layout_pair_init, null);
            Button button = layout.findViewById(R.id.next_button);
            button.setOnClickListener(v -> {
                transitionMap.put(Transition.ACCEPT, true);
                boolean doManage = updateStep();
                if (doManage) {
                    manageStep();
                }
            });
            contentLayout.addView(layout);
        });
    }

    /**
     * Draws a title and message, then reports the Wi-Fi and location state as flags so updateStep
     * can choose between activation and scanning.
     */
    private void displayFindDeviceView(String titleText, String messageText) {
        if (contentLayout == null) {
            return;
        }

        Log.d("FELIWAY_HOME", "displayFindDeviceView");
        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.DEVICE_PAIRING);

        runOnUiThread(() -> {
            contentLayout.removeAllViews();

            @SuppressLint("InflateParams") View layout = getLayoutInflater().inflate(R.layout.layout_pair_find_device, null);
            TextView title = layout.findViewById(R.id.find_device_title);
            TextView text = layout.findViewById(R.id.find_device_text);
            title.setText(titleText);
            text.setText(messageText);
            contentLayout.addView(layout);

            // Check if wifi is on
            if (networkManager.checkWifi(this)) {
                transitionMap.put(Transition.WIFI_ENABLED, true);
            } else {
                transitionMap.put(Transition.WIFI_DISABLED, true);
            }

            // Check if localisation is on
            if (networkManager.checkLocalisation(this)) {
                transitionMap.put(Transition.LOCALISATION_ENABLED, true);
            } else {
                transitionMap.put(Transition.LOCALISATION_DISABLED, true);
            }

            boolean doManage = updateStep();
            if (doManage) {
                manageStep();
            }
        });
    }

    private void activateWifi() {
        // The outcome arrives through wifiStateReceiver and not as a return value.
        networkManager.activateWifi(this);
    }

    /**
     * Registered in onResume for Wi-Fi state and network state changes. Intents without
     * EXTRA_WIFI_STATE get WIFI_STATE_UNKNOWN, which no case handles.
     */
    private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int wifi = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            bugReport += ("\nwifiStateReceiver - " + wifi);
            switch (wifi) {
                case WifiManager.WIFI_STATE_ENABLING:
                    // Do nothing
                    break;
                // Moves STEP_WIFI_ACTIVATION back to STEP_FIND_DEVICE; in most other steps the
                // flag alone changes nothing.
                case WifiManager.WIFI_STATE_ENABLED:
                    transitionMap.put(Transition.WIFI_ENABLED, true);
                    boolean doManage = updateStep();
                    if (doManage) {
                        manageStep();
                    }
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    // Do nothing
                    break;
                // In STEP_FIND_DEVICE this sends the flow to the Wi-Fi activation step.
                case WifiManager.WIFI_STATE_DISABLED:
                    transitionMap.put(Transition.WIFI_DISABLED, true);
                    boolean doManage2 = updateStep();
                    if (doManage2) {
                        manageStep();
                    }
                    break;
            }
        }
    };

    private void activateLocalisation() {
        networkManager.activateLocalisation(this);
    }

    /**
     * Ignores the intent's contents and asks NetworkManager for the current state, raising exactly
     * one of the two location flags.
     */
    private final BroadcastReceiver localisationStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(networkManager.checkLocalisation(AddDeviceActivity.this)) {
                transitionMap.put(Transition.LOCALISATION_ENABLED, true);
                bugReport += ("\nlocalisationStateReceiver - LOCALISATION_ENABLED");
            } else {
                transitionMap.put(Transition.LOCALISATION_DISABLED, true);
                bugReport += ("\nlocalisationStateReceiver - LOCALISATION_DISABLED");
            }
            boolean doManage = updateStep();
            if (doManage) {
                manageStep();
            }
        }
    };

    /**
     * Results come back through the callback; the permission path in onRequestPermissionsResult
     * also restarts this scan.
     */
    private void scanWifi() {
        networkManager.scanWifi(this, new NetworkManager.ScanWifiCallback() {

            @Override
            public void onScanResult(List<Network> wifiList, String deviceSsid) {
                // Remembers the device's access point for connect. The phone-side networks are
                // appended to wifiList until the first device reply replaces them.
                deviceContext.deviceSsid = deviceSsid;
                deviceContext.wifiList.addAll(wifiList);
                bugReport += ("\nonScanResult - " + deviceContext.wifiList.toString());
                transitionMap.put(Transition.DEVICE_FOUND, true);
                boolean doManage = updateStep();
                if (doManage) {
                    manageStep();
                }
            }

            @Override
            public void onNoResult() {
                // A non-empty stored serial means an earlier association failed. It is retried
                // here, and success moves STEP_SCAN_WIFI straight to STEP_DB_STORE.
                String serial = PrefsUtil.getSerialToAssociate(AddDeviceActivity.this);
                if(!serial.isEmpty()){
                    deviceContext.deviceInfo = PrefsUtil.getDeviceInfoToAssociate(AddDeviceActivity.this);
                    associate(serial);
                }
                bugReport += ("\nonScanResult - No result");
                transitionMap.put(Transition.DEVICE_NOT_FOUND, true);
                // DEVICE_NOT_FOUND keeps STEP_SCAN_WIFI, and the unconditional manageStep starts
                // another scan. Scanning repeats until a device is found, an error is raised or
                // the pending association succeeds.
                updateStep();
                manageStep();
            }
        });
    }

    private void displayWifiListView() {
        if (contentLayout == null) {
            return;
        }

        Log.d("FELIWAY_HOME", "displayWifiListView");
        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.DEVICE_NETWORK_SETUP);

        runOnUiThread(() -> {
            contentLayout.removeAllViews();

            @SuppressLint("InflateParams") View layout = getLayoutInflater().inflate(R.layout.layout_pair_wifi_list, null);
            wifiListView = layout.findViewById(R.id.wifi_listview);
            noWifiLayout = layout.findViewById(R.id.no_wifi_layout);
            Button button = layout.findViewById(R.id.next_button);
            // The adapter is created once and kept across refreshes, so a selection made before a
            // refresh survives and keeps Next enabled.
            if (wifiListAdapter == null) {
                wifiListAdapter = new WifiListAdapter(this);
            }
            refreshWifiList(button);
            button.setOnClickListener(v -> {
                Network network = wifiListAdapter.getWifiSelected();
                String ssid = network.getSsid();
                // An empty selection is ignored, so the flow waits.
                if ((ssid == null) || ssid.isEmpty()) {
                    return;
                }
                deviceContext.homeSsid = ssid;

                // Networks of type 7 skip the password screen and pair directly; any other type
                // asks for a password first.
                if (network.getType() == 7) {
                    transitionMap.put(Transition.ACCEPT_NO_PASSWORD, true);
                } else {
                    transitionMap.put(Transition.ACCEPT_NEED_PASSWORD, true);
                }
                boolean doManage = updateStep();
                if (doManage) {
                    manageStep();
                }
            });

            wifiListView.setAdapter(wifiListAdapter);
            contentLayout.addView(layout);
        });
    }

    private void displayPasswordView() {
        if (contentLayout == null) {
            return;
        }
        Log.d("FELIWAY_HOME", "displayPasswordView : " + deviceContext.homeSsid);
        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.DEVICE_NETWORK_PASSWORD);

        runOnUiThread(() -> {
            contentLayout.removeAllViews();

            @SuppressLint("InflateParams") View layout = getLayoutInflater().inflate(R.layout.layout_pair_password, null);
            TextView titleText = layout.findViewById(R.id.password_title_text);
            titleText.setText(String.format(getString(R.string.password_for), deviceContext.homeSsid));

            Button nextButton = layout.findViewById(R.id.next_button);
            Button qrcodeButton = layout.findViewById(R.id.qrcode_button);

            TextView backText = layout.findViewById(R.id.back_text);

            passwordEditText = layout.findViewById(R.id.password_edittext);
            // The Next button is enabled only once the field holds 8 or more characters. Before
            // any typing it keeps the state given by the layout.
            passwordEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Do nothing */ }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    nextButton.setEnabled(s.length() >= 8);
                }

                @Override
                public void afterTextChanged(Editable s) { /* Do nothing */ }
            });

            backText.setOnClickListener(v -> {
                // The typed text is saved even on Back, so it is kept while the flow asks the
                // device for networks again.
                deviceContext.password = passwordEditText.getText().toString();

                transitionMap.put(Transition.BACK, true);
                boolean doManage = updateStep();
                if (doManage) {
                    manageStep();
                }
            });

            nextButton.setOnClickListener(v -> {
                deviceContext.password = passwordEditText.getText().toString();

                transitionMap.put(Transition.ACCEPT, true);
                boolean doManage = updateStep();
                if (doManage) {
                    manageStep();
                }
            });

            // A successful scan fills the password and raises ACCEPT in onActivityResult, just
            // like the Next button.
            qrcodeButton.setOnClickListener(v -> launchQrcodeScan());

            contentLayout.addView(layout);
        });
    }

    private void pair(String password) {
        // JSONObject.quote escapes quotes and backslashes, so credentials cannot break the JSON.
        // For example, the SSID My"Net is sent as "My\"Net". ws must already be set by connect.
        String message = "{\"STA_CONFIG\":{\"SSID\":" + JSONObject.quote(deviceContext.homeSsid) + ",\"PWD\":" + JSONObject.quote(password) + "}}";
        Log.d("FELIWAY_HOME", "Pairing : " + deviceContext.homeSsid);
        ws.sendText(message);

        // There is no wait for a device reply: ACCEPT moves STEP_PAIR to STEP_ASSOCIATE, and the
        // first association request runs nested inside this call.
        transitionMap.put(Transition.ACCEPT, true);
        boolean doManage = updateStep();
        if (doManage) {
            manageStep();
        }
    }

    /**
     * Static waiting screen shown while association attempts run on the 5 s timer.
     */
    private void displayDeviceConnectionView() {
        if (contentLayout == null) {
            return;
        }

        Log.d("FELIWAY_HOME", "displayDeviceConnectionView");
        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.DEVICE_ASSOCIATION);

        runOnUiThread(() -> {
            contentLayout.removeAllViews();

            @SuppressLint("InflateParams") View layout = getLayoutInflater().inflate(R.layout.layout_pair_device_connection, null);
            contentLayout.addView(layout);
        });
    }

    private void displayEndView1() {
        if (contentLayout == null) {
            return;
        }

        Log.d("FELIWAY_HOME", "displayEndView1");
        ((FeliwayHome) getApplication()).getAnalyticsHelper().logScreen(Screen.DEVICE_ASSOCIATED);

        runOnUiThread(() -> {
            contentLayout.removeAllViews();

            @SuppressLint("InflateParams") View layout = getLayoutInflater().inflate(R.layout.layout_pair_end1, null);
            Button calibrateStockButton = layout.findViewById(R.id.calibrate_stock_button);
            View calibrateStockLayout = layout.findViewById(R.id.calibrate_stock_layout);
            // Both the button and its surrounding layout open stock calibration for the feeder id
            // from the association reply. That id stays 0 if the reply could not be parsed.
            calibrateStockButton.setOnClickListener(v -> CalibrationStockActivity.startActivityForResult(AddDeviceActivity.this, deviceContext.feederId, CALIBRATE_STOCK_REQUEST));
            calibrateStockLayout.setOnClickListener(v -> CalibrationStockActivity.startActivityForResult(AddDeviceActivity.this, deviceContext.feederId, CALIBRATE_STOCK_REQUEST));


            Button nextButton = layout.findViewById(R.id.next_button);
            // Finishing here skips both calibrations; only RESULT_OK from the calibration moves to
            // the next end screen.
            nextButton.setOnClickListener(v -> AddDeviceActivity.this.finish());
            contentLayout.addView(layout);
        });
    }

    private void displayEndView2() {
        if (contentLayout == null) {
            return;
        }

        Log.d("FELIWAY_HOME", "displayEndView2");

        runOnUiThread(() -> {
            contentLayout.removeAllViews();

            @SuppressLint("InflateParams") View layout = getLayoutInflater().inflate(R.layout.layout_pair_end2, null);
            Button nextButton = layout.findViewById(R.id.next_button);

            Button calibratePlateButton = layout.findViewById(R.id.calibrate_plate_button);
            View calibratePlateLayout = layout.findViewById(R.id.calibrate_plate_layout);
            // A successful plate calibration raises ACCEPT, which moves STEP_CALIBRATE to
            // STEP_END.
            calibratePlateButton.setOnClickListener(v -> CalibrationPlateActivity.startActivityForResult(AddDeviceActivity.this, deviceContext.feederId, CALIBRATE_PLATE_REQUEST));
            calibratePlateLayout.setOnClickListener(v -> CalibrationPlateActivity.startActivityForResult(AddDeviceActivity.this, deviceContext.feederId, CALIBRATE_PLATE_REQUEST));

            nextButton.setOnClickListener(v -> finish());
            contentLayout.addView(layout);
        });
    }

    private void displayEndView3() {
        if (contentLayout == null) {
            return;
        }

        Log.d("FELIWAY_HOME", "displayEndView3");
        runOnUiThread(() -> {
            contentLayout.removeAllViews();

            @SuppressLint("InflateParams") View layout = getLayoutInflater().inflate(R.layout.layout_pair_end3, null);
            Button nextButton = layout.findViewById(R.id.next_button);
            // Last screen of the flow; Next just closes the activity.
            nextButton.setOnClickListener(v -> finish());

            contentLayout.addView(layout);
        });
    }


    private void displayErrorConnectionView() {
        if (contentLayout == null) {
            return;
        }

        Log.d("FELIWAY_HOME", "displayErrorConnectionView");
        // The user id is attached to an error event sent through Sentry before the error screen is
        // drawn.
        User user = UserUtil.getUser(this);
        Sentry.capture(new EventBuilder()
                .withLevel(Event.Level.ERROR)
                .withMessage("DEVICE_PAIRING_ERROR")
                .withExtra("user", user.getId())
                .build()
        );

        runOnUiThread(() -> {
            contentLayout.removeAllViews();

            @SuppressLint("InflateParams") View layout = getLayoutInflater().inflate(R.layout.layout_pair_error_connection, null);

            TextView errorText = layout.findViewById(R.id.error_text);
            Button nextButton = layout.findViewById(R.id.next_button);

            // The message was chosen earlier in manageStep: the connection text before pairing,
            // the association text from pairing on.
            errorText.setText(deviceContext.errorText);

            // ACCEPT in STEP_ERROR restarts at STEP_INIT.
            nextButton.setOnClickListener(v -> {
                transitionMap.put(Transition.ACCEPT, true);
                boolean doManage = updateStep();
                if (doManage) {
                    manageStep();
                }
            });
            contentLayout.addView(layout);
        });
    }

    private void retryAssociate(final String serial) {
        // The delay is 50000 / retriesLeft ms: 5 left gives 10 000 ms and 1 left gives 50 000 ms.
        // The check against 0 keeps the division valid. Each call schedules a single attempt.
        if (retriesLeft > 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retriesLeft -= 1;
                    associate(serial);
                }
            }, 50000 / retriesLeft);
        }
    }

    private int retriesLeft = TRIES;

    @Override
    protected void onResume() {
        super.onResume();

        // Receivers are registered here and unregistered in onPause, so they only drive the flow
        // while the screen is in the foreground.
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        IntentFilter localisationFilter = new IntentFilter();
        localisationFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
        registerReceiver(wifiStateReceiver, wifiFilter);
        registerReceiver(localisationStateReceiver, localisationFilter);
        // onPause cancelled the retry of the network list or of the association: it starts again
        if (currentStep == Step.STEP_ASK_DEVICE_NETWORKS || currentStep == Step.STEP_ASSOCIATE) {
            // Both retries resume after 5 s, whereas entering the network request step from
            // manageStep waits 10 s.
            deviceContext.scheduleRetry(5000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels any pending retry run so the flow does not advance while paused; onResume
        // reschedules it for the two steps that use it.
        deviceContext.abort();
        unregisterReceiver(wifiStateReceiver);
        unregisterReceiver(localisationStateReceiver);
        bugReport += ("\nonPause - onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the NetworkManager taken from the application in onCreate.
        networkManager.release();
    }

    private void connect(String ssid) {
        NetworkManager.NetworkWebSocketCallback callback = new NetworkManager.NetworkWebSocketCallback() {
            // Called once the phone has joined the device's access point and a socket is open.
            @Override
            public void onWebSocketAvailable(WebSocket webSocket) {
                bugReport += ("\nonWebSocketAvailable - onWebSocketAvailable");
                // The listener is attached before DEVICE_CONNECTED is raised, because that
                // transition immediately sends the DEVICE_INFO request whose reply it must catch.
                // addListener returns the same socket, which is kept for later sends.
                ws = webSocket.addListener(new WebSocketAdapter() {
                    @Override
                    public void onTextMessage(WebSocket websocket, String text) throws Exception {
                        super.onTextMessage(websocket, text);
                        Log.d("FELIWAY_HOME", "Message received : " + text);
                        bugReport += ("\nonTextMessage - " + text);

                        // The message kind is picked by substring, with DEVICE_INFO checked first.
                        // A JSON parse failure is only printed and the step keeps waiting.
                        if (text.contains("DEVICE_INFO")) {
                            try {
                                JSONObject jsonDevice = new JSONObject(text).getJSONObject("DEVICE_INFO");
                                deviceContext.deviceInfo = new DeviceInfo(jsonDevice);
                                transitionMap.put(Transition.GOT_DEVICE_INFO, true);
                                boolean doManage = updateStep();
                                if (doManage) {
                                    manageStep();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else if (text.contains("NETWORKS")) {
                            try {
                                JSONObject jsonNetworks = new JSONObject(text).getJSONObject("NETWORKS");
                                JSONArray jsonNetworkList = jsonNetworks.getJSONArray("LIST");
                                // The list is replaced on the first device reply, which drops the
                                // phone-side scan results, or when it holds more entries than the
                                // reported TOTAL. Otherwise replies are appended. For example, 12
                                // held with TOTAL 8 clears and rebuilds.
                                if (deviceContext.isFirstScan || deviceContext.wifiList.size() > jsonNetworks.optInt("TOTAL"))
                                    deviceContext.wifiList.clear();
                                deviceContext.isFirstScan = false;
                                for (int i = 0; i < jsonNetworkList.length(); i++) {
                                    Network infoNetwork = new Network(jsonNetworkList.getJSONObject(i));
                                    deviceContext.wifiList.add(infoNetwork);
                                }
                                // An SSID-only Network with an empty name, used to remove nameless
                                // entries after deduplication.
                                Network dummyNetwork = new Network();
                                dummyNetwork.setSsid("");
                                // Remove duplicates and entries without SSID
                                HashSet<Network> hashSet = new HashSet<>(deviceContext.wifiList);
                                deviceContext.wifiList.clear();
                                deviceContext.wifiList.addAll(hashSet);
                                // List.remove drops a single matching entry; after the set pass at
                                // most one equal entry is left.
                                deviceContext.wifiList.remove(dummyNetwork);
                                // Moves STEP_ASK_DEVICE_NETWORKS to STEP_SHOW_NETWORKS; in
                                // STEP_SHOW_NETWORKS the flag has no branch.
                                transitionMap.put(Transition.GOT_DEVICE_NETWORKS, true);
                                boolean doManage = updateStep();
                                if (doManage) {
                                    manageStep();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
                        super.onStateChanged(websocket, newState);
                        System.out.println(newState);
                        bugReport += ("\nonStateChanged - " + newState);
                    }
                });

                transitionMap.put(Transition.DEVICE_CONNECTED, true);
                boolean doManage = updateStep();
                if (doManage) {
                    manageStep();
                }
            }

            @Override
            public void onWebSocketError(Exception exception) {
                transitionMap.put(Transition.ERROR, true);
                if (updateStep()) {
                    manageStep();
                }
            }

            @Override
            public void onLog(String log) {
                bugReport += ("\n" + log);
            }
        };

        // When the access point name contains the marker string, the name itself is used as the
        // access point password; otherwise a fixed default is used.
        String password = ssid.contains("Catspad") ? ssid : "FeliwayHome";
        networkManager.requestNetwork(ssid, password, callback);
    }


    private void launchQrcodeScan() {
        // Asks an external barcode scanner app for a QR code; the reply comes back through
        // onActivityResult with QRCODE_SCAN.
        try {
            Intent qrcodeIntent = new Intent("com.google.zxing.client.android.SCAN");
            qrcodeIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(qrcodeIntent, QRCODE_SCAN);
        } catch (Exception e) {
            Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivity(marketIntent);
        }
    }

    private void askDeviceInfo() {
        // The reply is handled by the DEVICE_INFO branch of the socket listener set up in connect.
        String deviceInfoMessage = "{\"DEVICE_INFO\": 0}";
        ws.sendText(deviceInfoMessage);
    }

    private void askDeviceNetworks() {
        // Devices whose version compares below 8.0 are not asked. The flow goes straight to the
        // list, which then holds only the phone-side scan results. For example, version 7.2 skips
        // the request.
        if (StringUtil.compare(deviceContext.deviceInfo.getVersion(), "8.0") < 0) {
            transitionMap.put(Transition.GOT_DEVICE_NETWORKS, true);
            boolean doManage = updateStep();
            if (doManage) {
                manageStep();
            }
        } else {
            String scanNetworkMessage = "{\"SCAN_NETWORKS\":0}";
            ws.sendText(scanNetworkMessage);
            // Fallback on the main looper: if no usable reply has moved the flow within 20 s, the
            // list is shown with what is held. It checks the step when it fires, so it does
            // nothing once the flow has moved on.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                if (currentStep.equals(Step.STEP_ASK_DEVICE_NETWORKS)) {
                    transitionMap.put(Transition.GOT_DEVICE_NETWORKS, true);
                    boolean doManage = updateStep();
                    if (doManage) {
                        manageStep();
                    }
                }
            }, 20000);
        }
    }

    private void refreshWifiList(Button nextButton) {
        runOnUiThread(() -> {
            if (wifiListAdapter != null) {
                // Next starts enabled only when the reused adapter already holds a selection with
                // a non-empty SSID.
                String selectedItem = wifiListAdapter.getWifiSelected().getSsid();
                nextButton.setEnabled( selectedItem != null && !selectedItem.isEmpty());

                // An empty list hides the list view and shows the no-network layout in its place.
                if (deviceContext.wifiList.isEmpty()) {
                    wifiListView.setVisibility(View.GONE);
                    noWifiLayout.setVisibility(View.VISIBLE);
                } else {
                    wifiListView.setVisibility(View.VISIBLE);
                    noWifiLayout.setVisibility(View.GONE);
                }
                // Removes the device's own access point, matched through Network equality on an
                // SSID-only entry, so it cannot be chosen as the home network.
                Network device = new Network();
                device.setSsid(deviceContext.deviceSsid);
                deviceContext.wifiList.remove(device);
                wifiListAdapter.updateData(deviceContext.wifiList);
                // Tapping a row records the selection in the adapter and enables Next; the Next
                // handler reads it back from the adapter.
                wifiListView.setOnItemClickListener((adapterView, view, i, l) -> {
                    Network wifi = wifiListAdapter.getList().get(i);
                    wifiListAdapter.setSelectedItem(wifi);
                    nextButton.setEnabled(true);
                });
            } else {
                nextButton.setEnabled(false);
            }
        });
    }

    private void associate(final String serial) {
        User user = UserUtil.getUser(this);
        // The default zone ID, such as Europe/Paris, is sent with the serial.
        String timeZone = TimeZone.getDefault().getID();
        // With no stored user no request is made and no callback comes. In STEP_ASSOCIATE the
        // retry timer still runs and eventually raises ERROR.
        if (user != null) {
            JSONObject modelsInfoJson = new JSONObject();
            try {
                modelsInfoJson.put("product_id", serial);
                modelsInfoJson.put("timezone", timeZone);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            HttpRequestUtil.post(this, Url.ASSOCIATE_URL, modelsInfoJson, new RequestListener() {
                @Override
                public void onResponse(String response) {
                    Log.d("FELIWAY_HOME", "Associate : " + response);
                    try {
                        JSONObject feederJson = new JSONObject(response);
                        Feeder feeder = new Feeder(feederJson);
                        // A reply that does not parse is still treated as a success below, with
                        // feederId left at its previous value.
                        deviceContext.feederId = feeder.getId();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Clearing the pending serial stops onNoResult from retrying. The device info
                    // is kept so that STEP_DB_STORE can read it back from preferences.
                    PrefsUtil.saveSerialToAssociate(AddDeviceActivity.this, "");
                    PrefsUtil.saveDeviceInfoToAssociate(AddDeviceActivity.this, deviceContext.deviceInfo);
                    // Moves STEP_ASSOCIATE, or STEP_SCAN_WIFI on the pending path, to
                    // STEP_DB_STORE.
                    transitionMap.put(Transition.ASSOCIATE_SUCCEED, true);
                    boolean doManage = updateStep();
                    if (doManage) {
                        manageStep();
                    }
                }

                @Override
                public void onError(String errorMessage, int code) {
                    // Saving the serial and device info lets a later scan retry the association
                    // through onNoResult, even after this screen is left.
                    PrefsUtil.saveSerialToAssociate(AddDeviceActivity.this, serial);
                    PrefsUtil.saveDeviceInfoToAssociate(AddDeviceActivity.this, deviceContext.deviceInfo);
                    // ASSOCIATE_FAILED alone changes no step; the 5 s timer triggers the next
                    // attempt.
                    transitionMap.put(Transition.ASSOCIATE_FAILED, true);
                    boolean doManage = updateStep();
                    if (doManage) {
                        manageStep();
                    }
                    Log.d("FELIWAY_HOME", "Associate error : " + code + " : " + errorMessage);
                }
            }, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case QRCODE_SCAN:
                if (resultCode == RESULT_OK) {
                    String result = data.getStringExtra("SCAN_RESULT");

                    Log.d("FELIWAY_HOME", "SCAN_RESULT received");

                    // Reads the SSID and password fields of a Wi-Fi QR payload, each up to its
                    // first semicolon. For example, WIFI:S:Home;T:WPA;P:secret1;; gives Home and
                    // secret1; a missing field leaves the empty string.
                    String ssidRegExp = "S:(.*?);";
                    String ssid = "";
                    Pattern ssidPattern = Pattern.compile(ssidRegExp, Pattern.DOTALL);
                    Matcher ssidMatcher = ssidPattern.matcher(result);
                    if (ssidMatcher.find()) {
                        ssid = ssidMatcher.group(1);
                    }

                    String passwordRegExp = "P:(.*?);";
                    String password = "";
                    Pattern passwordPattern = Pattern.compile(passwordRegExp, Pattern.DOTALL);
                    Matcher passwordMatcher = passwordPattern.matcher(result);
                    if (passwordMatcher.find()) {
                        password = passwordMatcher.group(1);
                    }
                    deviceContext.password = password;
                    // ACCEPT in STEP_FILL_PASSWORD moves to STEP_PAIR with the scanned password.
                    transitionMap.put(Transition.ACCEPT, true);
                    boolean doManage = updateStep();
                    if (doManage) {
                        manageStep();
                    }
                }
                break;
            case CALIBRATE_STOCK_REQUEST:
                if (resultCode == RESULT_OK) {
                    // Moves STEP_DB_STORE to STEP_CALIBRATE, which shows the plate calibration
                    // screen.
                    transitionMap.put(Transition.ACCEPT, true);
                    boolean doManage = updateStep();
                    if (doManage) {
                        manageStep();
                    }
                }
                break;
            case CALIBRATE_PLATE_REQUEST:
                if (resultCode == RESULT_OK) {
                    // Moves STEP_CALIBRATE to STEP_END, the final screen.
                    transitionMap.put(Transition.ACCEPT, true);
                    boolean doManage = updateStep();
                    if (doManage) {
                        manageStep();
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case NetworkManager.PERMISSIONS:
                // Only the first permission's result is checked; a grant restarts the scan, and a
                // denial leaves the flow where it is.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanWifi();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's up arrow closes the flow, whatever its step.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each value is a flag that events raise in transitionMap. Several can be true at once, and
     * the order of the checks in updateStep decides which one wins.
     */
    private enum Transition {
        ACCEPT,
        BACK,
        WIFI_ENABLED,
        WIFI_DISABLED,
        LOCALISATION_ENABLED,
        LOCALISATION_DISABLED,
        DEVICE_FOUND,
        DEVICE_NOT_FOUND,
        DEVICE_CONNECTED,
        REQUEST_SUCCEED,
        GOT_DEVICE_INFO,
        GOT_DEVICE_NETWORKS,
        SCHEDULED_TIME_END,
        ACCEPT_NO_PASSWORD,
        ACCEPT_NEED_PASSWORD,
        ASSOCIATE_SUCCEED,
        ASSOCIATE_FAILED,
        ERROR,
    }

    /**
     * The states of the flow; manageStep maps each handled value to one action or screen.
     */
    enum Step {
        STEP_INIT,
        STEP_FIND_DEVICE,
        STEP_WIFI_ACTIVATION,
        STEP_LOCALISATION_ACTIVATION,
        STEP_SCAN_WIFI,
        STEP_CONNECT_DEVICE,
        STEP_REQUEST_NETWORK,
        STEP_ASK_DEVICE_INFO,
        STEP_ASK_DEVICE_NETWORKS,
        STEP_SHOW_NETWORKS,
        STEP_FILL_PASSWORD,
        STEP_PAIR,
        STEP_ASSOCIATE,
        STEP_DB_STORE,
        STEP_CALIBRATE,
        STEP_END,
        STEP_ERROR
    }

    /**
     * Inner class, so its retry runnable can read and drive the activity's transition map and
     * steps.
     */
    private final class AddDeviceContext {
        String deviceSsid;
        String homeSsid;
        String devicePassword;

        /**
         * True until the first NETWORKS reply, which then replaces the phone-side scan results
         * held in wifiList.
         */
        boolean isFirstScan = true;

        DeviceInfo deviceInfo;

        int feederId;

        String errorText;

        /**
         * Seeded by the phone's scan, then replaced or extended by device replies. It is trimmed
         * of duplicates, nameless entries and the device's own access point before display.
         */
        List<Network> wifiList = new ArrayList<>();

        private String password = "";
        /**
         * Created while the activity is being constructed, so it is bound to the main looper and
         * retries run on the main thread.
         */
        private Handler handler = new Handler();
        /**
         * One runnable serves both retry uses. Once the counter is 0 it raises ERROR; otherwise it
         * raises SCHEDULED_TIME_END and always calls manageStep, which repeats the current step's
         * action.
         */
        private Runnable scheduled = () -> {
            if(this.maxRetryForAssociate == 0){
                transitionMap.put(Transition.ERROR, true);
                if (updateStep()) {
                    manageStep();
                }
            } else {
                transitionMap.put(Transition.SCHEDULED_TIME_END, true);
                updateStep();
                manageStep();
            }
        };
        /**
         * Lowered once per STEP_ASSOCIATE entry. With the 5 s timer, 24 attempts last about two
         * minutes before the next firing raises ERROR.
         */
        public int maxRetryForAssociate = 24;

        private NetworkManager.NetworkWebSocketCallback networkCallback;

        private void abort() {
            // Removes every pending run of the shared runnable, whichever step scheduled it.
            handler.removeCallbacks(scheduled);
        }

        public void scheduleRetry(int timeout){
            // Each call posts one more run without cancelling earlier ones, so two calls leave two
            // runs pending.
            handler.postDelayed(scheduled, timeout);
        }
    }
}
