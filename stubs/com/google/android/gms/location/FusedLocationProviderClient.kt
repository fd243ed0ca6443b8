// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services
// location). The served client only talks to the Google Play services app, which is not on this
// device or under Robolectric; this one asks Android's LocationManager (under Robolectric a test
// feeds it with shadowOf(locationManager).simulateLocation(location) on "gps" or "network").
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient internal constructor(private val context: Context) {

    /** The last known position (null when there is none). Fails without location permission. */
    val lastLocation: Task<Location?>
        get() = try {
            Tasks.forResult(LocationServices.lastKnownLocation(LocationServices.locationManager(context)))
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }

    /**
     * Sends [pendingIntent] every new fix, as an intent that LocationResult.extractResult reads,
     * until removeLocationUpdates(pendingIntent). Asking again with the same PendingIntent replaces
     * the earlier request.
     */
    fun requestLocationUpdates(request: LocationRequest, pendingIntent: PendingIntent): Task<Void> {
        val locationManager = LocationServices.locationManager(context)
        val listener = UpdatesListener(pendingIntent)
        synchronized(updates) {
            updates.remove(pendingIntent)?.let { locationManager.removeUpdates(it) }
            try {
                LocationServices.fixProviders(locationManager).forEach {
                    locationManager.requestLocationUpdates(it, 0L, 0f, listener, Looper.getMainLooper())
                }
            } catch (e: SecurityException) {
                locationManager.removeUpdates(listener)
                return Tasks.forException(e)
            }
            updates[pendingIntent] = listener
        }
        Log.d(TAG, "Location updates started: $request")
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(pendingIntent: PendingIntent): Task<Void> {
        synchronized(updates) {
            updates.remove(pendingIntent)?.let { LocationServices.locationManager(context).removeUpdates(it) }
        }
        return Tasks.forResult(null)
    }

    private inner class UpdatesListener(private val pendingIntent: PendingIntent) : LocationListener {
        override fun onLocationChanged(location: Location) {
            val intent = Intent().putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS, arrayListOf(location))
            try {
                pendingIntent.send(context, 0, intent)
            } catch (e: PendingIntent.CanceledException) {
                // The receiver's PendingIntent is gone, so its request is too.
                removeLocationUpdates(pendingIntent)
            }
        }

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    companion object {
        private const val TAG = "FusedLocationProvider"

        // The running requests of the whole process, by PendingIntent (each client is a new object)
        private val updates = HashMap<PendingIntent, LocationListener>()
    }
}
