/*
 * Joins a network the Android 10+ way. It builds a WifiNetworkSpecifier from the SSID and WPA2
 * passphrase, attaches it to the request, and calls ConnectivityManager.requestNetwork so the
 * system brings up that network. The class keeps no state, so the default checkNetworkValidity,
 * which accepts any network, and the no-op release apply. NetworkManager.release ends the request
 * by unregistering the callback.
 */
package com.zaltavex.home.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;

import com.zaltavex.home.util.StringRunnable;

public class WifiConnectorQ implements IWifiConnector<WifiNetworkSpecifier> {

    private final ConnectivityManager cm;

    public WifiConnectorQ(Context context) {
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public WifiNetworkSpecifier connectToWifiNetwork(String ssid, String password, NetworkManager.NetworkWebSocketCallback networkCallback, StringRunnable log) {
        WifiNetworkSpecifier.Builder wifiNetworkSpecifierBuilder = new WifiNetworkSpecifier.Builder();
        wifiNetworkSpecifierBuilder.setSsid(ssid);
        // Only a WPA2 passphrase is set, so the specifier describes a WPA2 network with this SSID.
        wifiNetworkSpecifierBuilder.setWpa2Passphrase(password);
        log.run("connectToWifiNetworkQ - " + ssid);
        return wifiNetworkSpecifierBuilder.build();
    }

    public boolean setNetworkSpecifier(NetworkRequest.Builder builder, WifiNetworkSpecifier networkSpecifier) {
        builder.setNetworkSpecifier(networkSpecifier);
        // Reports that the specifier was applied to the request.
        return true;
    }

    public void requestNetwork(NetworkRequest networkRequest, ConnectivityManager.NetworkCallback networkCallback) {
        cm.requestNetwork(networkRequest, networkCallback);
    }

}
