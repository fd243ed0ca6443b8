/*
 * Builds a single Reward from a flat JSON object. It reads the same reward keys as the nested
 * entries in MerchantNotificationDeserializer but takes no merchant data from the payload. Each
 * reward gets its own fresh default Merchant, so rewards parsed here share no parent object and
 * carry no merchant details. Every key is required: a missing one makes get return null, and the
 * typed accessor then throws.
 */
package com.caldefen.android.plyo.networking.deserializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.caldefen.android.plyo.models.in_memory.Merchant
import com.caldefen.android.plyo.models.in_memory.Reward
import com.caldefen.android.plyo.toDate
import java.lang.reflect.Type

class MerchantRewardListDeserializer : JsonDeserializer<Reward> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Reward {
        // A null element returns a default Reward without reading anything.
        if (json == null) {
            return Reward()
        }

        val jsonObject = json.asJsonObject
        val id = jsonObject.get("id").asInt
        // This placeholder is created anew on every call, so two rewards parsed here never share
        // the same Merchant instance.
        val merchant = Merchant()
        val title = jsonObject.get("title").asString
        val description = jsonObject.get("description").asString
        val pointCost = jsonObject.get("point_cost").asInt
        val linkUrl = jsonObject.get("link_url").asString
        val androidLinkUrl = jsonObject.get("android_link_url").asString
        val imageKey = jsonObject.get("image_key").asString
        val redeemThroughPromocode = jsonObject.get("redeem_through_promocode").asBoolean
        val redeemOnline = jsonObject.get("redeem_online").asBoolean
        val isRaffle = jsonObject.get("is_raffle").asBoolean
        val perUserWeeklyLimit = jsonObject.get("per_user_weekly_limit").asInt
        val userRedemptionsThisWeek = jsonObject.get("user_redemptions_this_week").asInt
        val perUserMaximumRedemptionsTotal = jsonObject.get("per_user_maximum_redemptions_total").asInt
        val userRedemptionsTotal = jsonObject.get("user_redemptions_total").asInt
        val maximumRedemptionsPerWeek = jsonObject.get("maximum_redemptions_per_week").asInt
        val redemptionsThisWeek = jsonObject.get("redemptions_this_week").asInt
        val maximumRedemptionsPerDay = jsonObject.get("maximum_redemptions_per_day").asInt
        val redemptionsToday = jsonObject.get("redemptions_today").asInt
        // date_new is read as a string and converted with toDate, the same conversion the merchant
        // payload uses.
        val dateNew = jsonObject.get("date_new").asString
        val date = dateNew.toDate()
        val currentRaffleEntries = jsonObject.get("current_raffle_entries").asInt

        return Reward(id, merchant, title, description, pointCost, linkUrl, androidLinkUrl, imageKey,
            redeemThroughPromocode, redeemOnline, isRaffle, perUserWeeklyLimit, userRedemptionsThisWeek,
            perUserMaximumRedemptionsTotal, userRedemptionsTotal, maximumRedemptionsPerWeek, redemptionsThisWeek,
            maximumRedemptionsPerDay, redemptionsToday, date, currentRaffleEntries)
    }

}
