/*
 * A serializable reward record with merchant, cost, link, redemption-limit and raffle fields, plus
 * two derived views. isNewReward decides whether a reward counts as new from its age and a Realm
 * lookup of the merchant's last profile click. getRaffleEntriesText turns the raffle entry count
 * into a display label.
 */
package com.caldefen.android.plyo.models.in_memory

import com.caldefen.android.plyo.models.realm.MerchantProfileClickedRecord
import io.realm.Realm
import java.io.Serializable
import java.util.Date

data class Reward (
        val id: Int = 0,

        var merchant: Merchant = Merchant(),

        val title: String = "",
        val description: String = "",

        val point_cost: Int = 0,

        val link_url: String = "",
        val android_link_url: String = "",

        val image_key: String = "",

        val redeem_through_promocode: Boolean = false,

        val redeem_online: Boolean = false,

        val is_raffle: Boolean = false,

        val per_user_weekly_limit: Int = 0,
        val user_redemptions_this_week: Int = 0,

        val per_user_maximum_redemptions_total: Int = 0,
        val user_redemptions_total: Int = 0,

        val maximum_redemptions_per_week: Int = 0,
        val redemptions_this_week: Int = 0,

        val maximum_redemptions_per_day: Int = 0,
        val redemptions_today: Int = 0,

        val date_new: Date = Date(),

        var current_raffle_entries: Int = 0
) : Serializable {
        /**
         * True only when the reward is under a week old and its merchant either has no
         * profile-click record or was last clicked before the reward was added.
         */
        val isNewReward: Boolean get() {
                val seconds_since_new_reward = ((Date().time - date_new.time) / 1000)
                // 60*60*24*7 is 604800 seconds; a reward added 3 days ago gives 259200, so it
                // passes.
                return if (seconds_since_new_reward < (60 * 60 * 24 * 7)) {
                        //check that the merchant profile wasn't viewed after the date of this reward
                        val realm = Realm.getDefaultInstance()
                                //check that the merchant hasn't been viewed since the reward was added
                        val merchant_profile_clicked_record = MerchantProfileClickedRecord.merchantProfileClickedRecord_model.getMerchantProfileClickedRecordWithMerchantId(realm, merchant.id)
                                ?: return true
                                // A profile view after the reward was added clears the new state.
                                return merchant_profile_clicked_record.date_new < date_new
                } else {
                        false
                }
        }

        /**
         * 12345 becomes "12k Entries", 1500 becomes "1.5k Entries", 1 is singular, and 0 or 999
         * print as is; format uses the default locale.
         */
        fun getRaffleEntriesText(): String {
                if(this.current_raffle_entries > 10000){
                        return "%.0fk Entries".format(this.current_raffle_entries / 1000.0)
                } else if(this.current_raffle_entries > 1000){
                        return "%.1fk Entries".format(this.current_raffle_entries / 1000.0)
                } else if(this.current_raffle_entries == 1){
                        return "1 Entry"
                } else {
                        return "${this.current_raffle_entries} Entries"
                }
        }
}
