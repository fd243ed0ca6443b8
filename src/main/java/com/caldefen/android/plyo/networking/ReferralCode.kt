/*
 * Pairs a numeric id with a referral code string, both defaulted.
 */
package com.caldefen.android.plyo.networking

data class ReferralCode(
        val id: Int = 0,
        val referral_code: String = ""
)
