/*
 * Wraps a date of birth kept as the raw JSON string.
 */
package com.caldefen.android.plyo.networking.parser_classes

data class DateOfBirth(
    val date_of_birth: String
){

}
