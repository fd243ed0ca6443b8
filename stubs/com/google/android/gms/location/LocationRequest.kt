// Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location).
// The served client needs the Google Play services app, absent here; see FusedLocationProviderClient.kt.
package com.google.android.gms.location

/**
 * How often and how precisely updates are wanted. FusedLocationProviderClient takes its fixes
 * from the GPS and network providers and passes each one on as it comes, so priority and the
 * intervals are kept with the request (and logged) but do not throttle it.
 */
class LocationRequest private constructor() {
    private var priority = PRIORITY_HIGH_ACCURACY
    private var interval = 0L
    private var fastestInterval = 0L

    fun setPriority(priority: Int): LocationRequest {
        this.priority = priority
        return this
    }

    fun setInterval(millis: Long): LocationRequest {
        interval = millis
        return this
    }

    fun setFastestInterval(millis: Long): LocationRequest {
        fastestInterval = millis
        return this
    }

    override fun toString() = "LocationRequest[priority=$priority, interval=$interval ms, fastest=$fastestInterval ms]"

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100

        @JvmStatic
        fun create(): LocationRequest = LocationRequest()
    }
}
