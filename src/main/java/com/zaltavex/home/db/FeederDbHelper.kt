/*
 * Keeps feeder records in the local Realm database, keyed by integer id. FeederRealm rows are
 * mapped to Feeder through toFeeder, and every field is copied back for writes. A full write goes
 * through createOrUpdateFeeder, which inserts through addFeeder when the id is new and otherwise
 * overwrites all stored fields. updateFeederWithStatus is the partial path: it parses a status
 * text into a Feeder and refreshes only some readings on a feeder that is already stored. The
 * Realm instance is opened once at construction and shared by every method.
 */
package com.zaltavex.home.db

import com.zaltavex.home.FeliwayHome
import com.zaltavex.home.model.Feeder
import com.zaltavex.home.model.FeederRealm

import io.realm.Realm
import io.realm.kotlin.createObject

class FeederDbHelper {

    /**
     * Realm instances are bound to the thread that opened them, so each helper must be used on the
     * thread that constructed it.
     */
    private var realm: Realm = Realm.getInstance(FeliwayHome.getRealmConfig())

    fun getAllFeeders(): ArrayList<Feeder> {
        return realm.where(FeederRealm::class.java).findAll().sort("id").map { it.toFeeder() } as ArrayList
    }

    fun getFeeder(id: Int): Feeder?{
        val feederRealm = realm.where(FeederRealm::class.java).equalTo("id", id).findFirst()
        return feederRealm?.toFeeder()
    }

    fun addFeeder(feederToAdd: Feeder) {
        realm.beginTransaction()
        // id is the primary key given to createObject, so it must be unused. The remaining fields
        // are then set inside the same transaction.
        val feederRealm = realm.createObject<FeederRealm>(feederToAdd.id)
        feederRealm.primaryOwner = feederToAdd.primaryOwner
        feederRealm.owners = feederToAdd.owners
        feederRealm.name = feederToAdd.name
        feederRealm.temperature = feederToAdd.temperature
        feederRealm.foodLevel = feederToAdd.foodLevel
        feederRealm.foodPlateLevel = feederToAdd.foodPlateLevel
        feederRealm.waterLevel = feederToAdd.waterLevel
        feederRealm.ledStatus = feederToAdd.ledStatus
        feederRealm.productId = feederToAdd.productId
        feederRealm.currentFoodMode = feederToAdd.currentFoodMode
        feederRealm.currentWaterMode = feederToAdd.currentWaterMode
        feederRealm.pumpRunningTime = feederToAdd.pumpRunningTime
        feederRealm.totalFoodDistributed = feederToAdd.totalFoodDistributed
        feederRealm.totalWaterDistributed = feederToAdd.totalWaterDistributed
        feederRealm.averageFoodCost = feederToAdd.averageFoodCost
        feederRealm.color = feederToAdd.color
        feederRealm.foodBrand = feederToAdd.foodBrand
        feederRealm.foodType = feederToAdd.foodType
        feederRealm.ssid = feederToAdd.ssid
        feederRealm.kibblesPricePerKg = feederToAdd.kibblesPricePerKg
        feederRealm.status = feederToAdd.status
        feederRealm.isOnline = feederToAdd.isOnline
        feederRealm.isWarrantyVoid = feederToAdd.isWarrantyVoid
        feederRealm.timezone = feederToAdd.timezone
        feederRealm.isPlate = feederToAdd.isPlate
        feederRealm.maxFoodLevel = feederToAdd.maxFoodLevel
        feederRealm.filterExpiration = feederToAdd.filterExpiration
        realm.commitTransaction()
    }

    fun createOrUpdateFeeder(feederToUpdate: Feeder) {
        // Looked up outside any transaction so that addFeeder, which begins its own, is not nested
        // inside one.
        val feederRealm = realm.where(FeederRealm::class.java).equalTo("id", feederToUpdate.id).findFirst()
        if (feederRealm == null){
            addFeeder(feederToUpdate)
        } else {
            realm.beginTransaction()
            feederRealm.primaryOwner = feederToUpdate.primaryOwner
            feederRealm.owners = feederToUpdate.owners
            feederRealm.name = feederToUpdate.name
            feederRealm.temperature = feederToUpdate.temperature
            feederRealm.foodLevel = feederToUpdate.foodLevel
            feederRealm.foodPlateLevel = feederToUpdate.foodPlateLevel
            feederRealm.waterLevel = feederToUpdate.waterLevel
            feederRealm.ledStatus = feederToUpdate.ledStatus
            feederRealm.productId = feederToUpdate.productId
            feederRealm.currentFoodMode = feederToUpdate.currentFoodMode
            feederRealm.currentWaterMode = feederToUpdate.currentWaterMode
            feederRealm.pumpRunningTime = feederToUpdate.pumpRunningTime
            feederRealm.totalFoodDistributed = feederToUpdate.totalFoodDistributed
            feederRealm.totalWaterDistributed = feederToUpdate.totalWaterDistributed
            feederRealm.averageFoodCost = feederToUpdate.averageFoodCost
            feederRealm.color = feederToUpdate.color
            feederRealm.foodBrand = feederToUpdate.foodBrand
            feederRealm.foodType = feederToUpdate.foodType
            feederRealm.ssid = feederToUpdate.ssid
            feederRealm.kibblesPricePerKg = feederToUpdate.kibblesPricePerKg
            feederRealm.status = feederToUpdate.status
            feederRealm.isOnline = feederToUpdate.isOnline
            feederRealm.isWarrantyVoid = feederToUpdate.isWarrantyVoid
            feederRealm.timezone = feederToUpdate.timezone
            feederRealm.isPlate = feederToUpdate.isPlate
            feederRealm.maxFoodLevel = feederToUpdate.maxFoodLevel
            feederRealm.filterExpiration = feederToUpdate.filterExpiration
            realm.commitTransaction()
        }
    }

    fun updateFeederWithStatus(statusText: String) {
        // Feeder's String constructor builds a Feeder from the status text, and its id selects
        // which stored feeder to refresh.
        val status = Feeder(statusText)
        val feederRealm = realm.where(FeederRealm::class.java).equalTo("id", status.id).findFirst()

        // A status for an id that is not stored is dropped rather than inserted. For example, a
        // status for id 7 with no feeder 7 stored changes nothing. Only temperature, the three
        // levels, LED state, color and the plate flag are overwritten. Owners, name, modes, totals
        // and every other field keep their stored values.
        if (feederRealm != null){
            realm.beginTransaction()
            feederRealm.temperature = status.temperature
            feederRealm.foodLevel = status.foodLevel
            feederRealm.foodPlateLevel = status.foodPlateLevel
            feederRealm.waterLevel = status.waterLevel
            feederRealm.ledStatus = status.ledStatus
            feederRealm.color = status.color
            feederRealm.isPlate = status.isPlate
            realm.commitTransaction()
        }
    }

    fun deleteFeeder(feederToDelete: Feeder) {
        realm.beginTransaction()
        val feederRealm = realm.where(FeederRealm::class.java).equalTo("id", feederToDelete.id).findFirst()
        // A missing id leaves nothing to delete, and the transaction commits empty.
        feederRealm?.deleteFromRealm()
        realm.commitTransaction()
    }

    fun clearAllFeeders() {
        realm.beginTransaction()
        // Removes every feeder row in one transaction, whatever its id.
        realm.where(FeederRealm::class.java).findAll().deleteAllFromRealm()
        realm.commitTransaction()
    }

}
