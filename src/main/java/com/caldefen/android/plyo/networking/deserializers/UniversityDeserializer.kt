/*
 * Builds a University from a flat JSON object with id, name and banner_image_key, for Gson to use
 * when a University is requested.
 */
package com.caldefen.android.plyo.networking.deserializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.caldefen.android.plyo.models.realm.University
import java.lang.reflect.Type

class UniversityDeserializer: JsonDeserializer<University>{
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): University {
        // A null json leaves this no-argument University as the result.
        var returnUniversity: University = University()

        json?.let { jsonElement ->
            val jsonObject = jsonElement.asJsonObject

            val id = jsonObject.get("id").asInt
            val name = jsonObject.get("name").asString
            val newUniversity = University(id, name)
            // Set after construction because the constructor takes only id and name; a missing key
            // throws before anything is returned.
            val banner_image_key = jsonObject.get("banner_image_key").asString
            newUniversity.banner_image_key = banner_image_key

            returnUniversity = newUniversity
        }

        return returnUniversity
    }
}
