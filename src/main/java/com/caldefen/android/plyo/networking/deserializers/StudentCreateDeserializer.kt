/*
 * Turns the server's reply to a student creation into a Student. Only identity fields, the
 * creation date, the referral code and the push token come from the JSON. Every profile setting
 * gets a fixed starting value, such as 100 points and the "beginning" onboarding stage.
 */
package com.caldefen.android.plyo.networking.deserializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.toDate
import java.lang.reflect.Type
import java.util.Date

class StudentCreateDeserializer : JsonDeserializer<Student> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Student {
        // A null element yields a default-constructed Student instead of throwing.
        if (json == null) return Student()
        val jsonObject = json.asJsonObject

        // Every key read here must exist and be non-null, because a missing key gives null and
        // JsonNull rejects asInt or asString. The two Date(0) fields use the epoch as an unset
        // marker.
        return Student(
                id = jsonObject["id"].asInt,
                email = jsonObject["email"].asString,
                name = jsonObject["name"].asString,
                first_name = jsonObject["first_name"].asString,
                last_name = jsonObject["last_name"].asString,
                date_of_birth = Date(0),
                gender = "",
                points = 100,
                date_created = toDate(jsonObject["date_created"].asString),
                has_been_referred = false,
                referral_code = jsonObject["referral_code"].asString,
                brand_achievements_on = true,
                goal_achievements_on = true,
                plyo_uid = jsonObject["plyo_uid"].asString,
                fcm_token = jsonObject["fcm_token"].asString,
                onboarding_stage = "beginning",
                date_last_prompted_for_review = Date(0),
                has_completed_review = false,
                profile_image_key = "")
    }
}
