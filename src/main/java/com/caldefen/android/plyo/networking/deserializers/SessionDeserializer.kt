/*
 * Turns a JSON object into a Session realm model. It converts the start and end datetime strings
 * with toDate and reads the current-session flag and the friend id. Every key is required, and a
 * null element gives a default Session.
 */
package com.caldefen.android.plyo.networking.deserializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.toDate
import java.lang.reflect.Type

class SessionDeserializer : JsonDeserializer<Session> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Session {
        if (json == null) {
            return Session()
        }
        val jsonObject = json.asJsonObject
        val id = jsonObject.get("id").asInt
        val startDatetime = jsonObject.get("start_datetime").asString
        // Both endpoints go through toDate, so they must use the same string format.
        val startDate = startDatetime.toDate()
        val endDatetime = jsonObject.get("end_datetime").asString
        val endDate = endDatetime.toDate()
        val currentSession = jsonObject.get("current_session").asBoolean
        val sessionFriendId = jsonObject.get("friend_id").asInt

        return Session(id, startDate, endDate, currentSession, sessionFriendId)
    }

}
