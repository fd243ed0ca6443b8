// Stand-in for com.google.android.gms.location.LocationResult (Google Play services location).
// The served client needs the Google Play services app, absent here; FusedLocationProviderClient.kt
// sends the intents this class reads.
package com.google.android.gms.location

import android.content.Intent
import android.location.Location

/**
 * The fixes delivered to a PendingIntent given to FusedLocationProviderClient.requestLocationUpdates.
 */
class LocationResult internal constructor(val locations: List<Location>) {

    companion object {
        internal const val EXTRA_LOCATIONS = "com.google.android.gms.location.stub.LOCATIONS"

        /** The result carried by the intent, or null if it carries none. */
        @JvmStatic
        fun extractResult(intent: Intent): LocationResult? {
            @Suppress("DEPRECATION")
            val locations = intent.getParcelableArrayListExtra<Location>(EXTRA_LOCATIONS) ?: return null
            return LocationResult(locations)
        }
    }
}
