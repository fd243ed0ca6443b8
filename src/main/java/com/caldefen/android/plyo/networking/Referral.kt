package com.caldefen.android.plyo.networking

// data class to communicate with the server (create referral, etc)
data class Referral(
    val id: Int = 0,
    val referrer_id: Int = 0,
    val referee_id: Int = 0,
    val referrer_name: String = ""
)
