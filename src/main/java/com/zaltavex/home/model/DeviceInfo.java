package com.zaltavex.home.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feeder's description of itself, received while pairing.
 */
public class DeviceInfo {

    private String serial;
    private String mac;
    private String model;
    private String name;
    private String hostname;
    private String version;

    public DeviceInfo() {

    }

    /**
     * "serial" and "version" are required; a missing one throws JSONException. Reads the device's
     * reply and the output of toJson.
     */
    public DeviceInfo(JSONObject jsonObject) throws JSONException {
        setSerial(jsonObject.getString("serial"));
        setMac(jsonObject.optString("mac"));
        setModel(jsonObject.optString("model"));
        setName(jsonObject.optString("name"));
        setHostname(jsonObject.optString("hostname"));
        setVersion(jsonObject.getString("version"));
    }

    /**
     * Writes the keys the JSON constructor reads. Built from a map because that JSONObject
     * constructor throws no checked exception, which PrefsUtil relies on.
     */
    public JSONObject toJson() {
        final Map<String, String> map = new HashMap<>();
        map.put("serial", serial);
        map.put("mac", mac);
        map.put("model", model);
        map.put("name", name);
        map.put("hostname", hostname);
        map.put("version", version);
        return new JSONObject(map);
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
