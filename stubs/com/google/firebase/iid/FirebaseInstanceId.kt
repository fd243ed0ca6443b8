// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID). The served client
// gets its token from Google's servers through Google Play services, neither reachable here (nor
// under Robolectric). This one issues a random token on the device and keeps it in the app's
// SharedPreferences, so it stays the same across launches.
package com.google.firebase.iid

import android.content.Context
import android.util.Base64

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

import java.security.SecureRandom
import java.util.UUID

class FirebaseInstanceId private constructor() {

    /** The app's registration token (the same one FirebaseMessaging.token gives). */
    @get:JvmName("instanceIdTask")
    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(InstanceIdResult(token()))

    fun getInstanceId(): Task<InstanceIdResult> = instanceId

    /** The stored token, issued on first use. */
    @Synchronized
    internal fun token(): String {
        val preferences = FirebaseApp.getInstance().applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        preferences.getString(KEY_TOKEN, null)?.let { return it }
        val secret = ByteArray(105).also { SecureRandom().nextBytes(it) }
        val token = UUID.randomUUID().toString() + ":" +
            Base64.encodeToString(secret, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        preferences.edit().putString(KEY_TOKEN, token).apply()
        return token
    }

    companion object {
        private const val PREFERENCES = "com.google.firebase.iid.stub"
        private const val KEY_TOKEN = "token"
        private val instance = FirebaseInstanceId()

        /** Needs FirebaseApp.initializeApp(context) to have run. */
        @JvmStatic
        fun getInstance(): FirebaseInstanceId {
            FirebaseApp.getInstance()
            return instance
        }
    }
}
