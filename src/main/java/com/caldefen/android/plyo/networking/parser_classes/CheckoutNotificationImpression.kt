/*
 * Pairs an impression id with the campaign object nested inside it.
 */
package com.caldefen.android.plyo.networking.parser_classes

data class CheckoutNotificationImpression(
    val id: Int,
    val checkout_notification_campaign: CheckoutNotificationCampaign
) {

}
