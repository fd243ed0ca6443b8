/*
 * Holds one checkout notification campaign parsed from JSON; image and advertiser may be null.
 */
package com.caldefen.android.plyo.networking.parser_classes

data class CheckoutNotificationCampaign(
    val id: Int,
    val title: String,
    val description: String,
    val image_key: String?,
    val advertiser_id: Int?

){

}
