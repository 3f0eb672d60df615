/*
 * Reads and writes cat records in the local Realm database. Stored CatRealm rows become Cat
 * objects through toCat, and incoming Cat values are copied field by field into rows. Each helper
 * opens one Realm instance at construction and every method uses it, so a helper belongs to the
 * thread that created it. Each write runs in its own transaction, and createOrUpdateCat looks up
 * the id before choosing between insert and update.
 */
package com.zaltavex.home.db

import android.content.Context

import com.zaltavex.home.FeliwayHome
import com.zaltavex.home.R
import com.zaltavex.home.model.Cat
import com.zaltavex.home.model.CatRealm

import io.realm.Realm
import io.realm.kotlin.createObject

class CatDbHelper {

    private var realm: Realm = Realm.getInstance(FeliwayHome.getRealmConfig())

    fun getAllCats(): ArrayList<Cat> {
        return realm.where(CatRealm::class.java).findAll().sort("id").map { it.toCat() } as ArrayList
    }

    /**
     * Sorting uses the stored name, so a cat without one keeps that position rather than sorting
     * under the placeholder title. The placeholder is set only on the returned Cat, outside any
     * transaction.
     */
    fun getAllCatsWithNames(context: Context): ArrayList<Cat> {
        return realm.where(CatRealm::class.java).findAll().sort("name").map {
            val cat = it.toCat()
            if(cat.name.isNullOrEmpty()) {
                cat.name = context.getString(R.string.NEW_CAT_title)
            }
            cat
        } as ArrayList
    }

    fun getAllCatsWithTag(): ArrayList<Cat> {
        // Keeps only rows whose tag is neither empty nor the literal text "null", ordered by id.
        return realm.where(CatRealm::class.java).isNotEmpty("tag").notEqualTo("tag", "null").findAll().sort("id").map { it.toCat() } as ArrayList
    }

    fun getCat(id: Int): Cat?{
        val catRealm = realm.where(CatRealm::class.java).equalTo("id", id).findFirst()
        return catRealm?.toCat()
    }

    fun getCatByTag(tag: String): Cat?{
        val catRealm = realm.where(CatRealm::class.java).equalTo("tag", tag).findFirst()
        return catRealm?.toCat()
    }

    /**
     * The id is the primary key passed to createObject, so it must not already exist.
     * createOrUpdateCat checks this before calling.
     */
    fun addCat(catToAdd: Cat) {
        realm.beginTransaction()
        val catRealm = realm.createObject<CatRealm>(catToAdd.id)
        catRealm.primaryOwner = catToAdd.primaryOwner
        catRealm.dob = catToAdd.dob
        catRealm.name = catToAdd.name
        catRealm.race = catToAdd.race
        catRealm.gender = catToAdd.gender
        catRealm.sterilized = catToAdd.sterilized
        catRealm.weight = catToAdd.weight
        catRealm.image = catToAdd.image
        catRealm.tag = catToAdd.tag
        catRealm.new = catToAdd.new
        realm.commitTransaction()
    }

    fun createOrUpdateCat(catToUpdate: Cat) {
        val catRealm = realm.where(CatRealm::class.java).equalTo("id", catToUpdate.id).findFirst()
        if (catRealm == null){
            // Called before any transaction is begun here, since addCat begins its own and Realm
            // does not allow nested transactions.
            addCat(catToUpdate)
        } else {
            realm.beginTransaction()
            catRealm.primaryOwner = catToUpdate.primaryOwner
            catRealm.dob = catToUpdate.dob
            catRealm.name = catToUpdate.name
            catRealm.race = catToUpdate.race
            catRealm.gender = catToUpdate.gender
            catRealm.sterilized = catToUpdate.sterilized
            catRealm.weight = catToUpdate.weight
            catRealm.image = catToUpdate.image
            catRealm.tag = catToUpdate.tag
            catRealm.new = catToUpdate.new
            realm.commitTransaction()
        }
    }

    fun deleteCat(catToDelete: Cat) {
        realm.beginTransaction()
        val catRealm = realm.where(CatRealm::class.java).equalTo("id", catToDelete.id).findFirst()
        // An id with no stored row finds nothing, so the transaction commits with no change.
        catRealm?.deleteFromRealm()
        realm.commitTransaction()
    }

    fun clearAllCats() {
        realm.beginTransaction()
        realm.where(CatRealm::class.java).findAll().deleteAllFromRealm()
        realm.commitTransaction()
    }

}
