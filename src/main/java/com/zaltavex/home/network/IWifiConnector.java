/*
 * Lets NetworkManager join a Wi-Fi network in more than one way. NetworkManager passes whatever
 * connectToWifiNetwork returns, of type S, straight into setNetworkSpecifier. By default a
 * connector accepts any network and has nothing to release.
 */
package com.zaltavex.home.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

import com.zaltavex.home.util.StringRunnable;

public interface IWifiConnector<S> {
    default boolean checkNetworkValidity(Network network, StringRunnable log) {
        return true;
    }

    S connectToWifiNetwork(String ssid, String password, NetworkManager.NetworkWebSocketCallback networkCallback, StringRunnable log);

    boolean setNetworkSpecifier(NetworkRequest.Builder builder, S networkSpecifier);

    void requestNetwork(NetworkRequest networkRequest, ConnectivityManager.NetworkCallback networkCallback);

    default void release() {
        // nothing to do by default
    }
}
