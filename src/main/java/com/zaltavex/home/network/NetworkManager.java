/*
 * Handles Wi-Fi setup: it scans for nearby networks, checks Wi-Fi and location state, and opens
 * WebSockets. The pairing path starts in the first requestNetwork. It releases any earlier
 * request, builds a Wi-Fi request without the internet capability, and lets the injected
 * IWifiConnector turn the credentials into a specifier. Once the system reports a network the
 * connector accepts, it opens a WebSocket to the pairing address bound to that network. The second
 * requestNetwork opens a WebSocket to the application's base URL instead. Both paths share one
 * WebSocketFactory and replace its socket factory. release tears down both sockets, the callback
 * and the connector.
 */
package com.zaltavex.home.network;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.zaltavex.home.FeliwayHome;
import com.zaltavex.home.R;
import com.zaltavex.home.model.Network;
import com.zaltavex.home.util.AlertUtil;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

public class NetworkManager {
    /**
     * Raw type, because the specifier type differs between connector implementations.
     */
    private final IWifiConnector connector;
    private final ConnectivityManager cm;
    private final WebSocketFactory webSocketFactory;
    private NetworkRequest networkRequest;
    private ConnectivityManager.NetworkCallback callback;
    /**
     * Request codes for startActivityForResult and requestPermissions, so the activity can tell
     * the results apart.
     */
    public static final int ENABLE_LOCALISATION = 1, PERMISSIONS = 2, ENABLE_WIFI_SCAN = 0;
    /**
     * Both sockets are kept in fields so release can disconnect them.
     */
    private WebSocket wsPairing;
    private WebSocket wsApp;

    public NetworkManager(IWifiConnector connector, ConnectivityManager cm) {
        this.connector = connector;
        this.cm = cm;
        webSocketFactory = new WebSocketFactory();
    }

    /**
     * checkWifi runs first, so permissions are not requested while Wi-Fi is off. Scan results must
     * be handled by a receiver elsewhere.
     */
    public void scanWifi(Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WIFI enabled ?
        if (checkWifi(activity) && checkPermissions(activity)) {
            wifiManager.startScan();
        }
    }

    /**
     * Registers a one-shot receiver before starting the scan, so the results broadcast cannot
     * arrive before anyone is listening.
     */
    public void scanWifi(Activity activity, ScanWifiCallback scanWifiCallback) {
        if (checkPermissions(activity)) {
            final WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            // A one-element array, because the anonymous receiver cannot reassign a captured local
            // variable.
            final boolean[] isRegistered = {true};
            activity.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The receiver unregisters itself on the first broadcast, so each call handles
                    // at most one scan. The flag keeps it from being unregistered twice.
                    if (isRegistered[0]) {
                        activity.unregisterReceiver(this);
                        isRegistered[0] = false;
                    }

                    String action = intent.getAction();
                    if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                        Log.d("***result***", wifiManager.getScanResults().toString());
                        List<android.net.wifi.ScanResult> results = wifiManager.getScanResults();
                        List<Network> networks = new ArrayList<>();
                        String name = "";
                        for (android.net.wifi.ScanResult scanResult : results) {
                            // Below 5000 MHz keeps only 2.4 GHz networks. For example, 2437 is
                            // listed and 5180 is dropped.
                            if (scanResult.frequency < 5000) {
                                Network network = new Network();
                                network.setSsid(scanResult.SSID);
                                network.setRssi(scanResult.level);
                                networks.add(network);
                            }
                            // Checked regardless of frequency. If several SSIDs carry either
                            // prefix, the last one in the results wins.
                            if (scanResult.SSID.startsWith("Catspad-") || scanResult.SSID.startsWith("Feliway-")) {
                                name = scanResult.SSID;
                            }
                        }
                        // Even when other networks were found, the call reports no result unless a
                        // prefixed SSID was seen.
                        if (name.isEmpty()) {
                            scanWifiCallback.onNoResult();
                        } else {
                            scanWifiCallback.onScanResult(networks, name);
                        }
                    }
                }
            }, intentFilter);
            wifiManager.startScan();
        }
    }

    /**
     * Each missing permission triggers its own requestPermissions call. A false result means the
     * caller skips the scan and must call again after the user answers.
     */
    private boolean checkPermissions(Activity activity) {
        boolean isPermissionsGranted = true;
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CHANGE_WIFI_STATE}, NetworkManager.PERMISSIONS);
            isPermissionsGranted = false;
        }
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CHANGE_NETWORK_STATE}, NetworkManager.PERMISSIONS);
            isPermissionsGranted = false;
        }
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, NetworkManager.PERMISSIONS);
            isPermissionsGranted = false;
        }
        return isPermissionsGranted;
    }

    public final void activateWifi(Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // From Android 10 on, apps cannot toggle Wi-Fi themselves, so the settings panel is shown
        // and its result arrives with ENABLE_WIFI_SCAN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
            activity.startActivityForResult(panelIntent, NetworkManager.ENABLE_WIFI_SCAN);
        } else {
            wifiManager.setWifiEnabled(true);
        }
    }

    public void activateLocalisation(Activity activity) {

        // Only shows a message; it does not open any settings screen.
        AlertUtil.showError(activity, activity.getString(R.string.activate_localisation));
    }

    public final boolean checkWifi(Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    public final boolean checkLocalisation(Activity activity) {
        boolean isLocationEnabled = true;
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Before Android 9 this reports true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isLocationEnabled = lm.isLocationEnabled();
        }
        return isLocationEnabled;
    }

    public final void requestNetwork(String ssid, String password, NetworkWebSocketCallback networkCallback) {
        // A request made again, on a retry, first releases the earlier one.
        release();
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Dropping the internet capability lets a Wi-Fi network that has no internet access
        // satisfy the request.
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // connectToWifiNetwork runs before setNetworkSpecifier and gets the caller's onLog as its
        // logger. Its result is only used if the connector applies specifiers.
        connector.setNetworkSpecifier(builder, connector.connectToWifiNetwork(ssid, password, networkCallback, networkCallback::onLog));

        networkRequest = builder.build();
        // Kept in a field so release can unregister it on the next request or at teardown.
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onUnavailable() {
                super.onUnavailable();
                networkCallback.onLog("requestNetwork - onUnavailable");
                Log.d("change ", "Error");
            }

            @Override
            public void onAvailable(android.net.Network network) {
                // The connector may reject the network. In that case networkCallback hears nothing
                // except the connector's own log lines.
                if (connector.checkNetworkValidity(network, message -> networkCallback.onLog(message))) {
                    // Binds new sockets to this network, so the pairing WebSocket goes over the
                    // joined Wi-Fi rather than the default route.
                    webSocketFactory.setSocketFactory(network.getSocketFactory());
                    try {
                        // connect() blocks on the thread that delivers this network callback until
                        // the handshake finishes or fails.
                        wsPairing = webSocketFactory
                                .createSocket(Url.PAIRING_URL)
                                .connect();
                        networkCallback.onWebSocketAvailable(wsPairing);
                        networkCallback.onLog("requestNetwork - onAvailable");
                    } catch (Exception e) {
                        e.printStackTrace();
                        networkCallback.onWebSocketError(e);
                        networkCallback.onLog("requestNetwork - onWebSocketError");
                    }
                }
            }
        };
        // The connector decides whether this only listens for a matching network or actively asks
        // the system for one.
        connector.requestNetwork(networkRequest, callback);

    }

    public final void requestNetwork(NetworkWebSocketCallback networkCallback, String userId) {
        // Replaces any network-bound socket factory left behind by the pairing path.
        webSocketFactory.setSocketFactory(SSLSocketFactory.getDefault());
        try {
            wsApp = webSocketFactory
                    .createSocket(FeliwayHome.baseUrl.replace("http", "ws") + "ws/user/" + userId)
                    .connect();
            networkCallback.onWebSocketAvailable(wsApp);
        } catch (Exception e) {
            e.printStackTrace();
            networkCallback.onWebSocketError(e);
        }
    }

    /**
     * Steps run in order, each only for what was opened or requested, and an exception at any
     * step silently skips the rest.
     */
    public final void release() {
        try {
            if (wsPairing != null) {
                wsPairing.disconnect();
            }
            if (wsApp != null) {
                wsApp.disconnect();
            }
            if (callback != null) {
                cm.unregisterNetworkCallback(callback);

                // The connector is released only when a callback had been registered.
                connector.release();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Shared by both requestNetwork paths. onLog also receives the connector's messages.
     */
    public interface NetworkWebSocketCallback {
        void onWebSocketAvailable(WebSocket webSocket);

        void onWebSocketError(Exception ex);

        void onLog(String log);
    }

    /**
     * onScanResult receives the 2.4 GHz networks and the prefixed SSID that was found.
     */
    public interface ScanWifiCallback {

        void onNoResult();

        void onScanResult(List<Network> networks, String name);

    }
}
