/*
 * Manages share records as ShareRealm objects through a Realm instance held from construction
 * until close. It mirrors the guest helper field for field: status, invitation date and count,
 * names, email and isFamily. Unlike the guest helper, its listing has no isFamily filter and
 * returns every stored share. Each write runs in one transaction, and createOrUpdate looks up the
 * id first to choose between creating and overwriting.
 */
package com.zaltavex.home.db

import com.zaltavex.home.FeliwayHome
import com.zaltavex.home.model.Share
import com.zaltavex.home.model.ShareRealm

import io.realm.Realm

import java.io.Closeable
import java.util.ArrayList

class ShareDbHelper : Closeable {
    private val realm: Realm

    val allShares: ArrayList<Share>
        get() {
            // Neither filtered nor sorted, so records come back in Realm's own order, including
            // those with isFamily false.
            val rms = realm.where(ShareRealm::class.java).findAll()
            val shares = ArrayList<Share>()
            for (rm in rms) {
                shares.add(rm.toShare())
            }
            return shares
        }

    init {
        realm = Realm.getInstance(FeliwayHome.getRealmConfig())
    }

    override fun close() {
        realm.close()
    }

    fun addShare(shareToAdd: Share) {
        realm.beginTransaction()
        // The id is the primary key, and adding an id that is already stored fails. That is why
        // createOrUpdateShare checks first.
        val share = realm.createObject(ShareRealm::class.java, shareToAdd.id)
        share.status = shareToAdd.status
        share.invitationDate = shareToAdd.invitationDate
        share.invitationCount = shareToAdd.invitationCount
        share.lastName = shareToAdd.lastName
        share.firstName = shareToAdd.firstName
        share.email = shareToAdd.email
        share.isFamily = shareToAdd.isFamily
        realm.commitTransaction()
    }

    fun createOrUpdateShare(shareToUpdate: Share) {
        val shareRealm = realm.where<ShareRealm>(ShareRealm::class.java).equalTo("id", shareToUpdate.id).findFirst()
        if (shareRealm == null) {
            addShare(shareToUpdate)
        } else {
            realm.beginTransaction()
            // Replaces every field except id from shareToUpdate.
            shareRealm.status = shareToUpdate.status
            shareRealm.invitationDate = shareToUpdate.invitationDate
            shareRealm.invitationCount = shareToUpdate.invitationCount
            shareRealm.lastName = shareToUpdate.lastName
            shareRealm.firstName = shareToUpdate.firstName
            shareRealm.email = shareToUpdate.email
            shareRealm.isFamily = shareToUpdate.isFamily
            realm.commitTransaction()
        }
    }

    fun deleteShare(id: Int) {
        realm.beginTransaction()
        // An unknown id leaves the table as it is, but the transaction still commits.
        val shareRealm = realm.where(ShareRealm::class.java).equalTo("id", id).findFirst()
        shareRealm?.deleteFromRealm()
        realm.commitTransaction()
    }

    fun clearAllShares() {
        realm.beginTransaction()
        realm.where(ShareRealm::class.java).findAll().deleteAllFromRealm()
        realm.commitTransaction()
    }
}
