/*
 * Joins a network through the WifiConfiguration API. It adds a saved configuration, or reuses an
 * existing one, then enables it and later checks that the connected SSID is the one asked for.
 * connectToWifiNetwork sets netId, added and wifiSsid, and checkNetworkValidity and release read
 * them, so it must run first. setNetworkSpecifier leaves the builder unchanged, so
 * NetworkManager's request matches any Wi-Fi network without internet, and checkNetworkValidity
 * filters the result. requestNetwork only listens for matching networks; the connection itself
 * comes from enableNetwork.
 */
package com.zaltavex.home.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.zaltavex.home.util.StringRunnable;

import java.util.List;

public class WifiConnector implements IWifiConnector<String> {
    private final Context applicationContext;
    private final WifiManager wifiManager;
    /**
     * Stays -1 when neither adding nor the lookup of saved networks found a configuration.
     */
    private int netId;
    /**
     * True only when this class created the configuration, so release removes nothing else.
     */
    private boolean added;
    /**
     * Stored with quotes, the same form WifiManager reports for a readable SSID.
     */
    private String wifiSsid;
    private final ConnectivityManager cm;

    public WifiConnector(Context applicationContext) {
        this.applicationContext = applicationContext;
        wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
        cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public String connectToWifiNetwork(String ssid, String password, NetworkManager.NetworkWebSocketCallback networkCallback, StringRunnable log) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration expects a text SSID and passphrase wrapped in double quotes, so MyNet
        // becomes "MyNet".
        wifiConfig.SSID = String.format("\"%s\"", ssid);
        wifiConfig.preSharedKey = String.format("\"%s\"", password);

        // Leaves the current network before switching to the requested one.
        wifiManager.disconnect();
        // remember id so the network can be released later
        netId = wifiManager.addNetwork(wifiConfig);
        added = netId != -1;
        if (netId == -1) {
            // fall back to the id of an already configured network with the same SSID
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            // A saved configuration with the same quoted SSID supplies its id. If none exists,
            // orElse falls back to the unsaved config, whose networkId is -1.
            netId = list.stream().filter(i -> wifiConfig.SSID.equals(i.SSID)).findFirst().orElse(wifiConfig).networkId;
        }
        // Reports the failure to the caller; the steps below still run.
        if (netId == -1) {
            networkCallback.onWebSocketError(new IllegalStateException("No network " + wifiConfig.SSID + " to join"));
        }
        wifiManager.enableNetwork(netId, true);

        wifiSsid = wifiConfig.SSID;
        log.run("connectToWifiNetwork - netId " + netId + " wifiSsid " + wifiSsid);
        // Returns the BSSID that the connection info shows right now. This class's
        // setNetworkSpecifier ignores it.
        return wifiManager.getConnectionInfo().getBSSID();
    }

    @Override
    public boolean checkNetworkValidity(Network network, StringRunnable log) {
        // Compares the quoted SSID stored earlier with the one shown now, for example "Catspad-1"
        // against "Catspad-1". The network argument is only used for the log message.
        if (!wifiSsid.equals(wifiManager.getConnectionInfo().getSSID())) {
            log.run("checkNetworkValidity - Network SSID must be " + wifiSsid + " network but is " + cm.getNetworkInfo(network).getExtraInfo());
            // Prints a stack trace without throwing, so the only effect on the caller is the false
            // result.
            new IllegalStateException("Network SSID must be " + wifiSsid + " network but is " + cm.getNetworkInfo(network).getExtraInfo()).printStackTrace();
            return false;
        }
        log.run("checkNetworkValidity - valid network");
        System.out.println("valid network");
        return true;
    }

    @Override
    public void requestNetwork(NetworkRequest networkRequest, ConnectivityManager.NetworkCallback networkCallback) {
        // Only listens for matching networks and does not ask the system to connect.
        cm.registerNetworkCallback(networkRequest, networkCallback);
    }

    @Override
    public void release() {
        // Always disconnects, even when nothing was added.
        wifiManager.disconnect();
        // Only the configuration added here is removed, not one the user had saved
        if (added) {
            wifiManager.disableNetwork(netId);
            wifiManager.removeNetwork(netId);
        }
    }

    @Override
    public boolean setNetworkSpecifier(NetworkRequest.Builder builder, String specifier) {
        return false;
    }
}
