// Stand-in for com.google.android.gms.location.LocationServices (Google Play services location).
// The served play-services-location client only talks to the Google Play services app, which is
// not on this device or under Robolectric; these clients take positions from Android's
// LocationManager instead.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager

object LocationServices {

    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext ?: context)

    @JvmStatic
    fun getGeofencingClient(context: Context): GeofencingClient =
        GeofencingClient(context.applicationContext ?: context)

    internal fun locationManager(context: Context): LocationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The providers that produce fixes of their own (GPS, network) that this device has. */
    internal fun fixProviders(locationManager: LocationManager): List<String> {
        val all = locationManager.allProviders
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { it in all }
    }

    /**
     * The device's last known position: GPS first, then network, then any other provider.
     * Throws SecurityException without location permission.
     */
    internal fun lastKnownLocation(locationManager: LocationManager): Location? {
        val ordered = fixProviders(locationManager) + locationManager.allProviders.filter { it !in fixProviders(locationManager) }
        for (provider in ordered) {
            val location = locationManager.getLastKnownLocation(provider)
            if (location != null) return location
        }
        return null
    }
}
