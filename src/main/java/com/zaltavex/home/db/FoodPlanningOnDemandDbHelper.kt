/*
 * Reads and writes on-demand feeding plans, stored as FoodPlanningOnDemandRealm objects, through
 * one Realm instance that is opened when the helper is built and released by close. Reads query by
 * id, or by the catspad and cat fields, sort by id where a list is returned, and convert each
 * stored object into a FoodPlanningOnDemand. Each write runs in its own transaction.
 * createOrUpdate looks the id up first, then either goes through the add path or overwrites the
 * stored fields in place. Create the helper, use it on the thread that created it, then close it,
 * for example with use.
 */
package com.zaltavex.home.db

import com.zaltavex.home.FeliwayHome
import com.zaltavex.home.model.FoodPlanningOnDemand
import com.zaltavex.home.model.FoodPlanningOnDemandRealm

import io.realm.Realm

import java.io.Closeable
import java.util.ArrayList

class FoodPlanningOnDemandDbHelper : Closeable {
    /**
     * Opened in init and held until close. Every query and transaction in this class runs against
     * it, so no method may be called after close.
     */
    private val realm: Realm

    /**
     * Builds a new list on each read, in ascending id order. An empty table gives an empty list,
     * not null.
     */
    val allFoodPlanningOnDemands: ArrayList<FoodPlanningOnDemand>
        get() {
            val rms = realm.where(FoodPlanningOnDemandRealm::class.java).findAll().sort("id")
            val fpods = ArrayList<FoodPlanningOnDemand>()
            for (rm in rms) {
                fpods.add(rm.toFoodPlanningOnDemand())
            }
            return fpods
        }

    init {
        realm = Realm.getInstance(FeliwayHome.getRealmConfig())
    }

    override fun close() {
        realm.close()
    }

    fun getAllFoodPlanningOnDemandsForFeeder(feederId: Int): ArrayList<FoodPlanningOnDemand> {
        // Works like the full list but keeps only rows whose catspad equals feederId. For example,
        // feederId 4 keeps rows with catspad 4 and drops all others, still in ascending id order.
        val rms = realm.where(FoodPlanningOnDemandRealm::class.java).equalTo("catspad", feederId).findAll().sort("id")
        val fpods = ArrayList<FoodPlanningOnDemand>()
        for (rm in rms) {
            fpods.add(rm.toFoodPlanningOnDemand())
        }
        return fpods
    }

    fun getFoodPlanningOnDemandForFeederForCat(feederId: Int, catId: Int): FoodPlanningOnDemand? {
        // Both conditions must hold. If several rows share the same feeder and cat, only the first
        // match is used.
        val foodPlanningOnDemandRealm = realm.where(FoodPlanningOnDemandRealm::class.java).equalTo("catspad", feederId).equalTo("cat", catId).findFirst()
        // When nothing is stored, this returns a default built from the two ids without writing it
        // to the database, so callers get a plan before one has been saved.
        return if (foodPlanningOnDemandRealm != null) foodPlanningOnDemandRealm.toFoodPlanningOnDemand() else FoodPlanningOnDemand.getDefault(feederId, catId)
    }

    fun getFoodPlanningOnDemand(id: Int): FoodPlanningOnDemand? {
        // Returns null when no row has this id, with no default in its place.
        val foodPlanningOnDemandRealm = realm.where(FoodPlanningOnDemandRealm::class.java).equalTo("id", id).findFirst()
        return foodPlanningOnDemandRealm?.toFoodPlanningOnDemand()
    }

    fun addFoodPlanningOnDemand(foodPlanningOnDemandToAdd: FoodPlanningOnDemand) {
        realm.beginTransaction()
        // createObject sets the primary key from the model's id and fails if that id already
        // exists. New ids therefore come here, and existing ones go through
        // createOrUpdateFoodPlanningOnDemand.
        val foodPlanningOnDemand = realm.createObject(FoodPlanningOnDemandRealm::class.java, foodPlanningOnDemandToAdd.id)
        foodPlanningOnDemand.catspad = foodPlanningOnDemandToAdd.catspad
        foodPlanningOnDemand.cat = foodPlanningOnDemandToAdd.cat
        foodPlanningOnDemand.foodLimit = foodPlanningOnDemandToAdd.foodLimit
        foodPlanningOnDemand.amount = foodPlanningOnDemandToAdd.amount
        foodPlanningOnDemand.delay = foodPlanningOnDemandToAdd.delay
        foodPlanningOnDemand.isStatus = foodPlanningOnDemandToAdd.isStatus
        realm.commitTransaction()
    }

    fun createOrUpdateFoodPlanningOnDemand(foodPlanningOnDemandToUpdate: FoodPlanningOnDemand) {
        // The lookup runs outside any transaction, so the add path can open its own without
        // nesting one inside another.
        val foodPlanningOnDemandRealm = realm.where(FoodPlanningOnDemandRealm::class.java).equalTo("id", foodPlanningOnDemandToUpdate.id).findFirst()
        if (foodPlanningOnDemandRealm == null) {
            addFoodPlanningOnDemand(foodPlanningOnDemandToUpdate)
        } else {
            // Every field except id is overwritten, so a partly filled model replaces the stored
            // values rather than merging with them.
            realm.beginTransaction()
            foodPlanningOnDemandRealm.catspad = foodPlanningOnDemandToUpdate.catspad
            foodPlanningOnDemandRealm.cat = foodPlanningOnDemandToUpdate.cat
            foodPlanningOnDemandRealm.foodLimit = foodPlanningOnDemandToUpdate.foodLimit
            foodPlanningOnDemandRealm.amount = foodPlanningOnDemandToUpdate.amount
            foodPlanningOnDemandRealm.delay = foodPlanningOnDemandToUpdate.delay
            foodPlanningOnDemandRealm.isStatus = foodPlanningOnDemandToUpdate.isStatus
            realm.commitTransaction()
        }
    }

    fun deleteFoodPlanningOnDemand(foodPlanningOnDemandToDelete: FoodPlanningOnDemand) {
        realm.beginTransaction()
        // A missing id leaves the table unchanged, but the empty transaction still commits.
        val foodPlanningOnDemandRealm = realm.where(FoodPlanningOnDemandRealm::class.java).equalTo("id", foodPlanningOnDemandToDelete.id).findFirst()
        foodPlanningOnDemandRealm?.deleteFromRealm()
        realm.commitTransaction()
    }

    fun clearAllFoodPlanningOnDemands() {
        realm.beginTransaction()
        // Removes every on-demand plan for every feeder in a single transaction.
        realm.where(FoodPlanningOnDemandRealm::class.java).findAll().deleteAllFromRealm()
        realm.commitTransaction()
    }

    fun clearAllFoodPlanningOnDemandsForFeeder(feederId: Int) {
        realm.beginTransaction()
        // Removes only this feeder's rows. For example, feederId 2 leaves the rows of feeder 5 in
        // place.
        realm.where(FoodPlanningOnDemandRealm::class.java).equalTo("catspad", feederId).findAll().deleteAllFromRealm()
        realm.commitTransaction()
    }
}
