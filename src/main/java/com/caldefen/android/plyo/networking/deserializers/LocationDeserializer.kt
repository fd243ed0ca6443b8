/*
 * Maps one JSON location object to a full RealmLocation through createRealmLocation, reading
 * thirteen fields: id, names, address parts, image key, coordinates, two radii and date_modified.
 * Null input yields a default RealmLocation. Every key is read without a presence check, so each
 * must exist with a value of the expected type.
 */
package com.caldefen.android.plyo.networking.deserializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.caldefen.android.plyo.models.realm.RealmLocation
import com.caldefen.android.plyo.toDate
import java.lang.reflect.Type

class LocationDeserializer : JsonDeserializer<RealmLocation> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): RealmLocation {
        if (json == null) {
            return RealmLocation()
        }
        val jsonObject = json.asJsonObject
        val bufferId = jsonObject.get("id").asInt
        val bufferName = jsonObject.get("name").asString
        val bufferUniversityName = jsonObject.get("university_name").asString
        val bufferWebsiteUrl = jsonObject.get("website_url").asString
        val bufferStreetAddress = jsonObject.get("street_address").asString
        val bufferCity = jsonObject.get("city").asString
        val bufferState = jsonObject.get("state").asString
        // Only the image key is stored.
        val bufferImage = jsonObject.get("image_key").asString
        val bufferLatitude = jsonObject.get("latitude").asDouble
        val bufferLongitude = jsonObject.get("longitude").asDouble
        // Both radii are read from the Android-specific keys as floats, while coordinates stay
        // doubles.
        val bufferRadius = jsonObject.get("android_radius").asFloat
        val bufferFarRadius = jsonObject.get("android_far_radius").asFloat
        val lastUpdated = toDate(jsonObject.get("date_modified").asString)
        // All arguments are positional, and several share a type, so swapping two strings or the
        // two radii would still compile; keep this order in step with createRealmLocation.
        return RealmLocation.createRealmLocation(bufferId, bufferName, bufferUniversityName,
            bufferWebsiteUrl, bufferStreetAddress, bufferCity, bufferState, bufferImage, bufferLatitude,
            bufferLongitude, bufferRadius, bufferFarRadius, lastUpdated)
    }
}
