/*
 * Builds the settings tab. Tapping a row opens the password, sharing or terms screen. The metric
 * and usage-statistics switches write preferences, and the usage switch also replaces the app's
 * analytics helper. Log out clears the saved user before the welcome screen opens in a fresh task.
 * A broadcast receiver redraws the family-sharing text whenever guests or shares are synchronised.
 */
package com.zaltavex.home.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zaltavex.home.FeliwayHome
import com.zaltavex.home.R
import com.zaltavex.home.activity.CguActivity
import com.zaltavex.home.activity.PasswordActivity
import com.zaltavex.home.activity.ShareActivity
import com.zaltavex.home.activity.WelcomeActivity
import com.zaltavex.home.analytics.AnalyticsHelper
import com.zaltavex.home.analytics.Screen
import com.zaltavex.home.db.GuestDbHelper
import com.zaltavex.home.util.PrefsUtil
import com.zaltavex.home.util.StringUtil
import com.zaltavex.home.util.UserUtil

/**
 * Third tab of MainActivity: password, family sharing, units, usage statistics, terms and log out.
 */
class SettingsFragment : Fragment() {

    /**
     * Assigned in onCreateView before it is registered, and unregistered in onDestroyView.
     */
    lateinit var brGuests: BroadcastReceiver
    lateinit var shareGuestsText: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        (activity?.application as FeliwayHome).analyticsHelper.logScreen(Screen.USER_SETTINGS)

        shareGuestsText = view.findViewById(R.id.share_guests_text)

        view.findViewById<View>(R.id.password_text).setOnClickListener {
            PasswordActivity.startActivity(context)
        }

        view.findViewById<View>(R.id.share_layout).setOnClickListener {
            ShareActivity.startActivity(context)
        }

        val metricSwitch = view.findViewById<Switch>(R.id.metric_switch)
        // The switch is set before its listener is attached, so the initial value is not written
        // back.
        metricSwitch.isChecked = PrefsUtil.getUseMetricSystem(requireContext())
        metricSwitch.setOnCheckedChangeListener { _, isChecked ->
            PrefsUtil.saveUseMetricSystem(requireContext(), isChecked)
        }

        val usageStatsSwitch = view.findViewById<Switch>(R.id.usage_stats_switch)
        usageStatsSwitch.isChecked = PrefsUtil.getUsageStats(requireContext())
        usageStatsSwitch.setOnCheckedChangeListener { _, isChecked ->
            PrefsUtil.saveUsageStats(requireContext(), isChecked)
            // The helper reads the choice once, so a new one takes it into account.
            (activity?.application as FeliwayHome).analyticsHelper = AnalyticsHelper(requireContext())
        }

        view.findViewById<View>(R.id.terms_text).setOnClickListener {
            CguActivity.startActivity(context)
        }

        view.findViewById<View>(R.id.logout_text).setOnClickListener {
            // The user must be cleared first, because WelcomeActivity.onCreate sends a saved user
            // straight on to MainActivity.
            UserUtil.logout(activity)
            WelcomeActivity.startActivity(context)
            // WelcomeActivity.startActivity already clears the task; finishing the host also ends
            // this activity directly.
            activity?.finish()
        }

        // The guests and shares synchronisations both end with a broadcast; the family entry is
        // redrawn after either.
        brGuests = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                displayGuests()
            }
        }
        val filter = IntentFilter("com.feliway.home.guests")
        filter.addAction("com.feliway.home.shares")
        // Registered for each created view and unregistered in onDestroyView.
        activity?.registerReceiver(brGuests, filter)

        displayGuests()

        return view
    }

    private fun displayGuests() {
        // use closes the helper after the read, even if the read throws.
        val guests = GuestDbHelper().use { it.allGuests }
        shareGuestsText.text = StringUtil.guestsListToString(requireContext(), guests)
    }

    override fun onDestroyView() {
        // Unregistered on the same activity that registered it, so the receiver runs only while
        // this view exists.
        activity?.unregisterReceiver(brGuests)
        super.onDestroyView()
    }
}
