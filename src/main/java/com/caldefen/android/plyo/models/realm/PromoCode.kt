package com.caldefen.android.plyo.models.realm

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Calendar
import java.util.Date

/**
 * A simple promocode class that takes on 3 values
 * @param reward_id - The rewardId the promo code is for.
 * @param code - The promocode for the reward
 * @param date_modified - The date modified for the promo code.
 * */
open class PromoCode(@PrimaryKey var reward_id: Int = 0,
                     var code: String = "",
                     var date_modified: Date = Date(Long.MIN_VALUE))
                : RealmObject() {

    /**
     * Returns a new promo code with the given values, defaulting to this one's.
     * */
    fun copy(reward_id: Int = this.reward_id,
             code: String = this.code,
             date_modified: Date = this.date_modified): PromoCode {
        // The copy is a new unmanaged object, so it can be changed outside a transaction and saved
        // later.
        return PromoCode(reward_id, code, date_modified)
    }

    companion object {

        val promocode_model: PromoCodeInterface = PromoCodeModel()

        /**
         * This is used to delete every promo code modified at least 1 day ago.
         * */
        fun removeOldPromoCodes() {
            val realm = Realm.getDefaultInstance()
            val minTimestamp = Calendar.getInstance()
            // The cutoff is the same clock time yesterday: run at 10:00, codes modified at or
            // before 10:00 yesterday match.
            minTimestamp.add(Calendar.DATE, -1)
            // Realm's between is inclusive, and the lower bound equals the default date_modified,
            // so codes never given a date always match.
            val promoCodes = realm.where(PromoCode::class.java)
                    .between("date_modified", Date(Long.MIN_VALUE), minTimestamp.time).findAll()
            // Deletes must run inside a write transaction, or Realm throws.
            realm.beginTransaction()
            promoCodes.deleteAllFromRealm()
            realm.commitTransaction()
            realm.close()
        }

        /**
         * This is used to check whether a promo code modified within the last day exists for a given reward id.
         * */
        fun checkForPromoCode(reward_id: Int) : Boolean {
            val realm = Realm.getDefaultInstance()
            val minTimestamp = Calendar.getInstance()
            minTimestamp.add(Calendar.DATE, -1)
            return realm.where(PromoCode::class.java).equalTo("reward_id", reward_id)
                    .between("date_modified", minTimestamp.time, Date()).findFirst() != null
        }
    }

}
