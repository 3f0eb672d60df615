/*
 * Hosts the app's three main tabs (home, cat, settings) in a ViewPager linked to a TabLayout. On
 * creation it creates the notification channel, asks for Google Play Services and the Firebase
 * instance token, and sends the device language to the server when it differs from the stored
 * user. On every resume it shows the terms dialog if they are not yet accepted, and starts
 * SynchroService for a full sync. synchronize() fetches cats, feeders and notifications, replaces
 * the local tables with the server lists, and sends one broadcast per list when it is done. Unread
 * notification ids are collected during that pass and posted back in one request, and activity and
 * permission results are passed on to receivers as broadcasts.
 */
package com.zaltavex.home.activity

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.tabs.TabLayout
import com.google.firebase.iid.FirebaseInstanceId
import com.zaltavex.home.FeliwayHome
import com.zaltavex.home.R
import com.zaltavex.home.adapter.MainTabAdapter
import com.zaltavex.home.analytics.Event
import com.zaltavex.home.db.CatDbHelper
import com.zaltavex.home.db.FeederDbHelper
import com.zaltavex.home.db.NotificationDbHelper
import com.zaltavex.home.listener.RequestListener
import com.zaltavex.home.model.Cat
import com.zaltavex.home.model.Feeder
import com.zaltavex.home.model.Notification
import com.zaltavex.home.network.NetworkManager
import com.zaltavex.home.network.Url
import com.zaltavex.home.service.FeliwayFirebaseMessagingService
import com.zaltavex.home.service.SynchroService
import com.zaltavex.home.util.AlertUtil
import com.zaltavex.home.util.HttpRequestUtil
import com.zaltavex.home.util.PrefsUtil
import com.zaltavex.home.util.StringUtil
import com.zaltavex.home.util.UserUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class MainActivity : FeliwayActivity() {

    var currentPet: Int = 0
    var currentFeeder: Int = 0

    var viewPager: ViewPager? = null

    /**
     * Progress counters for synchronize(): the *ToSynchronize values hold the size of the server
     * list, and the *Synchronized values count items written, so the done broadcast fires once the
     * count reaches the size.
     */
    var catsSynchronized: Int = 0
    var catsToSynchronize: Int = 0
    var feedersSynchronized: Int = 0
    var feedersToSynchronize: Int = 0

    /**
     * Stays 0 in this class, so onBackPressed first returns to the home tab and only leaves the
     * activity from there.
     */
    private var defaultTab: Int = 0
    private var tabLayout: TabLayout? = null

    /**
     * Comma-separated ids of unread notifications, e.g. "4,9", built by synchronizeNotification,
     * reset at the start of each notification sync and sent by markNotificationsAsRead.
     */
    private var notificationsToMarkAsRead: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The discover screen is started on top, but setup below still runs, so this activity is
        // ready underneath when that screen closes.
        if (!PrefsUtil.isDiscoverSeen(this)) {
            DiscoverActivity.startActivity(this)
        }
        setContentView(R.layout.activity_main)
        title = getString(R.string.tab_home)

        tabLayout = findViewById(R.id.tabLayout)
        this.viewPager = findViewById(R.id.viewPager)

        // The same colour is used for selected and unselected text, so only the icon selectors
        // show which tab is active.
        tabLayout!!.setTabTextColors(getColor(R.color.violet), getColor(R.color.violet))

        val tab1 = tabLayout!!.newTab()
        tab1.setIcon(getDrawable(R.drawable.tab_home_selector))
        tab1.text = getString(R.string.tab_home)
        tabLayout!!.addTab(tab1)

        val tab2 = tabLayout!!.newTab()
        tab2.setIcon(getDrawable(R.drawable.tab_cat_selector))
        tab2.text = getString(R.string.tab_cat)
        tabLayout!!.addTab(tab2)

        val tab3 = tabLayout!!.newTab()
        tab3.setIcon(getDrawable(R.drawable.tab_settings_selector))
        tab3.text = getString(R.string.tab_settings)
        tabLayout!!.addTab(tab3)

        tabLayout!!.tabGravity = TabLayout.GRAVITY_FILL

        // The adapter gets the tab count (3), so the number of pages matches the number of tabs.
        val adapter = MainTabAdapter(this, supportFragmentManager, tabLayout!!.tabCount)
        viewPager!!.adapter = adapter
        // A limit of 3 keeps every page alive, so fragments are not rebuilt when the user switches
        // tabs.
        viewPager!!.offscreenPageLimit = 3

        // The two listeners link both ways: a swipe moves the tab indicator, and a tab tap sets
        // the page and changes the title to the tab's text.
        viewPager!!.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager?.currentItem = tab.position
                title = tab.text
            }
        })

        // Channels only exist from Android O on; creating a channel that already exists with the
        // same values does nothing, so running this on each creation is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            val channelId = this.getString(R.string.project_id)
            val channelName = this.getString(R.string.app_name)
            val notificationManager =
                this.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }

        // Prompts the user to install or update Google Play Services when they are missing or out
        // of date.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(
            this
        )

        // The token arrives asynchronously and is only logged here; a failure just logs a warning.
        FirebaseInstanceId.getInstance()?.instanceId?.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("FELIWAY_HOME", "getInstanceId failed", task.exception)
                return@OnCompleteListener
            }

            // Get new Instance ID token
            val token = task.result?.token

            // Log only whether a token was received, not its value
            Log.d("FELIWAY_HOME", "token received: ${token != null}")
        })

        // Runs once per creation, not on resume.
        updateUser()
    }

    /**
     * A tosVersion below 1 means the current terms were not accepted, so the user must accept or
     * decline before going on.
     */
    private fun checkCGU() {
        val user = UserUtil.getUser(this@MainActivity)

        if (user.tosVersion < 1) {
            val dialogBuilder = AlertDialog.Builder(this@MainActivity)
            dialogBuilder.setTitle(getString(R.string.new_cgu_title))
            dialogBuilder.setMessage(getString(R.string.new_cgu))
            // The accept handler passes dialog.cancel() to acceptCgu, which runs it only after the
            // server answers with a non-empty body.
            dialogBuilder.setPositiveButton(R.string.accept) { dialog, _ ->
                acceptCgu(Runnable {
                    dialog.cancel()
                })
            }
            // An AlertDialog button click closes the dialog, but returning from CguActivity calls
            // onResume, which shows the dialog again while tosVersion is still below 1.
            dialogBuilder.setNeutralButton(R.string.cgu) { _, _ ->
                CguActivity.startActivity(this@MainActivity)
            }
            // Declining logs the user out and finishes this activity, so Back from the welcome
            // screen cannot come back here.
            dialogBuilder.setNegativeButton(R.string.decline) { dialog, _ ->
                UserUtil.logout(this@MainActivity)
                dialog.cancel()
                WelcomeActivity.startActivity(this@MainActivity)
                finish()
            }
            // Not cancelable, so Back or an outside tap cannot skip the choice.
            dialogBuilder.setCancelable(false)

            val alertDialog = dialogBuilder.create()
            alertDialog.show()
        }
    }

    /**
     * Sends a PATCH of {"tos_version":1} to the user endpoint, stores the returned body as the
     * user while keeping the token already stored, and runs the callback on success.
     */
    private fun acceptCgu(runnable: Runnable) {
        try {
            val obj = JSONObject()
            obj.put("tos_version", 1)

            HttpRequestUtil.patch(
                this,
                Url.USER_URL,
                obj,
                object : RequestListener {
                    override fun onResponse(message: String) {
                        // An empty body counts as a failure and shows the network error.
                        if (message.isNotEmpty()) {
                            try {
                                // The callback runs before saving, so the dialog is already closed
                                // if saveUser then throws and the error is shown.
                                runnable.run()
                                val user = UserUtil.getUser(this@MainActivity)
                                UserUtil.saveUser(this@MainActivity, message, user.token)
                            } catch (ignored: JSONException) {
                                AlertUtil.showError(this@MainActivity, getString(R.string.error_network))
                            }
                        } else {
                            AlertUtil.showError(this@MainActivity, getString(R.string.error_network))
                        }
                    }

                    override fun onError(message: String, statusCode: Int) {
                        AlertUtil.showError(this@MainActivity, getString(R.string.error_network))
                    }
                },
                true
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Compares the stored language with the device's language code, e.g. "fr" against "en"; only
     * on a mismatch it sends a PATCH, saves the returned user with the old token, and then
     * registers the messaging token if it has not been sent yet.
     */
    private fun updateUser() {
        val user = UserUtil.getUser(this)

        if (user.language != Locale.getDefault().language) {
            val obj = JSONObject()
            obj.put("language", Locale.getDefault().language)

            HttpRequestUtil.patch(
                this,
                Url.USER_URL,
                obj,
                object : RequestListener {
                    override fun onResponse(message: String?) {
                        val user = UserUtil.getUser(this@MainActivity)
                        UserUtil.saveUser(this@MainActivity, message, user.token)

                        if (!PrefsUtil.getTokenSent(this@MainActivity)) {
                            FeliwayFirebaseMessagingService.sendRegistrationToServer(this@MainActivity)
                        }
                    }

                    override fun onError(message: String?, statusCode: Int) {
                        Log.d("FELIWAY_HOME", "Error : $message")
                    }
                },
                true
            )
        }
    }

    /**
     * Fires four requests that do not wait for each other, so their callbacks can finish in any
     * order; the user refresh runs only when a user is saved, and it logs a LOGIN analytics event
     * once saved.
     */
    private fun synchronize() {
        val user = UserUtil.getUser(this)
        val token = user.token

        if (UserUtil.isUserSaved(this)) {
            HttpRequestUtil.get(this, Url.USER_URL, token, object : RequestListener {
                override fun onError(message: String, statusCode: Int) {}

                override fun onResponse(message: String) {
                    try {
                        UserUtil.saveUser(this@MainActivity, message, token)
                        val feliwayHome = application as FeliwayHome
                        feliwayHome.analyticsHelper.logEvent(Event.LOGIN)
                        Log.d("FELIWAY_HOME", "user synchro done")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }, true)
        }

        val catDbHelper = CatDbHelper()

        // 1 - Get cats
        HttpRequestUtil.getArray(this, Url.CATS_URL, object : RequestListener {
            override fun onResponse(message: String?) {
                if (!message.isNullOrEmpty()) {
                    // The local table is cleared first, so after the loop it holds exactly the
                    // server list.
                    catDbHelper.clearAllCats()

                    catsSynchronized = 0

                    val jsonArray = JSONArray(message)
                    catsToSynchronize = jsonArray.length()

                    // Each cat is written and then counted; with 3 cats the count goes 1, 2, 3 and
                    // the broadcast fires after the third.
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val remoteCat = Cat(jsonObject)

                        synchronizeCat(remoteCat)
                        onCatSynchronized()
                    }

                    // For an empty list the total is 0, so one extra call raises the count to 1
                    // (>= 0) and the broadcast still fires, letting receivers refresh to an empty
                    // list.
                    if (catsToSynchronize == 0) onCatSynchronized()
                }
            }

            override fun onError(message: String?, statusCode: Int) {}
        })

        val feederDbHelper = FeederDbHelper()

        // 2 - Get feeders
        HttpRequestUtil.getArray(this, Url.FEEDERS_URL, object : RequestListener {
            override fun onResponse(message: String?) {
                if (!message.isNullOrEmpty()) {
                    // Same pattern as cats: clear, then write and count each feeder.
                    feederDbHelper.clearAllFeeders()

                    feedersSynchronized = 0

                    val jsonArray = JSONArray(message)
                    feedersToSynchronize = jsonArray.length()

                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val remoteFeeder = Feeder(jsonObject)

                        synchronizeFeeder(remoteFeeder)
                        onFeederSynchronized()
                    }

                    // For an empty list, this extra call still sends the feeders broadcast.
                    if (feedersToSynchronize == 0) onFeederSynchronized()
                }
            }

            override fun onError(message: String?, statusCode: Int) {}
        })

        val notificationDbHelper = NotificationDbHelper()

        // 3 - Get notifications
        HttpRequestUtil.getArray(this, Url.NOTIFICATIONS_URL, object : RequestListener {
            override fun onResponse(message: String?) {
                if (!message.isNullOrEmpty()) {
                    // Clearing the table and the id list together means only unread ids from this
                    // response are posted.
                    notificationDbHelper.clearAllNotifications()
                    notificationsToMarkAsRead = ""

                    val jsonArray = JSONArray(message)

                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val remoteNotification = Notification(jsonObject)
                        synchronizeNotification(remoteNotification)
                    }

                    // Runs once after all notifications are written, so receivers see the full
                    // list before the read marks are posted.
                    onNotificationsSynchronized()
                }
                // The helper is closed on both the success and the error paths.
                notificationDbHelper.close()
            }

            override fun onError(message: String?, statusCode: Int) {
                notificationDbHelper.close()
            }
        })
    }

    /**
     * Opens a new helper for each cat; the helper made in synchronize() is used only for clearing.
     */
    private fun synchronizeCat(cat: Cat) {
        val catDbHelper = CatDbHelper()
        catDbHelper.createOrUpdateCat(cat)
    }

    private fun synchronizeFeeder(feeder: Feeder) {
        val feederDbHelper = FeederDbHelper()
        feederDbHelper.createOrUpdateFeeder(feeder)
    }

    /**
     * Each call opens and closes its own helper, then adds the id of an unread notification; the
     * first id gets no comma, so ids 4 then 9 give "4,9".
     */
    private fun synchronizeNotification(notification: Notification) {
        val notificationDbHelper = NotificationDbHelper()
        notificationDbHelper.createOrUpdateNotification(notification)
        notificationDbHelper.close()

        if (!notification.isRead) {
            if (notificationsToMarkAsRead.isNotEmpty()) {
                notificationsToMarkAsRead += ","
            }

            notificationsToMarkAsRead += notification.id
        }
    }

    /**
     * The >= test lets the extra call for an empty list reach the broadcast.
     */
    private fun onCatSynchronized() {
        catsSynchronized++
        if (catsSynchronized >= catsToSynchronize) {
            Log.d("FELIWAY_HOME", "cats synchro done")
            val intent = Intent("com.feliway.home.cats")
            sendBroadcast(intent)
        }
    }

    private fun onFeederSynchronized() {
        feedersSynchronized++
        if (feedersSynchronized >= feedersToSynchronize) {
            Log.d("FELIWAY_HOME", "feeders synchro done")
            val intent = Intent("com.feliway.home.feeders")
            sendBroadcast(intent)
        }
    }

    /**
     * The broadcast goes out before the read marks are posted; the local copies keep the read
     * state that came from the server.
     */
    @Throws(JSONException::class)
    private fun onNotificationsSynchronized() {
        Log.d("FELIWAY_HOME", "notifications synchro done")
        val intent = Intent("com.feliway.home.notifications")
        sendBroadcast(intent)

        markNotificationsAsRead()
    }

    /**
     * Posts {"id_list":"4,9"}, with the ids as one string rather than a JSON array; nothing is
     * sent when no unread ids were collected, and a success response is ignored.
     */
    @Throws(JSONException::class)
    private fun markNotificationsAsRead() {
        if (notificationsToMarkAsRead.isEmpty()) {
            return
        }

        Log.d("notificationsToMarkAsRead", "Notifications to mark as read : $notificationsToMarkAsRead")

        val obj = JSONObject()
        obj.put("id_list", notificationsToMarkAsRead)

        HttpRequestUtil.post(
            this,
            Url.NOTIFICATIONS_URL,
            obj,
            object : RequestListener {
                override fun onResponse(message: String?) {}

                override fun onError(message: String?, statusCode: Int) {
                    // The error alert shows the server message and the HTTP status code.
                    AlertUtil.showError(this@MainActivity, StringUtil.getError(this@MainActivity, message), statusCode.toString())
                }
            },
            true
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultIntent)
        // Any result for ENABLE_WIFI_SCAN, whatever resultCode is, broadcasts that wifi is enabled.
        if (requestCode == NetworkManager.ENABLE_WIFI_SCAN) {
            val intent = Intent("com.feliway.home.ENABLE_WIFI_SCAN")
            intent.putExtra("isWifiEnabled", true)
            sendBroadcast(intent)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only grantResults[0] is checked, so when several permissions are requested the first one
        // decides the extra.
        val intent = Intent("com.feliway.home.onRequestPermissionsResult")
        // The broadcast is always sent. The extra is present only when PERMISSIONS was granted, so
        // receivers must treat its absence as not granted.
        if (requestCode == NetworkManager.PERMISSIONS && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            intent.putExtra("isPermissionsEnabled", true)
        }
        sendBroadcast(intent)
    }

    /**
     * Back on another tab returns to the default tab first, and a second Back leaves.
     */
    override fun onBackPressed() {
        if (viewPager!!.currentItem == defaultTab) {
            super.onBackPressed()
        } else {
            viewPager!!.currentItem = defaultTab
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the terms dialog returns each time the activity comes back
        // until they are accepted.
        checkCGU()

        val intent = Intent(this, SynchroService::class.java)
        intent.putExtra(SynchroService.WHAT, SynchroService.ALL)
        // From Android O, background service starts are restricted, so startForegroundService is
        // used; that service must then call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    companion object {
        /**
         * Starts MainActivity with no extras or flags.
         */
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java))
        }
    }
}
