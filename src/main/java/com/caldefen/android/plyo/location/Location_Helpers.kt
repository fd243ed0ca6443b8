/*
 * Computes the great-circle distance in meters between two latitude/longitude points given in
 * degrees. It uses the haversine formula on a sphere with a radius of 6,371,000 m.
 */
package com.caldefen.android.plyo.location

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class Location_Helpers {

    companion object {

        fun getDistanceBetweenCoordinates(lat1: Double, lon1: Double, lat2: Double, lon2: Double) : Double {

            return calculateHaversine(lat1, lon1, lat2, lon2)
        }

        fun calculateHaversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double) : Double {

            val latDist = degreesToRadians(lat2 - lat1)
            val lngDist = degreesToRadians(lon2 - lon1)

            val rads_lat1 = degreesToRadians(lat1)
            val rads_lat2 = degreesToRadians(lat2)

            val a = (sin(latDist/2.0) * sin(latDist/2.0)) +
                    (sin(lngDist/2.0) *
                            sin(lngDist/2.0) *
                            cos(rads_lat1) *
                            cos(rads_lat2))

            // Example: for two points one degree of latitude apart, latDist is about 0.017453 rad,
            // a is about 7.615e-5 and c is about 0.017453, so the result is about 111,195 m.
            val c = 2.0 * atan2(sqrt(a), sqrt(1-a))

            // Earth radius in meters
            return c * 6.371E6
        }

        fun degreesToRadians(degrees : Double) : Double {
            // For example, 180 degrees becomes π.
            return (degrees * Math.PI) / 180
        }
    }

}
