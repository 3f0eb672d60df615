/*
 * Runs the add-feeder pairing flow of AddDeviceActivity under Robolectric. TestBackend plays the
 * feeder, and shadows supply the Wi-Fi scan, permissions, location state and network callbacks.
 * powerOn registers a feeder with the backend and points Url.PAIRING_URL at it, and scanResults
 * sets what the phone's scan returns. networkAvailable then answers the app's pending network
 * requests as if the phone had joined the feeder's access point. Tests walk the screens with
 * click, which idles the main looper before and after, and with await, which polls and sometimes
 * moves the clock on. The home field is set only by fromHomeTab and is later paused and resumed to
 * trigger a sync.
 */
package com.zaltavex.home.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zaltavex.home.AppLauncher;
import com.zaltavex.home.R;
import com.zaltavex.home.TestBackend;
import com.zaltavex.home.activity.AddDeviceActivity;
import com.zaltavex.home.activity.MainActivity;
import com.zaltavex.home.adapter.WifiListAdapter;
import com.zaltavex.home.db.DeviceDbHelper;
import com.zaltavex.home.db.FeederDbHelper;
import com.zaltavex.home.model.Feeder;
import com.zaltavex.home.model.Network;
import com.zaltavex.home.network.Url;
import com.zaltavex.home.service.SynchroService;
import com.zaltavex.home.util.PrefsUtil;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AddFeederTest {

    /**
     * Application context used to reach the Wi-Fi, location and connectivity services whose
     * shadows the tests drive.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by fromHomeTab; it stays null in tests that open the add screen with start().
     */
    private ActivityController<MainActivity> home;

    @Test
    public void pairsTheFeederFoundInTheScanWithTheChosenHomeNetwork() throws Exception {
        TestBackend.signIn();
        // A nanoTime serial keeps the feeder registered here from matching one registered by an
        // earlier run.
        String serial = "SN" + System.nanoTime();
        powerOn(serial, "8.2", new JSONArray().put(network("Home", -50, 3)).put(network("Garden", -80, 3)));
        scanResults(scan("Catspad-" + serial, 2412), scan("Home", 2437));

        Activity add = fromHomeTab();
        click(add, R.id.next_button);
        // Answers the permission request that the Next click just made.
        grantPermissionsAsked(add);
        shadowOf(Looper.getMainLooper()).idle();
        networkAvailable();
        await(() -> visible(add, R.id.wifi_listview));

        ListView list = add.findViewById(R.id.wifi_listview);
        List<Network> shown = ((WifiListAdapter) list.getAdapter()).getList();
        // Garden exists only in the feeder's reported networks, not in the phone's scan, so this
        // list comes from the feeder.
        assertEquals(2, shown.size());
        // named builds a Network carrying only an SSID, so indexOf finds the row through
        // Network.equals.
        int row = shown.indexOf(named("Home"));
        list.performItemClick(null, row, 0);
        click(add, R.id.next_button);

        EditText password = add.findViewById(R.id.password_edittext);
        password.setText("short");
        // A five-character password keeps Next disabled, while "homepass1" enables it.
        assertFalse(add.findViewById(R.id.next_button).isEnabled());
        password.setText("homepass1");
        click(add, R.id.next_button);
        await(() -> add.findViewById(R.id.calibrate_stock_button) != null);

        // The backend's record of the feeder shows which home network and password the app sent
        // it.
        JSONObject staConfig = new JSONObject(TestBackend.call("GET", "control/feeder/" + serial, null)).getJSONObject("STA_CONFIG");
        assertEquals("Home", staConfig.getString("SSID"));
        assertEquals("homepass1", staConfig.getString("PWD"));
        // The firmware version from DEVICE_INFO ends up in the local device table.
        assertEquals("8.2", new DeviceDbHelper().getDevice(serial).getVersion());

        click(add, R.id.calibrate_stock_button);
        Intent stock = shadowOf(add).getNextStartedActivity();
        assertEquals("com.zaltavex.home.activity.CalibrationStockActivity", stock.getComponent().getClassName());
        // The stock calibration screen gets the new feeder's id, which must be positive; the plate
        // calibration must get the same id.
        int feederId = stock.getIntExtra("ARG_FEEDER_ID", 0);
        assertTrue(feederId > 0);
        // receiveResult feeds RESULT_OK back, as if the calibration screen had finished normally.
        shadowOf(add).receiveResult(stock, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        click(add, R.id.calibrate_plate_button);
        Intent plate = shadowOf(add).getNextStartedActivity();
        assertEquals("com.zaltavex.home.activity.CalibrationPlateActivity", plate.getComponent().getClassName());
        assertEquals(feederId, plate.getIntExtra("ARG_FEEDER_ID", 0));
        shadowOf(add).receiveResult(plate, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        click(add, R.id.next_button);
        assertTrue(add.isFinishing());

        // back on the Home tab, the next sync brings the new feeder
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        home.pause().resume();
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SynchroService.class.getName(), sync.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the sync is created and started
        // by hand.
        Robolectric.buildService(SynchroService.class, sync).create().startCommand(0, 1);
        ViewPager feeders = home.get().findViewById(R.id.feedersViewPager);
        // The pager reaching two pages marks the sync's arrival; the stored feeder must carry the
        // calibrated id and the phone's time zone.
        await(() -> feeders.getAdapter().getCount() == 2);
        Feeder feeder = new FeederDbHelper().getAllFeeders().get(0);
        assertEquals(feederId, feeder.getId());
        assertEquals(TimeZone.getDefault().getID(), feeder.getTimezone());
    }

    @Test
    public void aScanWithoutTheFeedersNetworkScansAgain() throws Exception {
        TestBackend.signIn();
        grantPermissions();
        // "Catspad" without the dash and serial is not taken as a feeder, so this scan holds no
        // feeder.
        scanResults(scan("Home", 2437), scan("Catspad", 2412));
        Activity add = start();
        shadowOf(Looper.getMainLooper()).idle();
        add.findViewById(R.id.next_button).performClick();

        // Each scan registers a receiver for its result; with no feeder in the result, a new scan
        // (and receiver) follows at once, so the looper is run task by task.
        Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The receiver registered by the first scan, kept to tell it apart from later ones.
        BroadcastReceiver first = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(scanned).get(0);
        for (int i = 0; i < 20 && shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(scanned).contains(first); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Exactly one receiver remains, and it is not the first, so each rescan replaces the old
        // receiver rather than stacking a new one.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(scanned).size());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(scanned).contains(first));
        assertEquals(add.getString(R.string.search_new_device), text(add, R.id.find_device_title));
        // No network request was made, since no feeder was found to join.
        assertTrue(shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void aFeederThatNeverJoinsEndsInTheAssociationError() throws Exception {
        TestBackend.signIn();
        grantPermissions();
        String serial = "SN" + System.nanoTime();
        powerOn(serial, "8.0", new JSONArray().put(network("Cafe", -60, 7)));
        // A "Feliway-" access point is recognised as a feeder too.
        scanResults(scan("Feliway-" + serial, 2412));
        Activity add = start();
        click(add, R.id.next_button);
        shadowOf(Looper.getMainLooper()).idle();
        networkAvailable();
        await(() -> visible(add, R.id.wifi_listview));

        // the feeder goes off before it gets its home network; the open network needs no password
        TestBackend.call("DELETE", "control/feeder/" + serial, null);
        ((ListView) add.findViewById(R.id.wifi_listview)).performItemClick(null, 0, 0);
        click(add, R.id.next_button);
        // 24 rounds of 5 s is two simulated minutes without an error view; only after that may the
        // association error appear.
        for (int i = 0; i < 24; i++) {
            assertNull(add.findViewById(R.id.error_text));
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        await(() -> add.findViewById(R.id.error_text) != null);
        assertEquals(add.getString(R.string.error_association_text), text(add, R.id.error_text));
    }

    @Test
    public void aFeederOutOfReachEndsInTheErrorAndOneStillScanningIsListedAfter20s() throws Exception {
        TestBackend.signIn();
        grantPermissions();
        String serial = "SN" + System.nanoTime();
        powerOn(serial, "8.1", null);
        scanResults(scan("Catspad-" + serial, 2412));
        Activity add = start();
        click(add, R.id.next_button);
        // The feeder is gone before the phone joins it, so the connection fails with the
        // connection error, not the association one.
        TestBackend.call("DELETE", "control/feeder/" + serial, null);
        networkAvailable();
        await(() -> add.findViewById(R.id.error_text) != null);
        assertEquals(add.getString(R.string.error_connection_text), text(add, R.id.error_text));

        // again, with the feeder on: it gives its info but no list of networks
        powerOn(serial, "8.1", null);
        // Once the feeder is back, the flow restarts from the error view, and the list still
        // appears although the feeder sent no networks.
        click(add, R.id.next_button);
        click(add, R.id.next_button);
        networkAvailable();
        await(() -> visible(add, R.id.wifi_listview));
    }

    @Test
    public void aPendingAssociationGoesOnAfterAPauseAndALaterSessionFinishesIt() throws Exception {
        TestBackend.signIn();
        grantPermissions();
        String serial = "SN" + System.nanoTime();
        powerOn(serial, "8.0", new JSONArray().put(network("Cafe", -60, 7)));
        scanResults(scan("Feliway-" + serial, 2412));
        // The controller is kept so this first session can be paused and resumed later.
        ActivityController<AddDeviceActivity> first = Robolectric.buildActivity(AddDeviceActivity.class, new Intent(app, AddDeviceActivity.class)).setup();
        Activity add = first.get();
        click(add, R.id.next_button);
        networkAvailable();
        await(() -> visible(add, R.id.wifi_listview));
        // the feeder goes off before it gets its home network; the user leaves the app
        TestBackend.call("DELETE", "control/feeder/" + serial, null);
        ((ListView) add.findViewById(R.id.wifi_listview)).performItemClick(null, 0, 0);
        click(add, R.id.next_button);
        // The serial to associate is saved to preferences once Next is pressed; pausing after that
        // leaves the association pending.
        await(() -> !PrefsUtil.getSerialToAssociate(add).isEmpty());
        first.pause();

        // the feeder is back and has joined the home network
        powerOn(serial, "8.0", new JSONArray());
        // The test plays the feeder itself, sending STA_CONFIG over the pairing socket so the
        // backend records the join.
        WebSocket feeder = new WebSocketFactory().createSocket(Url.PAIRING_URL).connect();
        feeder.sendText("{\"STA_CONFIG\":{\"SSID\":\"Cafe\",\"PWD\":\"\"}}");
        // Waits up to 500 × 10 ms until the backend's record of the feeder no longer contains
        // "null".
        for (int i = 0; i < 500 && TestBackend.call("GET", "control/feeder/" + serial, null).contains("null"); i++) {
            Thread.sleep(10);
        }
        feeder.disconnect();
        // a later session, whose scan does not see the feeder, finishes the association
        scanResults(scan("Home", 2437));
        Activity later = start();
        shadowOf(Looper.getMainLooper()).idle();
        later.findViewById(R.id.next_button).performClick();
        // Later scans fail, so the second session can finish only from the saved serial, not by
        // finding the feeder.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setStartScanSucceeds(false);
        await(() -> later.findViewById(R.id.calibrate_stock_button) != null);
        // and the first one, back, ends its association too
        first.resume();
        await(() -> add.findViewById(R.id.calibrate_stock_button) != null);
    }

    @Test
    public void oldFirmwareIsOfferedThePhonesOwnScan() throws Exception {
        TestBackend.signIn();
        grantPermissions();
        String serial = "SN" + System.nanoTime();
        // The feeder reports "Never", yet only "Home" is listed, so with this firmware the phone's
        // own scan fills the list, without Office or the feeder's access point.
        powerOn(serial, "7.10", new JSONArray().put(network("Never", -40, 3)));
        scanResults(scan("Feliway-" + serial, 2412), scan("Home", 2437), scan("Office", 5180));
        Activity add = start();
        click(add, R.id.next_button);
        shadowOf(Looper.getMainLooper()).idle();
        networkAvailable();
        await(() -> visible(add, R.id.wifi_listview));

        List<Network> shown = ((WifiListAdapter) ((ListView) add.findViewById(R.id.wifi_listview)).getAdapter()).getList();
        assertEquals(1, shown.size());
        assertEquals("Home", shown.get(0).getSsid());
    }

    @Test
    public void wifiThenLocationAreAskedForBeforeTheScan() throws Exception {
        TestBackend.signIn();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        wifi.setWifiEnabled(false);
        shadowOf(location).setLocationEnabled(false);
        Activity add = start();
        click(add, R.id.next_button);
        // With Wi-Fi off, Next opens the system Wi-Fi panel before anything else.
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(add).getNextStartedActivity().getAction());

        wifi.setWifiEnabled(true);
        // The broadcast is what tells the app that Wi-Fi came on; the location dialog follows it.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(add.getString(R.string.activate_localisation), shadowOf(alert).getMessage().toString());

        shadowOf(location).setLocationEnabled(true);
        // The location mode broadcast moves the flow on to the fine-location permission request.
        app.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);
    }

    // The feeder, the scan and the network: the host's and the outside world's part

    /** Powers a stand-in feeder on and points the app's feeder address at it. */
    private static void powerOn(String serial, String version, JSONArray homeNetworks) throws Exception {
        JSONObject info = new JSONObject().put("serial", serial).put("mac", "AA:BB:CC:00:00:01").put("model", "CP1")
                .put("name", "Catspad-" + serial).put("hostname", "catspad-" + serial).put("version", version);
        JSONObject reply = new JSONObject(TestBackend.call("POST", "control/feeder/",
                new JSONObject().put("DEVICE_INFO", info).put("NETWORKS", homeNetworks).toString()));
        // PAIRING_URL is static, so this sets the address for all later code in the process until
        // the next powerOn.
        Url.PAIRING_URL = reply.getString("url");
    }

    private static JSONObject network(String ssid, int rssi, int type) throws Exception {
        return new JSONObject().put("ssid", ssid).put("rssi", rssi).put("type", type);
    }

    private static Network named(String ssid) {
        Network network = new Network();
        network.setSsid(ssid);
        return network;
    }

    private static ScanResult scan(String ssid, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.frequency = frequency;
        result.level = -55;
        return result;
    }

    private void scanResults(ScanResult... results) {
        // List.of rejects null elements, so every argument must be a real ScanResult.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(results));
    }

    private void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The user grants what the app asked for, and the answer reaches the activity. */
    private void grantPermissionsAsked(Activity activity) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        grantPermissions();
        // Only the permissions just asked for are answered, each reported through one granted
        // result.
        activity.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The system has joined the feeder's network and hands it to the app's request. */
    private void networkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callbacks are copied first, since onAvailable may register or drop callbacks while
        // the loop runs.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(7));
        }
    }

    // The app

    /** The signed-in user starts the app and taps the Home tab's add-feeder page. */
    private Activity fromHomeTab() throws Exception {
        Activity welcome = AppLauncher.launch();
        // Discover is marked as seen before the main screen is built from the intent that the
        // welcome screen started.
        PrefsUtil.saveDiscoverAsSeen(welcome);
        home = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
        Activity main = home.get();
        click(main, R.id.add_layout);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AddDeviceActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AddDeviceActivity.class, intent).setup().get();
    }

    private Activity start() {
        // Opens the add screen directly, bypassing the Home tab, so home stays null.
        return Robolectric.buildActivity(AddDeviceActivity.class, new Intent(app, AddDeviceActivity.class)).setup().get();
    }

    private static void click(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // performClick returns true only when a click listener ran, so the assertion catches a
        // view that ignores clicks.
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean visible(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A view that is missing from the layout counts as not visible, not as an error.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Idles the main looper until the condition holds; a refused association is retried after 5 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of 10 ms give about 10 s of real time; each 200th round also moves the clock
        // 5 s, five times in all.
        for (int i = 1; i <= 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (i % 200 == 0) {
                ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met within 10 s");
    }
}
