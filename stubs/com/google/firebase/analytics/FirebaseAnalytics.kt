// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Google Analytics for Firebase). The
// served client uploads through Google Play services to Google's servers, neither reachable here
// (nor under Robolectric). This one logs each event and user property to Logcat and keeps the events
// in loggedEvents for tests to read.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

import java.util.Collections

class FirebaseAnalytics private constructor() {

    /** An event as it was logged: its name and a copy of its parameters. */
    class LoggedEvent(val name: String, val params: Bundle) {
        override fun toString() = "$name $params"
    }

    fun logEvent(name: String, params: Bundle?) {
        val event = LoggedEvent(name, if (params != null) Bundle(params) else Bundle())
        loggedEvents.add(event)
        Log.i(TAG, "Event: $event")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "User property: $name = $value")
    }

    object Param {
        const val AFFILIATION = "affiliation"
        const val CAMPAIGN = "campaign"
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance

        /** Every event logged so far in this process, oldest first (a test may clear it). */
        @JvmField
        val loggedEvents: MutableList<LoggedEvent> = Collections.synchronizedList(ArrayList())
    }
}
