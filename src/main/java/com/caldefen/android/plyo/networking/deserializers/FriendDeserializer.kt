/*
 * Turns a JSON friend object into a Friend made by Friend.createRealmFriend from its id, email and
 * name. Null input, any non-object element, or an object without "id" gives a default Friend.
 */
package com.caldefen.android.plyo.networking.deserializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.caldefen.android.plyo.models.realm.Friend
import java.lang.reflect.Type

class FriendDeserializer : JsonDeserializer<Friend> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Friend {
        when {
            json == null -> return Friend()
            json.isJsonObject -> {
                val jsonObject = json.asJsonObject
                when {
                    // Only "id" is checked; once it is present, "email" and "name" are read as
                    // well.
                    jsonObject.has("id") -> {
                        return Friend.createRealmFriend(
                            jsonObject.get("id").asInt, jsonObject.get("email").asString,
                            jsonObject.get("name").asString
                        )
                    }
                    else -> return Friend()
                }
            }
        }
        // Reached for arrays, primitives and JSON null elements.
        return Friend()
    }
}
