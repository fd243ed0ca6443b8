/*
 * Writes, deletes and reads PromoCode rows by their reward_id primary key, using the Realm the
 * caller passes in and leaving it open. Each write runs in its own transaction and returns true on
 * commit or false after rolling back on any exception.
 */
package com.caldefen.android.plyo.models.realm

import io.realm.Realm

/**
 * This class is used to add, delete and read promocodes using realm.
 * */
class PromoCodeModel : PromoCodeInterface {

    override fun addPromoCode(realm: Realm, promocode: PromoCode) : Boolean {
        return try {
            realm.beginTransaction()
            // An existing row with the same reward_id is replaced rather than duplicated.
            realm.copyToRealmOrUpdate(promocode)
            realm.commitTransaction()
            true
        } catch (e: Exception) {
            println(e)
            // The check is needed because beginTransaction itself may have thrown.
            if (realm.isInTransaction) realm.cancelTransaction()
            false
        }
    }

    override fun delPromoCode(realm: Realm, reward_id: Int): Boolean {
        return try {
            realm.beginTransaction()
            val promocode = realm.where(PromoCode::class.java).equalTo("reward_id", reward_id).findFirst()
            // An unknown reward_id deletes nothing but still returns true.
            promocode?.deleteFromRealm()
            realm.commitTransaction()
            true
        } catch (e: Exception) {
            println(e)
            if (realm.isInTransaction) realm.cancelTransaction()
            false
        }
    }

    override fun getPromoCode(realm: Realm, reward_id: Int): PromoCode? {
        // Returns a managed object that is only usable while this realm stays open.
        return realm.where(PromoCode::class.java).equalTo("reward_id", reward_id).findFirst()
    }

}
