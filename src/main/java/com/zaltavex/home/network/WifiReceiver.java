/*
 * Listens for Wi-Fi scan-result broadcasts and passes each 2.4 GHz network name to a
 * caller-supplied StringRunnable, one call per name, and can join a network by its SSID. Scan
 * results are read through a WifiManager taken once in the constructor; connectToWifi registers an
 * open network configuration, then looks it up among the configured networks and switches the
 * device to it.
 */
package com.zaltavex.home.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zaltavex.home.util.StringRunnable;

import java.util.ArrayList;
import java.util.List;

public class WifiReceiver extends BroadcastReceiver {

    private final WifiManager wifiManager;
    private final StringRunnable runnable;

    public WifiReceiver(Activity activity, StringRunnable runnable) {
        // The WifiManager comes from the application context, and the activity itself is not kept,
        // so the receiver holds no reference to it after construction.
        this.wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.runnable = runnable;
    }

    @Override
    public void onReceive(Context c, Intent intent) {

        // Any other broadcast action is ignored.
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            Log.d("***result***", wifiManager.getScanResults().toString());
            List<ScanResult> results = wifiManager.getScanResults();
            ArrayList<String> arrayList24G = new ArrayList<>();
            int freq = 0;
            for (ScanResult res : results) {
                freq = res.frequency;
                // Frequency is in MHz, and anything under 5000 counts as 2.4 GHz: 2437 is kept,
                // 5180 is dropped.
                if (freq < 5000) { //frequency is 2.4GHz
                    arrayList24G.add(res.SSID);
                }
            }
            // The caller gets each 2.4 GHz SSID of the scan
            for (String ssid : arrayList24G) {
                // Duplicates are not removed, so an SSID reported by several access points reaches
                // the callback once per scan entry.
                runnable.run(ssid);
            }
        }
    }

    public void connectToWifi(String ssid) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // Configured SSIDs are held in double quotes, so Home becomes "Home", and the lookup below
        // matches the same quoted form.
        wifiConfig.SSID = "\"" + ssid + "\"";
        // KeyMgmt.NONE describes an open network with no password.
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifiManager.addNetwork(wifiConfig);

        Log.d("******", ssid + " added");
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();

        // The lookup finds the entry just added by its quoted SSID to get the network id the
        // system assigned; only the first match is used.
        for (WifiConfiguration wifiConfiguration : configurations) {
            if (wifiConfiguration.SSID != null && wifiConfiguration.SSID.equals("\"" + ssid + "\"")) {
                wifiManager.disconnect();
                // Passing true disables the other configured networks, so the device attaches to
                // this one on reconnect.
                wifiManager.enableNetwork(wifiConfiguration.networkId, true);
                wifiManager.reconnect();

                Log.d("******", "conneting to: " + "ssid");
                break;
            }
        }

    }
}
