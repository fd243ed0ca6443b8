package com.caldefen.android.plyo.models.realm

import io.realm.Realm

/**
 * Operations for storing and reading promo codes in realm.
 * */
interface PromoCodeInterface {

    fun addPromoCode(realm : Realm, promocode: PromoCode) : Boolean

    fun delPromoCode(realm: Realm, reward_id: Int) : Boolean

    fun getPromoCode(realm: Realm, reward_id: Int) : PromoCode?

}
