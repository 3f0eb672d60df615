/*
 * Sends Firebase Analytics events, each tagged with the app's env value, but only when the
 * usage-stats preference is on. Screen views and clicks are sent as the generic SCREEN and CLICK
 * events, with the specific name in a parameter, while logEvent sends the named event itself.
 */
package com.zaltavex.home.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.zaltavex.home.FeliwayHome
import com.zaltavex.home.util.PrefsUtil

class AnalyticsHelper(context: Context) {

    private var firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    /**
     * The preference is read once at construction, so later changes are not seen by this instance.
     */
    private var isTracked = PrefsUtil.getUsageStats(context)

    fun setUserId(id: String) {
        // Empty ids are skipped. This call does not check isTracked.
        if (id.isNotEmpty()) {
            firebaseAnalytics.setUserId(id)
        }
    }

    fun logEvent(eventName: Event) {
        if (isTracked) {
            val bundle = Bundle()
            bundle.putString("env", FeliwayHome.env)
            firebaseAnalytics.logEvent(eventName.value, bundle)
        }
    }

    fun logScreen(screenName: Screen) {
        if (isTracked) {
            val bundle = Bundle()
            bundle.putString("env", FeliwayHome.env)
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName.value)
            firebaseAnalytics.logEvent(Event.SCREEN.value, bundle)
        }
    }

    fun logClick(clickName: Click) {
        if (isTracked) {
            val bundle = Bundle()
            bundle.putString("env", FeliwayHome.env)
            bundle.putString("click", clickName.value)
            firebaseAnalytics.logEvent(Event.CLICK.value, bundle)
        }
    }

}
