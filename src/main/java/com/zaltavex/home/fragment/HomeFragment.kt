/*
 * Shows a home screen with a tab strip and pager of feeders read from the local database, and a
 * swipeable list of notifications. onCreateView inflates the layout and registers two broadcast
 * receivers that redraw the feeders or the notifications when their action arrives. onDestroyView
 * unregisters both receivers, so the two calls must stay paired. onResume rebuilds the pager and
 * its tab listeners, then refreshes the tabs and the notification list. Deleting notifications
 * sends DELETE requests to the server and updates the list on screen, and any request error is
 * shown as an alert with its code.
 */
package com.zaltavex.home.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.hudomju.swipe.OnItemClickListener
import com.hudomju.swipe.SwipeToDismissTouchListener
import com.hudomju.swipe.adapter.ListViewAdapter
import com.zaltavex.home.FeliwayHome
import com.zaltavex.home.R
import com.zaltavex.home.activity.MainActivity
import com.zaltavex.home.adapter.FeedersTabAdapter
import com.zaltavex.home.adapter.NotificationsListAdapter
import com.zaltavex.home.analytics.Screen
import com.zaltavex.home.db.FeederDbHelper
import com.zaltavex.home.db.NotificationDbHelper
import com.zaltavex.home.listener.RequestListener
import com.zaltavex.home.listener.SwipeToDismissTouchClickListener
import com.zaltavex.home.model.Feeder
import com.zaltavex.home.model.Notification
import com.zaltavex.home.network.Url
import com.zaltavex.home.util.AlertUtil
import com.zaltavex.home.util.HttpRequestUtil
import com.zaltavex.home.util.NotificationUtil
import com.zaltavex.home.util.StringUtil

class HomeFragment : Fragment() {

    /**
     * Both receivers are created in onCreateView and unregistered in onDestroyView, so they exist
     * exactly while the fragment's view does.
     */
    lateinit var brFeeders: BroadcastReceiver
    lateinit var brNotifications: BroadcastReceiver
    /**
     * These lateinit fields are reassigned by displayView and displayFeeders, and reading one
     * before onCreateView and onResume have run throws.
     */
    lateinit var feedersViewPager: ViewPager
    lateinit var feedersTabLayout: TabLayout
    lateinit var feedersAdapter: FeedersTabAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_home, container, false)


        (activity?.application as FeliwayHome).analyticsHelper.logScreen(Screen.HOME)

        // Init receiver to get refresh signal

        brFeeders = object : BroadcastReceiver() {
            // Goes through displayFeeders, which checks getView itself, so a broadcast arriving
            // while there is no view only logs.
            override fun onReceive(context: Context, intent: Intent) {
                Log.d("******", "onReceive F")
                displayFeeders()
            }
        }
        brNotifications = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.d("******", "onReceive N")
                // Captures the view inflated in this call, so the refresh always targets that
                // layout.
                displayNotifications(view)
            }
        }
        // The action strings must match the ones senders broadcast, or these refreshes never fire.
        activity?.registerReceiver(brFeeders, IntentFilter("com.feliway.home.feeders"))
        activity?.registerReceiver(brNotifications, IntentFilter("com.feliway.home.notifications"))

        return view
    }

    override fun onResume() {
        // displayView installs a fresh adapter first, so displayFeeders then only replaces it if
        // its page count differs from the feeder count plus one.
        displayView(view)
        displayFeeders()
        displayNotifications(view)
        super.onResume()
    }

    private fun displayView(view: View?) {
        if (view == null) {
            Log.d("******", "displayView null")
            return
        }
        // With no context no helper is made and feeders stays null, so the !! below throws; this
        // needs the fragment to be attached.
        val dbFeeder = if (context != null) FeederDbHelper() else null
        val feeders = dbFeeder?.getAllFeeders()

        feedersTabLayout = view.findViewById<TabLayout>(R.id.feedersTabLayout)
        feedersViewPager = view.findViewById<ViewPager>(R.id.feedersViewPager)

        feedersTabLayout.tabGravity = TabLayout.GRAVITY_CENTER

        feedersAdapter = FeedersTabAdapter(childFragmentManager, feeders!!)

        feedersViewPager.adapter = feedersAdapter

        // The view outlives a resume: the listeners of the previous resume are removed first.
        feedersViewPager.clearOnPageChangeListeners()
        feedersTabLayout.clearOnTabSelectedListeners()
        // The two listeners link the widgets both ways: swiping a page selects its tab, and
        // selecting a tab moves the pager.
        feedersViewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(feedersTabLayout))
        feedersTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab) {
                feedersViewPager.currentItem = tab.position
                // The field is read when the tab is selected, so this calls the adapter most
                // recently installed, not the one that existed when the listener was added.
                feedersAdapter.refreshData(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}

        })

    }

    override fun onDestroyView() {
        // Must mirror the registration in onCreateView on the same activity, because unregistering
        // a receiver that was never registered throws.
        activity?.unregisterReceiver(brFeeders)
        activity?.unregisterReceiver(brNotifications)
        super.onDestroyView()
    }

    private fun displayFeeders() {
        if (getView() == null) {
            Log.d("******", "displayFeeders null")
            return
        }
        feedersTabLayout = requireView().findViewById<TabLayout>(R.id.feedersTabLayout)
        feedersViewPager = requireView().findViewById<ViewPager>(R.id.feedersViewPager)

        // Get all feeders from db
        val dbFeeder = if (context != null) FeederDbHelper() else null
        val feeders = dbFeeder?.getAllFeeders()

        // The tabs carry no text and only supply positions. There is one tab per feeder plus one
        // trailing tab, so 3 feeders give 4 tabs.
        feedersTabLayout.removeAllTabs()

        // Add tabs in order to get position
        feeders!!.forEach { _ ->
            feedersTabLayout.addTab(feedersTabLayout.newTab())
        }

        // Add last tab to add new feeder
        feedersTabLayout.addTab(feedersTabLayout.newTab())

        // Display the current feeder selected in tabs
        val currentFeeder = (activity as MainActivity).currentFeeder

        // Update or create if necessary adapter for feeders
        val pagerAdapter = feedersViewPager.adapter
        // Example: with 2 feeders the expected count is 3. An adapter already showing 3 pages is
        // kept and only gets updateList, while any other count causes a new adapter to be built.
        if (pagerAdapter == null || pagerAdapter.count != feeders!!.size + 1) {
            feedersAdapter = FeedersTabAdapter(childFragmentManager, feeders!!)
            feedersViewPager.adapter = feedersAdapter // Force refresh adapter
        }
        feedersAdapter.updateList(feeders!!)

        // A value of 0 means no feeder is chosen, and the pager stays where it is. Otherwise a
        // Feeder carrying only the id is matched through equals, and indexOf returns -1 when
        // nothing matches.
        if (currentFeeder != 0) {
            val feeder = Feeder()
            feeder.id = currentFeeder
            feedersViewPager.currentItem = feeders!!.indexOf(feeder)
        }
    }

    internal fun displayNotifications(view: View?) {
        if (view == null) {
            Log.d("******", "displayNotifications null")
            return
        }

        val listView = view.findViewById<ListView>(R.id.notifications_list)
        val emptyNotificationsLayout = view.findViewById<RelativeLayout>(R.id.no_notifications_layout)
        val removeAllButton = view.findViewById<ImageButton>(R.id.clear_notification_button)

        val dbNotification = if (context != null) NotificationDbHelper() else null
        // A null list and an empty list are treated the same way: both show the empty layout.
        val notifications = if (dbNotification != null) dbNotification.allNotifications else null

        // With nothing to show, the list and the clear-all button are hidden so that only the
        // empty-state layout is visible.
        if (notifications == null || notifications.isEmpty()) {
            emptyNotificationsLayout.setVisibility(View.VISIBLE)
            listView.setVisibility(View.GONE)
            removeAllButton.setVisibility(View.GONE)
        } else {
            emptyNotificationsLayout.setVisibility(View.GONE)
            listView.setVisibility(View.VISIBLE)
            removeAllButton.setVisibility(View.VISIBLE)

            // Each call builds a new adapter and new listeners, replacing those on the list from
            // the previous call.
            val adapter = NotificationsListAdapter(context, notifications)

            listView.adapter = adapter

            val swipeToDismissTouchClickListener = SwipeToDismissTouchClickListener(
                ListViewAdapter(listView),
                object : SwipeToDismissTouchListener.DismissCallbacks<ListViewAdapter> {

                    override fun canDismiss(position: Int): Boolean {
                        return true
                    }

                    // The server delete is only started here, and the row is removed at once
                    // without waiting for a reply; a failure is reported only by an alert.
                    override fun onDismiss(view: ListViewAdapter, position: Int) {
                        if (notifications != null) {
                            deleteNotification(notifications[position])
                        }
                        adapter.remove(position)
                    }
                })

            swipeToDismissTouchClickListener.setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(itemView: View, position: Int) {
                    // Bounds check, so a click on a position past the captured list does nothing.
                    if (notifications!!.size > position) {
                        val notification = notifications[position]
                        NotificationUtil.getNotificationAction(activity, notification).run()
                    }
                }
            })

            listView.setOnTouchListener(swipeToDismissTouchClickListener)
            listView.setOnScrollListener(swipeToDismissTouchClickListener.makeScrollListener() as AbsListView.OnScrollListener)

            // Tapping the list while a swipe dismissal is still pending undoes it instead of
            // opening anything.
            listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, _, _ ->
                if (swipeToDismissTouchClickListener.existPendingDismisses()) {
                    swipeToDismissTouchClickListener.undoPendingDismiss()
                }
            }

            // Once confirmed, the notifications are cleared on the server and in the local
            // database, then the list is redrawn so that the empty layout appears.
            removeAllButton.setOnClickListener {
                AlertUtil.showConfirmation(
                    activity, getString(R.string.delete_all_notifications),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, id: Int) {
                            deleteAllNotifications()
                            dbNotification?.clearAllNotifications()
                            displayNotifications(view)
                        }
                    }
                )
            }
        }
    }

    private fun confirmUpdate(feederId: Int) {
        val params = HashMap<String, String>()
        // The URL is the feeder base URL, then the id, then /confirm_update/, with no parameters.
        // A successful response is ignored and only errors reach the user.
        HttpRequestUtil.post(context, Url.FEEDERS_URL + feederId + "/confirm_update/", params, object : RequestListener {
            override fun onResponse(response: String) {}

            override fun onError(error: String, code: Int) {
                AlertUtil.showError(activity, StringUtil.getError(activity, error), code.toString())
            }
        }, true)
    }

    private fun confirmBatteryMaintenance(feederId: Int) {
        val params = HashMap<String, String>()
        // Same pattern as confirmUpdate, aimed at the confirm_battery_maintenance path for the
        // given feeder id.
        HttpRequestUtil.post(
            context,
            Url.FEEDERS_URL + feederId + "/confirm_battery_maintenance/",
            params,
            object : RequestListener {
                override fun onResponse(response: String) {}

                override fun onError(
                    error: String,
                    code: Int
                ) {
                    AlertUtil.showError(
                        activity,
                        StringUtil.getError(activity, error),
                        code.toString()
                    )
                }
            },
            true
        )
    }

    /**
     * Sends a DELETE for one notification by id. The caller removes the row itself, so an empty
     * success handler is enough.
     */
    private fun deleteNotification(notificationToDelete: Notification) {
        HttpRequestUtil.delete(
            activity,
            Url.NOTIFICATIONS_URL + notificationToDelete.id + "/",
            object : RequestListener {
                override fun onResponse(response: String?) {}

                override fun onError(error: String?, code: Int) {
                    AlertUtil.showError(
                        activity,
                        StringUtil.getError(activity, error),
                        code.toString()
                    )
                }
            }
        )
    }

    /**
     * Sends a DELETE to the notifications collection URL. The caller clears the local database and
     * redraws the list.
     */
    internal fun deleteAllNotifications() {
        HttpRequestUtil.delete(
            activity,
            Url.NOTIFICATIONS_URL,
            object : RequestListener {
                override fun onResponse(response: String?) {}

                override fun onError(error: String?, code: Int) {
                    AlertUtil.showError(
                        activity,
                        StringUtil.getError(activity, error),
                        code.toString()
                    )
                }
            }
        )
    }
}
