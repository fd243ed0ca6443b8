/*
 * Wraps a gender value as the plain string parsed from JSON.
 */
package com.caldefen.android.plyo.networking.parser_classes

data class Gender(
    val gender: String
){

}
