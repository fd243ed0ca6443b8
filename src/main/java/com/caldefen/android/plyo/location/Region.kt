/*
 * An area described by its centre coordinates, radius, note and identifier, compared by value.
 */
package com.caldefen.android.plyo.location

data class Region(
    val latitude : Double,
    val longitude : Double,
    val radius : Float,
    val note : String,
    val identifier : String
)
