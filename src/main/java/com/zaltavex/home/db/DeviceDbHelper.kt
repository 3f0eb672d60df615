/*
 * Stores device records in the local Realm database, keyed by serial. Reads are mapped to
 * DeviceInfo through toDeviceInfo, and writes are copied field by field into DeviceInfoRealm rows.
 * The helper owns one Realm opened at construction and released by close, so callers can hold it
 * in a use block. createOrUpdateDevice looks up the serial before choosing between addDevice and
 * an in-place update.
 */
package com.zaltavex.home.db

import com.zaltavex.home.FeliwayHome
import com.zaltavex.home.model.DeviceInfo
import com.zaltavex.home.model.DeviceInfoRealm

import io.realm.Realm
import io.realm.kotlin.createObject

import java.io.Closeable

class DeviceDbHelper : Closeable {

    private var realm: Realm = Realm.getInstance(FeliwayHome.getRealmConfig())

    override fun close() {
        realm.close()
    }

    fun getAllDevices(): ArrayList<DeviceInfo> {
        return realm.where(DeviceInfoRealm::class.java).findAll().sort("name").map { it.toDeviceInfo() } as ArrayList
    }

    fun getDevice(serial: String): DeviceInfo?{
        val deviceInfoRealm = realm.where(DeviceInfoRealm::class.java).equalTo("serial", serial).findFirst()
        return deviceInfoRealm?.toDeviceInfo()
    }

    fun addDevice(deviceToAdd: DeviceInfo) {
        realm.beginTransaction()
        // serial is the primary key, so a serial that already exists makes createObject fail. That
        // is why createOrUpdateDevice looks it up first.
        val deviceInfoRealm = realm.createObject<DeviceInfoRealm>(deviceToAdd.serial)
        deviceInfoRealm.mac = deviceToAdd.mac
        deviceInfoRealm.model = deviceToAdd.model
        deviceInfoRealm.name = deviceToAdd.name
        deviceInfoRealm.hostname = deviceToAdd.hostname
        deviceInfoRealm.version = deviceToAdd.version
        realm.commitTransaction()
    }

    fun createOrUpdateDevice(deviceToUpdate: DeviceInfo) {
        val deviceInfoRealm = realm.where(DeviceInfoRealm::class.java).equalTo("serial", deviceToUpdate.serial).findFirst()
        // The lookup happens outside a transaction because addDevice begins its own, and Realm
        // does not allow nesting.
        if (deviceInfoRealm == null){
            addDevice(deviceToUpdate)
        } else {
            realm.beginTransaction()
            deviceInfoRealm.mac = deviceToUpdate.mac
            deviceInfoRealm.model = deviceToUpdate.model
            deviceInfoRealm.name = deviceToUpdate.name
            deviceInfoRealm.hostname = deviceToUpdate.hostname
            deviceInfoRealm.version = deviceToUpdate.version
            realm.commitTransaction()
        }
    }

    fun deleteDevice(deviceToDelete: DeviceInfo) {
        // An unknown serial finds nothing, so the transaction commits with no change.
        realm.beginTransaction()
        val deviceInfoRealm = realm.where(DeviceInfoRealm::class.java).equalTo("serial", deviceToDelete.serial).findFirst()
        deviceInfoRealm?.deleteFromRealm()
        realm.commitTransaction()
    }

    fun clearAllDevices() {
        realm.beginTransaction()
        realm.where(DeviceInfoRealm::class.java).findAll().deleteAllFromRealm()
        realm.commitTransaction()
    }

}
