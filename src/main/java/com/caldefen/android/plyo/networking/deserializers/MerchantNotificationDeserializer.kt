/*
 * Builds a Merchant from a JSON object, with Gson calling deserialize for the Merchant type. The
 * top-level merchant fields are read first, and the Merchant is created with an empty reward list.
 * Each entry of the optional "rewards" array then becomes a Reward that points back to that same
 * Merchant and is appended to its rewards. Every field is read by exact key with a typed accessor,
 * so a missing or mistyped field throws rather than falling back to a default.
 */
package com.caldefen.android.plyo.networking.deserializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.caldefen.android.plyo.models.in_memory.Merchant
import com.caldefen.android.plyo.models.in_memory.Reward
import com.caldefen.android.plyo.toDate
import java.lang.reflect.Type

class MerchantNotificationDeserializer : JsonDeserializer<Merchant> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Merchant {
        // A null element yields a default Merchant without reading anything, instead of throwing.
        if (json == null) {
            return Merchant()
        }
        // asJsonObject throws if the element is an array or a primitive, so the payload must be a
        // JSON object.
        val jsonObject = json.asJsonObject
        // JsonObject.get returns null for an absent key, so each of these reads fails on a missing
        // field; all the keys listed here are therefore required.
        val id = jsonObject.get("id").asInt
        val sponsor = jsonObject.get("sponsor").asBoolean
        val name = jsonObject.get("name").asString
        val storeLocation = jsonObject.get("store_location").asString
        val websiteUrl = jsonObject.get("website_url").asString
        val description = jsonObject.get("description").asString
        val sponsorTagline = jsonObject.get("sponsor_tagline").asString
        val address = jsonObject.get("address").asString
        val bannerImageKey = jsonObject.get("banner_image_key").asString
        val sponsorImageKey = jsonObject.get("sponsor_image_key").asString
        // This list starts empty and is filled only after the Merchant exists, because each
        // Reward's constructor needs the Merchant it belongs to.
        val rewards = mutableListOf<Reward>()
        val dateHasNew = jsonObject.get("date_has_new").asString
        // date_has_new arrives as a string, so its accepted format is whatever toDate parses.
        val date = dateHasNew.toDate()
        val latitude = jsonObject.get("latitude").asDouble
        val longitude = jsonObject.get("longitude").asDouble
        val merchant = Merchant(id, sponsor, name, storeLocation, websiteUrl, description, sponsorTagline,
            address, bannerImageKey, sponsorImageKey, rewards, date, latitude, longitude)
        // The rewards key is optional. When it is absent the merchant keeps its empty list; when
        // it is present it must be an array of objects.
        if (jsonObject.has("rewards")) {
            val rewardsJson = jsonObject.get("rewards")
            for (rewardJson in rewardsJson.asJsonArray) {
                val rewardJsonObject = rewardJson.asJsonObject
                val rewardId = rewardJsonObject.get("id").asInt
                val title = rewardJsonObject.get("title").asString
                val rewardDescription = rewardJsonObject.get("description").asString
                val pointCost = rewardJsonObject.get("point_cost").asInt
                val linkUrl = rewardJsonObject.get("link_url").asString
                val androidLinkUrl = rewardJsonObject.get("android_link_url").asString
                val imageKey = rewardJsonObject.get("image_key").asString
                val redeemThroughPromocode = rewardJsonObject.get("redeem_through_promocode").asBoolean
                val redeemOnline = rewardJsonObject.get("redeem_online").asBoolean
                val isRaffle = rewardJsonObject.get("is_raffle").asBoolean
                val perUserWeeklyLimit = rewardJsonObject.get("per_user_weekly_limit").asInt
                val userRedemptionsThisWeek = rewardJsonObject.get("user_redemptions_this_week").asInt
                val perUserMaximumRedemptionsTotal = rewardJsonObject.get("per_user_maximum_redemptions_total").asInt
                val userRedemptionsTotal = rewardJsonObject.get("user_redemptions_total").asInt
                val maximumRedemptionsPerWeek = rewardJsonObject.get("maximum_redemptions_per_week").asInt
                val redemptionsThisWeek = rewardJsonObject.get("redemptions_this_week").asInt
                val maximumRedemptionsPerDay = rewardJsonObject.get("maximum_redemptions_per_day").asInt
                val redemptionsToday = rewardJsonObject.get("redemptions_today").asInt
                val dateNew = rewardJsonObject.get("date_new").asString
                val rewardDate = dateNew.toDate()
                val currentRaffleEntries = rewardJsonObject.get("current_raffle_entries").asInt
                // Passing merchant here links each reward back to its parent, so the two objects
                // reference each other.
                val reward = Reward(rewardId, merchant, title, rewardDescription, pointCost, linkUrl, androidLinkUrl,
                    imageKey, redeemThroughPromocode, redeemOnline, isRaffle, perUserWeeklyLimit, userRedemptionsThisWeek,
                    perUserMaximumRedemptionsTotal, userRedemptionsTotal, maximumRedemptionsPerWeek, redemptionsThisWeek,
                    maximumRedemptionsPerDay, redemptionsToday, rewardDate, currentRaffleEntries)
                // Rewards are appended in array order, which keeps the server's ordering; an empty
                // array leaves the list empty.
                merchant.rewards.add(reward)
            }
        }
        return merchant
    }
}
