/*
 * Maps one JSON merchant object to an in-memory Merchant, not a Realm object. Null input gives a
 * default Merchant. Otherwise thirteen values are read without presence checks: id, sponsor flag,
 * seven strings, two image keys, a date and coordinates. They go to the Merchant constructor in a
 * fixed order, with an empty list in the eleventh position that is not filled from the JSON.
 * asJsonObject throws if the element is not an object, and a missing key fails at its read.
 */
package com.caldefen.android.plyo.networking.deserializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.caldefen.android.plyo.models.in_memory.Merchant
import com.caldefen.android.plyo.toDate
import java.lang.reflect.Type

class MerchantDeserializer : JsonDeserializer<Merchant> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Merchant {
        when {
            json != null -> {
                val jsonObject = json.asJsonObject
                val bufferId = jsonObject.get("id").asInt
                // The sponsor flag must be a JSON boolean.
                val bufferSponsor = jsonObject.get("sponsor").asBoolean
                val bufferName = jsonObject.get("name").asString
                val bufferStoreLocation = jsonObject.get("store_location").asString
                val bufferWebsiteUrl = jsonObject.get("website_url").asString
                val bufferDescription = jsonObject.get("description").asString
                val bufferTagline = jsonObject.get("sponsor_tagline").asString
                val bufferAddress = jsonObject.get("address").asString
                val bufferBannerImageKey = jsonObject.get("banner_image_key").asString
                val bufferSponsorImageKey = jsonObject.get("sponsor_image_key").asString
                // date_has_new is parsed by toDate.
                val dateHasNew = toDate(jsonObject.get("date_has_new").asString)
                val bufferLatitude = jsonObject.get("latitude").asDouble
                val bufferLongitude = jsonObject.get("longitude").asDouble
                // Positional arguments: the nine values from id through sponsor image key must
                // keep this order, since most are strings and a swap would still compile.
                return Merchant(
                    bufferId,
                    bufferSponsor,
                    bufferName,
                    bufferStoreLocation,
                    bufferWebsiteUrl,
                    bufferDescription,
                    bufferTagline,
                    bufferAddress,
                    bufferBannerImageKey,
                    bufferSponsorImageKey,
                    arrayListOf(),
                    dateHasNew,
                    bufferLatitude,
                    bufferLongitude
                )
            }
            else -> return Merchant()
        }
    }
}
