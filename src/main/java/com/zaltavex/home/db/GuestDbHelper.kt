/*
 * Keeps guest records as GuestRealm objects in a Realm instance that is opened when the helper is
 * created and closed by close. The listing returns only records flagged isFamily. Add,
 * createOrUpdate and delete act on records regardless of that flag, so a record saved with
 * isFamily false is stored but never listed here. Writes copy status, invitation details, names,
 * email and the flag field by field inside one transaction.
 */
package com.zaltavex.home.db

import com.zaltavex.home.FeliwayHome
import com.zaltavex.home.model.Guest
import com.zaltavex.home.model.GuestRealm

import io.realm.Realm

import java.io.Closeable
import java.util.ArrayList

class GuestDbHelper : Closeable {
    private val realm: Realm

    val allGuests: ArrayList<Guest>
        get() {
            // No sort is applied, so records come back in whatever order Realm returns, not by id.
            val rms = realm.where(GuestRealm::class.java).equalTo("isFamily", true).findAll()
            val guests = ArrayList<Guest>()
            for (rm in rms) {
                guests.add(rm.toGuest())
            }
            return guests
        }

    init {
        realm = Realm.getInstance(FeliwayHome.getRealmConfig())
    }

    override fun close() {
        realm.close()
    }

    fun addGuest(guestToAdd: Guest) {
        realm.beginTransaction()
        // Fails if the id is already stored. createOrUpdateGuest checks for the id before calling
        // this.
        val guest = realm.createObject(GuestRealm::class.java, guestToAdd.id)
        guest.status = guestToAdd.status
        guest.invitationDate = guestToAdd.invitationDate
        guest.invitationCount = guestToAdd.invitationCount
        guest.lastName = guestToAdd.lastName
        guest.firstName = guestToAdd.firstName
        guest.email = guestToAdd.email
        guest.isFamily = guestToAdd.isFamily
        realm.commitTransaction()
    }

    fun createOrUpdateGuest(guestToUpdate: Guest) {
        // When the id is absent, the add path runs with its own transaction. Otherwise the stored
        // fields are overwritten in place.
        val guestRealm = realm.where<GuestRealm>(GuestRealm::class.java).equalTo("id", guestToUpdate.id).findFirst()
        if (guestRealm == null) {
            addGuest(guestToUpdate)
        } else {
            realm.beginTransaction()
            guestRealm.status = guestToUpdate.status
            guestRealm.invitationDate = guestToUpdate.invitationDate
            guestRealm.invitationCount = guestToUpdate.invitationCount
            guestRealm.lastName = guestToUpdate.lastName
            guestRealm.firstName = guestToUpdate.firstName
            guestRealm.email = guestToUpdate.email
            guestRealm.isFamily = guestToUpdate.isFamily
            realm.commitTransaction()
        }
    }

    fun deleteGuest(id: Int) {
        realm.beginTransaction()
        // Deletes by raw id. A missing id still commits an empty transaction.
        val guestRealm = realm.where(GuestRealm::class.java).equalTo("id", id).findFirst()
        guestRealm?.deleteFromRealm()
        realm.commitTransaction()
    }

    fun clearAllGuests() {
        realm.beginTransaction()
        realm.where(GuestRealm::class.java).findAll().deleteAllFromRealm()
        realm.commitTransaction()
    }
}
