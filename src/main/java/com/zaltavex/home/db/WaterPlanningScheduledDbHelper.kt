/*
 * Persists per-feeder water schedules in Realm, keyed by the catspad field, and hands callers
 * WaterPlanningScheduled objects built from the stored records. Reads query the Realm instance the
 * helper holds, and every write runs between beginTransaction and commitTransaction on that same
 * instance. createOrUpdateWaterPlanningScheduled looks up the catspad first. It then either passes
 * the record to the insert path or overwrites the five schedule fields in place, so it is the
 * write to use when a record may already exist.
 */
package com.zaltavex.home.db

import com.zaltavex.home.FeliwayHome
import com.zaltavex.home.model.WaterPlanningScheduled
import com.zaltavex.home.model.WaterPlanningScheduledRealm
import io.realm.Realm

class WaterPlanningScheduledDbHelper {

  /**
   * Opened once when the helper is built, and Realm instances are tied to the thread that opened
   * them, so use the helper on that thread.
   */
  private var realm: Realm = Realm.getInstance(FeliwayHome.getRealmConfig())

  fun getAllWaterPlanningScheduleds(): ArrayList<WaterPlanningScheduled> {
    val results = realm.where(WaterPlanningScheduledRealm::class.java).findAll()
      .sort("catspad")
    val list = ArrayList<WaterPlanningScheduled>()
    results.forEach { list.add(it.toWaterPlanningScheduled()) }
    return list
  }

  /**
   * Never returns null, because a feeder with no stored record yields a fresh default
   * WaterPlanningScheduled.
   */
  fun getWaterPlanningScheduledForFeeder(feederId: Int): WaterPlanningScheduled {
    val waterPlanningScheduledRealm = realm.where(WaterPlanningScheduledRealm::class.java)
      .equalTo("catspad", feederId)
      .findFirst()
    if (waterPlanningScheduledRealm != null) {
      return waterPlanningScheduledRealm.toWaterPlanningScheduled()
    }
    return WaterPlanningScheduled()
  }

  fun addWaterPlanningScheduled(waterPlanningScheduledToAdd: WaterPlanningScheduled) {
    realm.beginTransaction()
    // catspad is passed as the primary-key value, so adding one that is already stored fails,
    // which is why createOrUpdateWaterPlanningScheduled checks first.
    val waterPlanningScheduledRealm = realm.createObject(WaterPlanningScheduledRealm::class.java, waterPlanningScheduledToAdd.catspad)
    waterPlanningScheduledRealm.startTime = waterPlanningScheduledToAdd.startTime
    waterPlanningScheduledRealm.timeRemaining = waterPlanningScheduledToAdd.timeRemaining
    waterPlanningScheduledRealm.endTime = waterPlanningScheduledToAdd.endTime
    waterPlanningScheduledRealm.mode = waterPlanningScheduledToAdd.mode
    waterPlanningScheduledRealm.frequency = waterPlanningScheduledToAdd.frequency
    realm.commitTransaction()
  }

  fun createOrUpdateWaterPlanningScheduled(waterPlanningScheduledToUpdate: WaterPlanningScheduled) {
    val waterPlanningScheduledRealm = realm.where(WaterPlanningScheduledRealm::class.java)
      .equalTo("catspad", waterPlanningScheduledToUpdate.catspad)
      .findFirst()
    if (waterPlanningScheduledRealm == null) {
      // No transaction is opened on this branch because addWaterPlanningScheduled begins its own,
      // and Realm rejects a nested beginTransaction.
      addWaterPlanningScheduled(waterPlanningScheduledToUpdate)
    } else {
      realm.beginTransaction()
      waterPlanningScheduledRealm.startTime = waterPlanningScheduledToUpdate.startTime
      waterPlanningScheduledRealm.timeRemaining = waterPlanningScheduledToUpdate.timeRemaining
      waterPlanningScheduledRealm.endTime = waterPlanningScheduledToUpdate.endTime
      waterPlanningScheduledRealm.mode = waterPlanningScheduledToUpdate.mode
      waterPlanningScheduledRealm.frequency = waterPlanningScheduledToUpdate.frequency

      realm.commitTransaction()
    }
  }

  fun deleteWaterPlanningScheduledForFeeder(feederId: Int) {
    realm.beginTransaction()
    val waterPlanningScheduledRealm = realm.where(WaterPlanningScheduledRealm::class.java)
      .equalTo("catspad", feederId)
      .findFirst()
    if (waterPlanningScheduledRealm != null) {
      waterPlanningScheduledRealm.deleteFromRealm()
    }
    realm.commitTransaction()
  }

  fun clearAllWaterPlanningScheduleds() {
    realm.beginTransaction()
    realm.where(WaterPlanningScheduledRealm::class.java).findAll().deleteAllFromRealm()
    realm.commitTransaction()
  }

}
