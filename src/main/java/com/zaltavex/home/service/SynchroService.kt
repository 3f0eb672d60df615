/*
 * Pulls user, guest, share, feeder, cat and notification data from the server into local database
 * helpers, choosing which parts to sync from the WHAT extra of each start intent. onHandleIntent
 * posts the chosen sync methods to the main looper. Most of them fetch a JSON array through
 * HttpRequestUtil, clear the matching local table, rebuild it row by row and send a broadcast so
 * listeners can reload. Notification sync also collects unread ids in notificationsToMarkAsRead
 * and then posts that list back through markNotificationsAsRead. On Android O and later the
 * service puts itself in the foreground with a silent notification.
 */
package com.zaltavex.home.service

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.zaltavex.home.FeliwayHome
import com.zaltavex.home.analytics.Event
import com.zaltavex.home.db.CatDbHelper
import com.zaltavex.home.db.FeederDbHelper
import com.zaltavex.home.db.GuestDbHelper
import com.zaltavex.home.db.NotificationDbHelper
import com.zaltavex.home.db.ShareDbHelper
import com.zaltavex.home.listener.RequestListener
import com.zaltavex.home.model.Cat
import com.zaltavex.home.model.Feeder
import com.zaltavex.home.model.Guest
import com.zaltavex.home.model.Notification
import com.zaltavex.home.model.Share
import com.zaltavex.home.network.Url
import com.zaltavex.home.util.HttpRequestUtil
import com.zaltavex.home.util.UserUtil

import io.realm.Realm

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SynchroService : IntentService("SynchroService") {

    /**
     * Comma-separated ids of unread notifications, such as "12,15". It is emptied and filled again
     * by each syncNotifications reply. Empty means there is nothing to post.
     */
    var notificationsToMarkAsRead = ""

    /**
     * WHAT is the extra key that selects the sync; its value is one of the other constants. STATUS
     * is the extra key that carries the text for FEEDER_STATUS.
     */
    companion object {
        const val WHAT = "WHAT"
        const val STATUS = "STATUS"
        const val USER = "USER"
        const val CATS = "CATS"
        const val FEEDERS = "FEEDERS"
        const val FEEDER_STATUS = "FEEDER_STATUS"
        const val NOTIFICATIONS = "NOTIFICATIONS"
        const val SHARES = "SHARES"
        const val GUESTS = "GUESTS"
        const val ALL = "ALL"
    }

    override fun onCreate() {
        super.onCreate()
        // Realm is initialised each time the service is created, before any intent is handled.
        Realm.init(this)

        // From Android O, a service started as a foreground service must call startForeground soon
        // after it starts, so a bare notification is built for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Gives an id from 1 to 10000 taken from the clock (startForeground rejects 0). For
            // example, 1700000012345 % 10000 + 1 = 2346.
            val notifId = (System.currentTimeMillis() % 10000).toInt() + 1
            val channelId = createNotificationChannel("my_service", "My Background Service")
            val notification =  NotificationCompat.Builder(this, channelId).build()

            startForeground(notifId, notification)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String{
        // IMPORTANCE_NONE keeps the channel from showing or sounding. Creating a channel whose id
        // already exists again does not add a second one.
        val chan = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE)

        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)
        return channelId
    }

    override fun onHandleIntent(intent: Intent?) {
        // Every selected sync runs on the main thread, one after another in the order below.
        // HttpRequestUtil is called from that thread, and onHandleIntent returns before the posted
        // block runs.
        Handler(Looper.getMainLooper()).post {
            // ALL starts every sync below except FEEDER_STATUS. A null intent makes each check
            // compare null and run nothing.
            if (intent?.getStringExtra(WHAT) == ALL || intent?.getStringExtra(WHAT) == USER) {
                syncUser()
            }
            if (intent?.getStringExtra(WHAT) == ALL || intent?.getStringExtra(WHAT) == GUESTS) {
                syncGuests()
            }
            if (intent?.getStringExtra(WHAT) == ALL || intent?.getStringExtra(WHAT) == SHARES) {
                syncShares()
            }
            if (intent?.getStringExtra(WHAT) == ALL || intent?.getStringExtra(WHAT) == FEEDERS) {
                syncFeeders()
            }
            if (intent?.getStringExtra(WHAT) == ALL || intent?.getStringExtra(WHAT) == CATS) {
                syncCats()
            }

            if (intent?.getStringExtra(WHAT) == ALL || intent?.getStringExtra(WHAT) == NOTIFICATIONS) {
                syncNotifications()
            }

            if (intent?.getStringExtra(WHAT) == FEEDER_STATUS) {
                // FEEDER_STATUS needs the STATUS extra; if it is absent, the !! throws a
                // NullPointerException on the main thread.
                syncFeederWithStatus(intent?.getStringExtra(STATUS)!!)
            }
        }
    }

    /**
     * The token is read before the request, and the reply is saved together with it, so the stored
     * token survives the refresh. Nothing is requested when no user is saved, and request errors
     * are ignored.
     */
    fun syncUser(){
        val user = UserUtil.getUser(this)
        val token = user.token

        if(!UserUtil.isUserSaved(this)) {
            return
        }

        HttpRequestUtil.get(this, Url.USER_URL, object : RequestListener {
            override fun onError(message: String, statusCode: Int) {

            }

            override fun onResponse(message: String) {

                try {
                    UserUtil.saveUser(this@SynchroService, message, token)
                    val application = application as FeliwayHome
                    application.analyticsHelper.logEvent(Event.LOGIN)

                    Log.d("FELIWAY_HOME", "user synchro done")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }, true)
    }

    /**
     * The helper is closed on both the error path and the response path. A null or empty reply
     * leaves the stored guests as they were and sends no broadcast. A reply of "[]" is not empty,
     * so it clears every guest, inserts none and still broadcasts.
     */
    fun syncGuests(){

        val guestDbHelper = GuestDbHelper()
        HttpRequestUtil.getArray(this, Url.USER_URL + "guests/", object : RequestListener {
            override fun onError(message: String?, statusCode: Int) {
                guestDbHelper.close()
            }

            override fun onResponse(message: String?) {
                if (!message.isNullOrEmpty()) {
                    // Clearing before inserting makes the table match the server list exactly, so
                    // guests missing from the reply are dropped locally.
                    guestDbHelper.clearAllGuests()
                    val jsonArray = JSONArray(message)
                    for (i in 0..jsonArray.length() - 1) {
                        val jsonGuest = jsonArray.getJSONObject(i)
                        val guest = Guest(jsonGuest)
                        guestDbHelper.createOrUpdateGuest(guest)
                    }

                    Log.d("FELIWAY_HOME", "guests synchro done")
                    val intent = Intent("com.feliway.home.guests")
                    sendBroadcast(intent)
                }
                guestDbHelper.close()
            }
        })
    }

    fun syncShares(){

        val shareDbHelper = ShareDbHelper()
        HttpRequestUtil.getArray(this, Url.USER_URL + "shares/", object : RequestListener {
            override fun onError(message: String?, statusCode: Int) {
                shareDbHelper.close()
            }

            override fun onResponse(message: String?) {
                if (!message.isNullOrEmpty()) {
                    shareDbHelper.clearAllShares()
                    val jsonArray = JSONArray(message)
                    for (i in 0..jsonArray.length() - 1) {
                        val jsonShare = jsonArray.getJSONObject(i)
                        val share = Share(jsonShare)
                        shareDbHelper.createOrUpdateShare(share)
                    }
                }
                // Unlike guests, the log and the broadcast run even when the reply is null or
                // empty and nothing was stored.
                Log.d("FELIWAY_HOME", "shares synchro done")
                val intent = Intent("com.feliway.home.shares")
                sendBroadcast(intent)
                shareDbHelper.close()
            }
        })
    }

    /**
     * The cat table is replaced only on a non-empty reply. On error the cached cats stay as they
     * are and no broadcast is sent.
     */
    fun syncCats(){

        val catDbHelper = CatDbHelper()
        HttpRequestUtil.getArray(this, Url.CATS_URL, object : RequestListener {
            override fun onError(message: String?, statusCode: Int) {

            }

            override fun onResponse(message: String?) {
                if (!message.isNullOrEmpty()) {
                    catDbHelper.clearAllCats()
                    val jsonArray = JSONArray(message)
                    for (i in 0..jsonArray.length() - 1) {
                        val jsonCat = jsonArray.getJSONObject(i)
                        val cat = Cat(jsonCat)
                        catDbHelper.createOrUpdateCat(cat)
                    }

                    Log.d("FELIWAY_HOME", "cats synchro done")
                    val intent = Intent("com.feliway.home.cats")
                    sendBroadcast(intent)
                }
            }
        })
    }

    /**
     * Works like syncCats on the feeder table. It sends the same feeder broadcast as
     * syncFeederWithStatus, so one receiver covers both.
     */
    fun syncFeeders(){

        val feederDbHelper = FeederDbHelper()
        HttpRequestUtil.getArray(this, Url.FEEDERS_URL, object : RequestListener {
            override fun onError(message: String?, statusCode: Int) {

            }

            override fun onResponse(message: String?) {
                if (!message.isNullOrEmpty()) {
                    feederDbHelper.clearAllFeeders()
                    val jsonArray = JSONArray(message)
                    for (i in 0..jsonArray.length() - 1) {
                        val jsonFeeder = jsonArray.getJSONObject(i)
                        val feeder = Feeder(jsonFeeder)
                        feederDbHelper.createOrUpdateFeeder(feeder)
                    }
                    Log.d("FELIWAY_HOME", "feeders synchro done")
                    val intent = Intent("com.feliway.home.feeders")
                    sendBroadcast(intent)
                }
            }
        })
    }
    /**
     * Makes no request. The status text from the intent is applied locally through the helper, and
     * then the feeder broadcast is sent.
     */
    fun syncFeederWithStatus(statusText:String){
        val feederDbHelper = FeederDbHelper()

        feederDbHelper.updateFeederWithStatus(statusText)
        Log.d("FELIWAY_HOME", "feeder status synchro done")
        val intent = Intent("com.feliway.home.feeders")
        sendBroadcast(intent)
    }
    /**
     * Rebuilds the notification table and the unread id list from the same reply. For example, ids
     * 12 (unread), 14 (read) and 15 (unread) give "12,15", which is then posted back as read.
     */
    fun syncNotifications(){

        val notificationDbHelper = NotificationDbHelper()
        HttpRequestUtil.getArray(this, Url.NOTIFICATIONS_URL, object : RequestListener {
            override fun onError(message: String?, statusCode: Int) {
                notificationDbHelper.close()
            }

            override fun onResponse(message: String?) {
                if (!message.isNullOrEmpty()) {
                    notificationDbHelper.clearAllNotifications()
                    // The list is reset here so ids from an earlier reply are not posted again.
                    notificationsToMarkAsRead = ""
                    val jsonArray = JSONArray(message)
                    for (i in 0..jsonArray.length() - 1) {
                        val jsonNotification = jsonArray.getJSONObject(i)
                        val notification = Notification(jsonNotification)
                        notificationDbHelper.createOrUpdateNotification(notification)
                        // Collect unread ids as a comma-separated list
                        if (!notification.isRead) {
                            // A comma is added only between ids, so one unread id gives "12" with
                            // no leading comma.
                            if (notificationsToMarkAsRead.isNotEmpty()) {
                                notificationsToMarkAsRead += ","
                            }
                            notificationsToMarkAsRead += notification.id
                        }
                    }
                    val intent = Intent("com.feliway.home.notifications")
                    sendBroadcast(intent)

                    // Called after the broadcast, so listeners reload the rows as the server sent
                    // them. This method does not change the local rows.
                    markNotificationsAsRead()
                }
                notificationDbHelper.close()
            }
        })
    }

    /**
     * Sends the collected ids as one string field, for example {"id_list":"12,15"}, to the same
     * URL the notifications were fetched from. Both the error and the response callbacks ignore
     * the reply.
     */
    @Throws(JSONException::class)
    private fun markNotificationsAsRead() {

        // An empty list means the latest reply had no unread notifications, so no request is sent.
        if (notificationsToMarkAsRead.isEmpty()) {
            return
        }

        Log.d("notificationsToMarkAsRead", "Notifications to mark as read : " + notificationsToMarkAsRead)

        val jsonParam = JSONObject()
        jsonParam.put("id_list", notificationsToMarkAsRead)

        HttpRequestUtil.post(this, Url.NOTIFICATIONS_URL, jsonParam, object : RequestListener {
            override fun onError(message: String?, statusCode: Int) {

            }

            override fun onResponse(message: String?) {


            }
        }, true)
    }

}
