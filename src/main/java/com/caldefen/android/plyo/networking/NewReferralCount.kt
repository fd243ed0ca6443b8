package com.caldefen.android.plyo.networking

/**
 * The number of referrals made with the student's code since it was last asked for. The default
 * keeps 0 when the field is absent.
 */
data class NewReferralCount(
        val new_referral_count: Int = 0
)
