/*
 * Keeps a feeder's self-description as a Realm row with one String column per DeviceInfo field,
 * and toDeviceInfo rebuilds a plain DeviceInfo from a stored row.
 */
package com.zaltavex.home.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Database copy of DeviceInfo, keyed by serial.
 */
public class DeviceInfoRealm extends RealmObject {
    /**
     * Primary key: at most one stored device per serial.
     */
    @PrimaryKey
    private String serial;
    @RealmField("mac")
    private String mac;
    @RealmField("model")
    private String model;
    @RealmField("name")
    private String name;
    @RealmField("hostname")
    private String hostname;
    @RealmField("version")
    private String version;

    public DeviceInfoRealm() {
    }

    public String getSerial() {
        return serial;
    }

    /**
     * serial is a String primary key: set it before the object becomes managed, because Realm
     * refuses a change to it afterwards.
     */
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

    /**
     * Copies every field, serial included, into a new DeviceInfo. A field added here must be
     * copied too.
     */
    public DeviceInfo toDeviceInfo() {
        // The copy is unmanaged, so it stays readable after the Realm closes, and edits to it
        // leave the stored row as it was.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setSerial(this.serial);
        deviceInfo.setMac(this.mac);
        deviceInfo.setModel(this.model);
        deviceInfo.setName(this.name);
        deviceInfo.setHostname(this.hostname);
        deviceInfo.setVersion(this.version);
        return deviceInfo;
    }
}
