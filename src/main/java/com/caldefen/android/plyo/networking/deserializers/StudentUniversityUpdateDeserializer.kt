/*
 * Reads a university and its locations from a JSON response and writes them to Realm. It reads
 * every field and builds every RealmLocation first. Only then does it run the model's delete calls
 * and add the new rows, all on one default Realm instance, which is closed afterwards. A shared
 * flag on RealmLocation is set at the end, and Gson is handed back a freshly constructed Student.
 */
package com.caldefen.android.plyo.networking.deserializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.caldefen.android.plyo.models.realm.RealmLocation
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.models.realm.University
import com.caldefen.android.plyo.toDate
import io.realm.Realm
import java.lang.reflect.Type

class StudentUniversityUpdateDeserializer: JsonDeserializer<Student>{
    /**
     * Gson calls this when a Student is requested; a null json skips all Realm work and still
     * yields the new Student.
     */
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Student {

        // No JSON field is copied into this Student, so callers get the one built by the
        // no-argument constructor whatever the response holds.
        var returnStudent = Student()

        json?.let { jsonElement ->
            val jsonObject = jsonElement.asJsonObject
            // Opened here and closed only after all the writes at the end of this block.
            val defaultInstance = Realm.getDefaultInstance()

            val university = jsonObject.get("university")
            val universityAsJsonObject = university.asJsonObject
            val uniId = universityAsJsonObject.get("id").asInt
            val uniName = universityAsJsonObject.get("name").asString

            // The constructor takes only id and name, so the banner key is set on the object
            // afterwards.
            val university_new = University(uniId, uniName)
            val banner_image_key = universityAsJsonObject.get("banner_image_key").asString
            university_new.banner_image_key = banner_image_key

            val locations = jsonObject.get("locations").asJsonArray
            // Locations are gathered here rather than written at once, so nothing is stored until
            // every entry has parsed.
            val realmLocations = ArrayList<RealmLocation>()
            for (location in locations) {
                val locationAsJsonObject = location.asJsonObject
                val id = locationAsJsonObject.get("id").asInt
                val name = locationAsJsonObject.get("name").asString
                val university_name = locationAsJsonObject.get("university_name").asString
                val website_url = locationAsJsonObject.get("website_url").asString
                val street_address = locationAsJsonObject.get("street_address").asString
                val city = locationAsJsonObject.get("city").asString
                val state = locationAsJsonObject.get("state").asString
                val image_key = locationAsJsonObject.get("image_key").asString
                val latitude = locationAsJsonObject.get("latitude").asDouble
                val longitude = locationAsJsonObject.get("longitude").asDouble
                // Radii are read as Float while the coordinates stay Double, because that is what
                // the RealmLocation constructor takes in those positions.
                val radius = locationAsJsonObject.get("radius").asFloat
                val far_radius = locationAsJsonObject.get("far_radius").asFloat
                val date_modified = locationAsJsonObject.get("date_modified").asString

                // Arguments are positional, so their order must follow the constructor;
                // date_modified goes through the imported toDate extension first.
                val realmLocation = RealmLocation(id, name, university_name, website_url, street_address, city,
                    state, image_key, latitude, longitude, radius, far_radius, date_modified.toDate())
                realmLocations.add(realmLocation)
            }

            // Old universities and locations are deleted only once every field has been read, so a
            // missing or null field above throws while the old rows are still stored.
            University.university_model.delAllUniversities(defaultInstance)
            RealmLocation.location_model.delAllLocations(defaultInstance)
            // Both delete calls run before any add, so the rows added from here on are not touched
            // by them.
            University.university_model.addUniversity(defaultInstance, university_new)
            for (realmLocation in realmLocations) {
                RealmLocation.location_model.addLocation(defaultInstance, realmLocation)
            }

            // Set only after every add has returned, so code reading the flag finds the new rows
            // already written.
            RealmLocation.needs_to_update_locations_from_realm = true
            defaultInstance.close()
        }

        return returnStudent
    }
}
