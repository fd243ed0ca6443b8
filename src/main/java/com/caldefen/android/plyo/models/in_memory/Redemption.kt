/*
 * Holds one redeemed reward as an immutable record, with checks for whether it has a promo code or
 * a link and whether the code is past its one-day window; the companion list keeps redemptions
 * shared in memory.
 */
package com.caldefen.android.plyo.models.in_memory

import java.util.Date

data class Redemption(  val id: Int,
                        val advertiser_name                : String,
                        val advertiser_location            : String,
                        val advertiser_website_url         : String,
                        val reward_title                   : String,
                        val reward_link_url                : String,
                        val reward_point_cost              : Int,
                        val reward_promocode               : String,
                        val date_created                   : Date) {


    /**
     * An empty string means there is no code.
     */
    fun hasPromoCode() : Boolean {
        return reward_promocode.isNotEmpty()
    }

    fun hasRewardLink() : Boolean {
        return reward_link_url.isNotEmpty()
    }

    // A promo code expires one day after the redemption was created
    fun promoCodeHasExpired() : Boolean {
        val diff = (Date().time - date_created.time)
        // 1000*60*60*24 = 86,400,000 ms; the comparison is strict, so a redemption exactly one day
        // old has not expired.
        return diff > (1000 * 60 * 60 * 24)
    }

    companion object {
        var redemptions = ArrayList<Redemption>()
    }


}
