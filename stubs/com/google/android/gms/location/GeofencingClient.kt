// Stand-in for com.google.android.gms.location.GeofencingClient (Google Play services location).
// The served client only hands geofences to the Google Play services app, which is not on this
// device or under Robolectric. This one watches them itself: it listens to Android's
// LocationManager (GPS and network; under Robolectric a test feeds it with
// shadowOf(locationManager).simulateLocation(location)) and sends each geofence's PendingIntent the
// ENTER / DWELL / EXIT transitions, as intents that GeofencingEvent.fromIntent reads.
package com.google.android.gms.location

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GeofencingClient internal constructor(private val context: Context) {

    /**
     * Watches the request's geofences for [pendingIntent]; a geofence with the request id of one
     * already added replaces it. Fails with a SecurityException without ACCESS_FINE_LOCATION and
     * with an ApiException (GEOFENCE_NOT_AVAILABLE) while location is turned off.
     */
    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
        if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid())
            != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(SecurityException("Geofencing needs ACCESS_FINE_LOCATION"))
        }
        val locationManager = LocationServices.locationManager(context)
        if (!isLocationOn(locationManager)) {
            return Tasks.forException(ApiException(Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE, "Location is turned off")))
        }
        val now = SystemClock.elapsedRealtime()
        synchronized(monitor) {
            monitor.bind(context)
            val watched = monitor.fences.getOrPut(pendingIntent) { ArrayList() }
            for (geofence in request.geofences) {
                watched.filter { it.geofence.requestId == geofence.requestId }.forEach {
                    monitor.cancelDwell(it)
                    watched.remove(it)
                }
                watched.add(Watched(geofence as CircularGeofence, request.initialTrigger, now))
            }
            monitor.startListening(locationManager)
        }
        // Fences are judged at once against where the device already is, if that is known.
        val here = try { LocationServices.lastKnownLocation(locationManager) } catch (e: SecurityException) { null }
        if (here != null) {
            monitor.onPosition(context, here)
        }
        return Tasks.forResult(null)
    }

    /** Stops watching every geofence added with [pendingIntent]. */
    fun removeGeofences(pendingIntent: PendingIntent): Task<Void> {
        synchronized(monitor) {
            monitor.bind(context)
            monitor.fences.remove(pendingIntent)?.forEach { monitor.cancelDwell(it) }
            if (monitor.fences.isEmpty()) {
                monitor.stopListening(LocationServices.locationManager(context))
            }
        }
        return Tasks.forResult(null)
    }

    private fun isLocationOn(locationManager: LocationManager) =
        LocationServices.fixProviders(locationManager).any { locationManager.isProviderEnabled(it) }

    /**
     * One watched geofence: whether the device was inside at the last fix (null before the first
     * one), and the pending DWELL report while it is inside.
     */
    private class Watched(val geofence: CircularGeofence, val initialTrigger: Int, addedAt: Long) {
        val expiresAt = if (geofence.expirationDuration < 0) Long.MAX_VALUE else addedAt + geofence.expirationDuration
        var inside: Boolean? = null
        var dwell: Runnable? = null

        fun wants(transition: Int) = geofence.transitionTypes and transition != 0
    }

    /** The geofences of the whole process (each client is a new object) and their listener. */
    private class Monitor : LocationListener {
        val fences = HashMap<PendingIntent, MutableList<Watched>>()
        var handler = Handler(Looper.getMainLooper())
        var context: Context? = null
        var listening = false

        /**
         * Ties the watch to [context]'s application. In an app that is always the same object; a
         * new one (a new Application, e.g. the next Robolectric test) starts from no geofences.
         */
        fun bind(context: Context) {
            if (this.context === context) return
            fences.values.forEach { list -> list.forEach { cancelDwell(it) } }
            fences.clear()
            this.context?.let { stopListening(LocationServices.locationManager(it)) }
            this.context = context
            handler = Handler(Looper.getMainLooper())
        }

        fun startListening(locationManager: LocationManager) {
            if (listening) return
            try {
                LocationServices.fixProviders(locationManager).forEach {
                    locationManager.requestLocationUpdates(it, 0L, 0f, this, Looper.getMainLooper())
                }
                listening = true
            } catch (e: SecurityException) {
                Log.e(TAG, "Cannot listen to location: ${e.message}")
            }
        }

        fun stopListening(locationManager: LocationManager) {
            if (!listening) return
            locationManager.removeUpdates(this)
            listening = false
        }

        fun cancelDwell(watched: Watched) {
            watched.dwell?.let { handler.removeCallbacks(it) }
            watched.dwell = null
        }

        /** Works out each geofence's transition at [location] and sends them, grouped per PendingIntent and kind. */
        fun onPosition(context: Context, location: Location) {
            val reports = LinkedHashMap<Pair<PendingIntent, Int>, MutableList<String>>()
            synchronized(this) {
                val now = SystemClock.elapsedRealtime()
                for ((pendingIntent, watchedList) in fences) {
                    watchedList.filter { now >= it.expiresAt }.forEach {
                        cancelDwell(it)
                        watchedList.remove(it)
                    }
                    for (watched in watchedList) {
                        val center = Location("").apply {
                            latitude = watched.geofence.latitude
                            longitude = watched.geofence.longitude
                        }
                        val inside = location.distanceTo(center) <= watched.geofence.radius
                        val wasInside = watched.inside
                        watched.inside = inside
                        val entered: Boolean
                        val dwellWatch: Boolean
                        val exited: Boolean
                        if (wasInside == null) {
                            // First judgement: only what the request's initial trigger asks for
                            entered = inside && watched.initialTrigger and GeofencingRequest.INITIAL_TRIGGER_ENTER != 0
                            dwellWatch = inside && watched.initialTrigger and GeofencingRequest.INITIAL_TRIGGER_DWELL != 0
                            exited = !inside && watched.initialTrigger and GeofencingRequest.INITIAL_TRIGGER_EXIT != 0
                        } else {
                            entered = inside && !wasInside
                            dwellWatch = entered
                            exited = !inside && wasInside
                        }
                        if (entered && watched.wants(Geofence.GEOFENCE_TRANSITION_ENTER)) {
                            reports.getOrPut(pendingIntent to Geofence.GEOFENCE_TRANSITION_ENTER) { ArrayList() }.add(watched.geofence.requestId)
                        }
                        if (dwellWatch && watched.wants(Geofence.GEOFENCE_TRANSITION_DWELL)) {
                            scheduleDwell(context, pendingIntent, watched)
                        }
                        if (!inside) {
                            cancelDwell(watched)
                        }
                        if (exited && watched.wants(Geofence.GEOFENCE_TRANSITION_EXIT)) {
                            reports.getOrPut(pendingIntent to Geofence.GEOFENCE_TRANSITION_EXIT) { ArrayList() }.add(watched.geofence.requestId)
                        }
                    }
                }
            }
            for ((key, ids) in reports) {
                send(context, key.first, Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, key.second)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, ArrayList(ids)))
            }
        }

        // DWELL once the device has stayed inside for the loitering delay
        private fun scheduleDwell(context: Context, pendingIntent: PendingIntent, watched: Watched) {
            cancelDwell(watched)
            val report = Runnable {
                synchronized(this) {
                    watched.dwell = null
                    if (watched.inside != true || fences[pendingIntent]?.contains(watched) != true) return@Runnable
                }
                send(context, pendingIntent, Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_DWELL)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, arrayListOf(watched.geofence.requestId)))
            }
            watched.dwell = report
            handler.postDelayed(report, watched.geofence.loiteringDelay.toLong())
        }

        private fun send(context: Context, pendingIntent: PendingIntent, intent: Intent) {
            try {
                pendingIntent.send(context, 0, intent)
            } catch (e: PendingIntent.CanceledException) {
                synchronized(this) {
                    fences.remove(pendingIntent)?.forEach { cancelDwell(it) }
                }
            }
        }

        override fun onLocationChanged(location: Location) {
            context?.let { onPosition(it, location) }
        }

        override fun onProviderEnabled(provider: String) {}

        /**
         * With location off, every geofence is dropped and each PendingIntent is told
         * GEOFENCE_NOT_AVAILABLE.
         */
        override fun onProviderDisabled(provider: String) {
            val context = context ?: return
            val locationManager = LocationServices.locationManager(context)
            if (LocationServices.fixProviders(locationManager).any { locationManager.isProviderEnabled(it) }) return
            val dropped: List<PendingIntent>
            synchronized(this) {
                dropped = fences.keys.toList()
                fences.values.forEach { list -> list.forEach { cancelDwell(it) } }
                fences.clear()
                stopListening(locationManager)
            }
            for (pendingIntent in dropped) {
                send(context, pendingIntent, Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE))
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    companion object {
        private const val TAG = "GeofencingClient"
        private val monitor = Monitor()
    }
}
