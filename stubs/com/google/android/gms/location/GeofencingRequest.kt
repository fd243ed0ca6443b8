// Stand-in for com.google.android.gms.location.GeofencingRequest (Google Play services location).
// The served client needs the Google Play services app, absent here; see GeofencingClient.kt.
package com.google.android.gms.location

/**
 * The geofences to add and which of them fire at once for where the device already is.
 */
class GeofencingRequest private constructor(
    internal val geofences: List<Geofence>,
    internal val initialTrigger: Int
) {
    class Builder {
        private val geofences = ArrayList<Geofence>()
        private var initialTrigger = INITIAL_TRIGGER_ENTER or INITIAL_TRIGGER_DWELL

        /** Any of INITIAL_TRIGGER_ENTER / EXIT / DWELL, or-ed together. */
        fun setInitialTrigger(initialTrigger: Int): Builder {
            this.initialTrigger = initialTrigger
            return this
        }

        fun addGeofences(geofences: List<Geofence>): Builder {
            this.geofences.addAll(geofences)
            return this
        }

        fun build(): GeofencingRequest {
            return GeofencingRequest(ArrayList(geofences), initialTrigger)
        }
    }

    companion object {
        const val INITIAL_TRIGGER_ENTER = 1
        const val INITIAL_TRIGGER_EXIT = 2
        const val INITIAL_TRIGGER_DWELL = 4
    }
}
