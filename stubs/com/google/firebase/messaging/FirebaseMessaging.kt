// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging). The served
// client registers with Google's servers through Google Play services, neither reachable here (nor
// under Robolectric). This one gives the device's token from FirebaseInstanceId and records the
// topics the app subscribes to (readable from subscribedTopics, and logged).
package com.google.firebase.messaging

import android.util.Log

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.iid.FirebaseInstanceId

import java.util.Collections

class FirebaseMessaging private constructor() {

    /** The app's registration token. */
    val token: Task<String>
        get() = Tasks.forResult(FirebaseInstanceId.getInstance().token())

    fun subscribeToTopic(topic: String): Task<Void> {
        subscribedTopics.add(topic)
        Log.i(TAG, "Subscribed to topic $topic")
        return Tasks.forResult(null)
    }

    companion object {
        private const val TAG = "FirebaseMessaging"
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance

        /** The topics subscribed to so far in this process (a test may clear it). */
        @JvmField
        val subscribedTopics: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    }
}
