package com.zaltavex.home.model;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Wi-Fi network, from the phone's scan or from the feeder's list. Type 7 is an open network.
 */
public class Network {

    private String ssid;
    private int rssi;
    private int type;

    public Network() {

    }

    /**
     * "ssid" is required; "rssi" and "type" default to 0.
     */
    public Network(JSONObject jsonObject) throws JSONException {
        setSsid(jsonObject.getString("ssid"));
        setRssi(jsonObject.optInt("rssi"));
        type = jsonObject.optInt("type");
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getType() {
        return type;
    }

    /**
     * Equality uses only the SSID, so a set keeps one entry per network name and a Network built
     * with just an SSID removes the matching entry from a list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Network network = (Network) o;
        return Objects.equals(ssid, network.ssid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssid);
    }

    @Override
    public String toString() {
        return "Network{" +
                "ssid='" + ssid + '\'' +
                ", rssi=" + rssi +
                ", type=" + type +
                '}';
    }
}
