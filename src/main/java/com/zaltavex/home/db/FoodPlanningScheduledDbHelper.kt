/*
 * Stores and loads scheduled feeding entries as FoodPlanningScheduledRealm objects through a Realm
 * instance opened at construction and released by close. Reads filter on id or catspad, sort lists
 * by id, and turn each stored object into a FoodPlanningScheduled. Each write wraps its changes in
 * a single transaction. createOrUpdate checks for the id first, then either creates the object
 * through the add path or overwrites the fields of the stored one. There is no per-cat lookup and
 * no default when nothing is found.
 */
package com.zaltavex.home.db

import com.zaltavex.home.FeliwayHome
import com.zaltavex.home.model.FoodPlanningScheduled
import com.zaltavex.home.model.FoodPlanningScheduledRealm

import io.realm.Realm

import java.io.Closeable
import java.util.ArrayList

class FoodPlanningScheduledDbHelper : Closeable {
    /**
     * Shared by all methods. After close, queries and transactions on it are no longer allowed.
     */
    private val realm: Realm

    /**
     * Builds a fresh list on each read, in ascending id order. An empty table yields an empty
     * list.
     */
    val allFoodPlanningScheduleds: ArrayList<FoodPlanningScheduled>
        get() {
            val rms = realm.where(FoodPlanningScheduledRealm::class.java).findAll().sort("id")
            val fpss = ArrayList<FoodPlanningScheduled>()
            for (rm in rms) {
                fpss.add(rm.toFoodPlanningScheduled())
            }
            return fpss
        }

    init {
        realm = Realm.getInstance(FeliwayHome.getRealmConfig())
    }

    override fun close() {
        realm.close()
    }

    fun getAllFoodPlanningScheduledsForFeeder(feederId: Int): ArrayList<FoodPlanningScheduled> {
        // Filters on catspad. For example, feederId 3 returns only the entries whose catspad is 3,
        // still in ascending id order.
        val rms = realm.where(FoodPlanningScheduledRealm::class.java).equalTo("catspad", feederId).findAll().sort("id")
        val fpss = ArrayList<FoodPlanningScheduled>()
        for (rm in rms) {
            fpss.add(rm.toFoodPlanningScheduled())
        }
        return fpss
    }

    fun getFoodPlanningScheduled(id: Int): FoodPlanningScheduled? {
        // Returns null when the id is not stored. No default is created.
        val foodPlanningScheduledRealm = realm.where(FoodPlanningScheduledRealm::class.java).equalTo("id", id).findFirst()
        return foodPlanningScheduledRealm?.toFoodPlanningScheduled()
    }

    fun addFoodPlanningScheduled(foodPlanningScheduledToAdd: FoodPlanningScheduled) {
        realm.beginTransaction()
        // The model's id becomes the primary key, and Realm refuses a second object with the same
        // key. Use createOrUpdateFoodPlanningScheduled when the id may already exist.
        val foodPlanningScheduled = realm.createObject(FoodPlanningScheduledRealm::class.java, foodPlanningScheduledToAdd.id)
        foodPlanningScheduled.catspad = foodPlanningScheduledToAdd.catspad
        foodPlanningScheduled.time = foodPlanningScheduledToAdd.time
        foodPlanningScheduled.amount = foodPlanningScheduledToAdd.amount
        foodPlanningScheduled.name = foodPlanningScheduledToAdd.name
        foodPlanningScheduled.isStatus = foodPlanningScheduledToAdd.isStatus
        realm.commitTransaction()
    }

    fun createOrUpdateFoodPlanningScheduled(foodPlanningScheduledToUpdate: FoodPlanningScheduled) {
        // The lookup runs outside any transaction, so addFoodPlanningScheduled can open its own
        // without nesting.
        val foodPlanningScheduledRealm = realm.where<FoodPlanningScheduledRealm>(FoodPlanningScheduledRealm::class.java).equalTo("id", foodPlanningScheduledToUpdate.id).findFirst()
        if (foodPlanningScheduledRealm == null) {
            addFoodPlanningScheduled(foodPlanningScheduledToUpdate)
        } else {
            // Replaces time, amount, name and status from the model. The id stays as the key.
            realm.beginTransaction()
            foodPlanningScheduledRealm.catspad = foodPlanningScheduledToUpdate.catspad
            foodPlanningScheduledRealm.time = foodPlanningScheduledToUpdate.time
            foodPlanningScheduledRealm.amount = foodPlanningScheduledToUpdate.amount
            foodPlanningScheduledRealm.name = foodPlanningScheduledToUpdate.name
            foodPlanningScheduledRealm.isStatus = foodPlanningScheduledToUpdate.isStatus
            realm.commitTransaction()
        }
    }

    fun deleteFoodPlanningScheduled(foodPlanningScheduledToDelete: FoodPlanningScheduled) {
        realm.beginTransaction()
        val foodPlanningScheduledRealm = realm.where(FoodPlanningScheduledRealm::class.java).equalTo("id", foodPlanningScheduledToDelete.id).findFirst()
        // An absent id is a no-op, but the transaction is still committed.
        foodPlanningScheduledRealm?.deleteFromRealm()
        realm.commitTransaction()
    }

    fun clearAllFoodPlanningScheduleds() {
        realm.beginTransaction()
        realm.where(FoodPlanningScheduledRealm::class.java).findAll().deleteAllFromRealm()
        realm.commitTransaction()
    }

    fun clearAllFoodPlanningScheduledsForFeeder(feederId: Int) {
        realm.beginTransaction()
        // Clears one feeder's schedule only. clearAllFoodPlanningScheduleds above removes the
        // schedules of every feeder.
        realm.where(FoodPlanningScheduledRealm::class.java).equalTo("catspad", feederId).findAll().deleteAllFromRealm()
        realm.commitTransaction()
    }
}
