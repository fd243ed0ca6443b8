// Stand-in for com.google.android.gms.location.Geofence (Google Play services location). The served
// play-services-location client only talks to the Google Play services app, which is not on this
// device or under Robolectric, so this package does the work itself from Android's LocationManager.
package com.google.android.gms.location

/**
 * A circular region to watch. Built with [Builder]; the app reads back only the request id.
 */
interface Geofence {
    val requestId: String

    class Builder {
        private var requestId: String? = null
        private var latitude = 0.0
        private var longitude = 0.0
        private var radius = 0f
        private var expirationDuration = NEVER_EXPIRE
        private var transitionTypes = 0
        private var loiteringDelay = 0

        fun setRequestId(requestId: String): Builder {
            this.requestId = requestId
            return this
        }

        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float): Builder {
            this.latitude = latitude
            this.longitude = longitude
            this.radius = radius
            return this
        }

        /** Milliseconds the fence lives after it is added, or [NEVER_EXPIRE]. */
        fun setExpirationDuration(durationMillis: Long): Builder {
            expirationDuration = durationMillis
            return this
        }

        /** Any of GEOFENCE_TRANSITION_ENTER / EXIT / DWELL, or-ed together. */
        fun setTransitionTypes(transitionTypes: Int): Builder {
            this.transitionTypes = transitionTypes
            return this
        }

        /** Milliseconds the device must stay inside before a DWELL is reported. */
        fun setLoiteringDelay(loiteringDelayMs: Int): Builder {
            loiteringDelay = loiteringDelayMs
            return this
        }

        fun build(): Geofence {
            val id = requestId ?: throw IllegalArgumentException("Request ID not set.")
            return CircularGeofence(id, latitude, longitude, radius, expirationDuration, transitionTypes, loiteringDelay)
        }
    }

    companion object {
        const val NEVER_EXPIRE = -1L
        const val GEOFENCE_TRANSITION_ENTER = 1
        const val GEOFENCE_TRANSITION_EXIT = 2
        const val GEOFENCE_TRANSITION_DWELL = 4
    }
}

/** What [Geofence.Builder] builds; GeofencingClient watches these. */
internal class CircularGeofence(
    override val requestId: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float,
    val expirationDuration: Long,
    val transitionTypes: Int,
    val loiteringDelay: Int
) : Geofence {
    override fun toString() = "Geofence[$requestId ($latitude, $longitude) r=$radius]"
}
