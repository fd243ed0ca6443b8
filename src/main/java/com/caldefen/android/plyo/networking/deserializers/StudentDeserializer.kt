/*
 * Builds a Student from a full server profile. As a side effect, it stores the student's friends,
 * sessions, promo codes, university and locations, each through its model's add method. The
 * Student is only returned, not added to Realm here. A single default Realm instance is opened
 * after the Student is built, shared by every add call and closed just before returning. Each
 * nested array key must be present, and an empty array adds nothing.
 */
package com.caldefen.android.plyo.networking.deserializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.caldefen.android.plyo.models.realm.Friend
import com.caldefen.android.plyo.models.realm.PromoCode
import com.caldefen.android.plyo.models.realm.RealmLocation
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.University
import com.caldefen.android.plyo.models.realm.session.Session
import com.caldefen.android.plyo.toDate
import io.realm.Realm
import java.lang.reflect.Type
import java.util.Date

class StudentDeserializer : JsonDeserializer<Student> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Student {
        // A null element returns a default Student before Realm is opened, so nothing is stored.
        if (json == null) return Student()
        val jsonObject = json.asJsonObject
        // A JSON null date of birth falls back to Date(0), the epoch, which is the same
        // placeholder the create path uses. The key itself must exist, since a missing key yields
        // null and calling isJsonNull on it throws.
        val dob = if (!jsonObject["date_of_birth"].isJsonNull) toDate(jsonObject["date_of_birth"].asString) else Date(0)
        // The same fallback applies: a student never prompted for a review gets the epoch.
        val lastPrompt = if (!jsonObject["date_last_prompted_for_review"].isJsonNull) toDate(jsonObject["date_last_prompted_for_review"].asString) else Date(0)
        // onboarding_stage is always "completed" here. The create path starts at "beginning".
        val student = Student(
                id = jsonObject["id"].asInt,
                email = jsonObject["email"].asString,
                name = jsonObject["name"].asString,
                first_name = jsonObject["first_name"].asString,
                last_name = jsonObject["last_name"].asString,
                date_of_birth = dob,
                gender = jsonObject["gender"].asString,
                points = jsonObject["points"].asInt,
                date_created = toDate(jsonObject["date_created"].asString),
                has_been_referred = jsonObject["has_been_referred"].asBoolean,
                referral_code = jsonObject["referral_code"].asString,
                brand_achievements_on = jsonObject["brand_achievements_on"].asBoolean,
                goal_achievements_on = jsonObject["goal_achievements_on"].asBoolean,
                plyo_uid = jsonObject["plyo_uid"].asString,
                fcm_token = jsonObject["fcm_token"].asString,
                onboarding_stage = "completed",
                date_last_prompted_for_review = lastPrompt,
                has_completed_review = jsonObject["has_completed_review"].asBoolean,
                profile_image_key = jsonObject["profile_image_key"].asString)

        // Realm instances are bound to the thread that opened them, so this one is opened, used
        // and closed within this single call.
        val realm = Realm.getDefaultInstance()

        // Parse friends
        val friends = jsonObject["friends"].asJsonArray
        for (friendElement in friends) {
            val friendObject = friendElement.asJsonObject

            val friend = Friend(id = friendObject["id"].asInt,
                    email = friendObject["email"].asString,
                    name = friendObject["name"].asString)

            // Only id, email and name are passed on, and what happens to an already stored friend
            // is decided by addFriend.
            Friend.friend_model.addFriend(realm, friend)
        }

        // Parse sessions
        val sessions = jsonObject["sessions"].asJsonArray
        for (sessionElement in sessions) {
            val sessionObject = sessionElement.asJsonObject

            // Sessions loaded from the server are finished and marked as synced to the server.
            val session = Session(id = sessionObject["id"].asInt,
                    startDatetime = toDate(sessionObject["start_datetime"].asString),
                    endDatetime = toDate(sessionObject["end_datetime"].asString),
                    currentSession = false,
                    friend_id = sessionObject["friend_id"].asInt,
                    isSyncedWithServer = true,
                    points = sessionObject["points"].asInt)

            Session.session_model.addSession(realm, session)
        }

        // Parse PromoCodes
        val promocodes = jsonObject["promocodes"].asJsonArray
        for (promocodeElement in promocodes) {
            val promocodeObject = promocodeElement.asJsonObject

            // date_modified goes through the same toDate conversion as the student dates, so it
            // must be a non-null string.
            val promocode = PromoCode(reward_id = promocodeObject["reward_id"].asInt,
                    code = promocodeObject["code"].asString,
                    date_modified = toDate(promocodeObject["date_modified"].asString))

            PromoCode.promocode_model.addPromoCode(realm, promocode)
        }

        // Parse University
        if (!jsonObject["university"].isJsonNull && jsonObject["university"].asJsonObject.has("id")) {
            val universityObject = jsonObject["university"].asJsonObject

            val university = University(id = universityObject["id"].asInt,
                    name = universityObject["name"].asString)
            university.banner_image_key = universityObject["banner_image_key"].asString

            University.university_model.addUniversity(realm, university)
        }

        // Parse Locations
        val locations = jsonObject["locations"].asJsonArray
        for (locationElement in locations) {
            val locationObject = locationElement.asJsonObject
            // latitude and longitude are read as doubles, while radius and far_radius are read as
            // floats, which matches the types RealmLocation's parameters take.
            val location = RealmLocation(
                    id = locationObject["id"].asInt,
                    name = locationObject["name"].asString,
                    university_name = locationObject["university_name"].asString,
                    website_url = locationObject["website_url"].asString,
                    street_address = locationObject["street_address"].asString,
                    city = locationObject["city"].asString,
                    state = locationObject["state"].asString,
                    image_key = locationObject["image_key"].asString,
                    latitude = locationObject["latitude"].asDouble,
                    longitude = locationObject["longitude"].asDouble,
                    radius = locationObject["radius"].asFloat,
                    far_radius = locationObject["far_radius"].asFloat,
                    date_modified = toDate(locationObject["date_modified"].asString))

            RealmLocation.location_model.addLocation(realm, location)
        }
        // Closing comes after the last add call because every add call above uses this instance,
        // and the Student returned was built before Realm was opened.
        realm.close()
        return student
    }
}
