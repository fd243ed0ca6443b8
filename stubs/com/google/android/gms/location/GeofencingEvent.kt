// Stand-in for com.google.android.gms.location.GeofencingEvent (Google Play services location).
// The served client needs the Google Play services app, absent here; GeofencingClient.kt sends the
// intents this class reads.
package com.google.android.gms.location

import android.content.Intent

/**
 * A geofence transition (or error) read back from the intent GeofencingClient sent to the app's
 * PendingIntent. An intent that carries no event reads as no error, transition -1, no geofences.
 */
class GeofencingEvent private constructor(
    val errorCode: Int,
    val geofenceTransition: Int,
    val triggeringGeofences: List<Geofence>
) {
    fun hasError(): Boolean = errorCode != NO_ERROR

    companion object {
        internal const val EXTRA_ERROR_CODE = "com.google.android.gms.location.stub.GEOFENCE_ERROR_CODE"
        internal const val EXTRA_TRANSITION = "com.google.android.gms.location.stub.GEOFENCE_TRANSITION"
        internal const val EXTRA_REQUEST_IDS = "com.google.android.gms.location.stub.GEOFENCE_REQUEST_IDS"
        private const val NO_ERROR = -1

        @JvmStatic
        fun fromIntent(intent: Intent?): GeofencingEvent {
            val errorCode = intent?.getIntExtra(EXTRA_ERROR_CODE, NO_ERROR) ?: NO_ERROR
            val transition = intent?.getIntExtra(EXTRA_TRANSITION, -1) ?: -1
            val ids = intent?.getStringArrayListExtra(EXTRA_REQUEST_IDS) ?: arrayListOf<String>()
            val geofences = ids.map { id -> object : Geofence { override val requestId = id } }
            return GeofencingEvent(errorCode, transition, geofences)
        }
    }
}
