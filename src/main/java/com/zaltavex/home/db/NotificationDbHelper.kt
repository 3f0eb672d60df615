/*
 * Persists notifications as NotificationRealm objects using a Realm instance that lives from
 * construction until close. The listing returns them highest id first, and a single read returns
 * null for an unknown id. Writes copy the code, the timestamp, the single and plural title and
 * description fields, the data field and the read flag within one transaction. createOrUpdate
 * looks up the id first to choose between creating a new object and overwriting an existing one.
 */
package com.zaltavex.home.db

import com.zaltavex.home.FeliwayHome
import com.zaltavex.home.model.Notification
import com.zaltavex.home.model.NotificationRealm

import io.realm.Realm
import io.realm.Sort

import java.io.Closeable
import java.util.ArrayList

class NotificationDbHelper : Closeable {
    private val realm: Realm

    val allNotifications: ArrayList<Notification>
        get() {
            // Sorts by descending id. For example, stored ids 3, 7 and 5 come back as 7, 5, 3. An
            // empty table gives an empty list.
            val rms = realm.where(NotificationRealm::class.java).findAll().sort("id", Sort.DESCENDING)
            val notifications = ArrayList<Notification>()
            for (rm in rms) {
                notifications.add(rm.toNotification())
            }
            return notifications
        }

    init {
        realm = Realm.getInstance(FeliwayHome.getRealmConfig())
    }

    override fun close() {
        realm.close()
    }

    fun getNotification(id: Int): Notification? {
        val notificationRealm = realm.where(NotificationRealm::class.java).equalTo("id", id).findFirst()
        // Returns null when no notification has this id.
        return notificationRealm?.toNotification()
    }

    fun addNotification(notificationToAdd: Notification) {
        realm.beginTransaction()
        // Creating with an id that is already stored fails in Realm, so this is only for new ids.
        // createOrUpdateNotification sends existing ones to its update branch.
        val notification = realm.createObject(NotificationRealm::class.java, notificationToAdd.id)
        notification.code = notificationToAdd.code
        notification.timestamp = notificationToAdd.timestamp
        notification.title = notificationToAdd.title
        notification.description = notificationToAdd.description
        notification.titles = notificationToAdd.titles
        notification.descriptions = notificationToAdd.descriptions
        notification.data = notificationToAdd.data
        notification.isRead = notificationToAdd.isRead
        realm.commitTransaction()
    }

    fun createOrUpdateNotification(notificationToUpdate: Notification) {
        val notificationRealm = realm.where<NotificationRealm>(NotificationRealm::class.java).equalTo("id", notificationToUpdate.id).findFirst()
        if (notificationRealm == null) {
            addNotification(notificationToUpdate)
        } else {
            // isRead is overwritten like every other field. To mark a notification read, pass the
            // whole model with isRead set and its other values unchanged.
            realm.beginTransaction()
            notificationRealm.code = notificationToUpdate.code
            notificationRealm.timestamp = notificationToUpdate.timestamp
            notificationRealm.title = notificationToUpdate.title
            notificationRealm.description = notificationToUpdate.description
            notificationRealm.titles = notificationToUpdate.titles
            notificationRealm.descriptions = notificationToUpdate.descriptions
            notificationRealm.data = notificationToUpdate.data
            notificationRealm.isRead = notificationToUpdate.isRead
            realm.commitTransaction()
        }
    }

    fun deleteNotification(notificationToDelete: Notification) {
        realm.beginTransaction()
        // Only the id of the passed model is used. Its other fields are ignored.
        val notificationRealm = realm.where(NotificationRealm::class.java).equalTo("id", notificationToDelete.id).findFirst()
        notificationRealm?.deleteFromRealm()
        realm.commitTransaction()
    }

    fun clearAllNotifications() {
        realm.beginTransaction()
        // Empties the notification table in one transaction and leaves other object types in the
        // same Realm untouched.
        realm.where(NotificationRealm::class.java).findAll().deleteAllFromRealm()
        realm.commitTransaction()
    }
}
