// Stand-in for com.google.android.gms.location.GeofenceStatusCodes (Google Play services location).
// The served client needs the Google Play services app, absent here; see GeofencingClient.kt.
package com.google.android.gms.location

object GeofenceStatusCodes {
    /**
     * Geofencing is not available, e.g. location was turned off: every geofence of the app has
     * been dropped. GeofencingClient reports it in a GeofencingEvent and as an addGeofences failure.
     */
    const val GEOFENCE_NOT_AVAILABLE = 1000
}
