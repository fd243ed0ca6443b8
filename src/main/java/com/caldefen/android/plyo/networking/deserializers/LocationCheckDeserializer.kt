/*
 * Builds a RealmLocation from just the id and date_modified of a JSON location, and returns a
 * default RealmLocation for null input.
 */
package com.caldefen.android.plyo.networking.deserializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.caldefen.android.plyo.models.realm.RealmLocation
import com.caldefen.android.plyo.toDate
import java.lang.reflect.Type

class LocationCheckDeserializer : JsonDeserializer<RealmLocation> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): RealmLocation {
        if (json == null) {
            return RealmLocation()
        }
        // asJsonObject throws if the element is not an object, and a missing "id" or
        // "date_modified" fails at its read.
        val jsonObject = json.asJsonObject
        val bufferId = jsonObject.get("id").asInt
        // The modification date string is parsed by toDate.
        val lastUpdated = toDate(jsonObject.get("date_modified").asString)
        // Only id and modification date are filled in; everything else keeps its default
        return RealmLocation.createRealmLocation(bufferId, lastUpdated)
    }
}
