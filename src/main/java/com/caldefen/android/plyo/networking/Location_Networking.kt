/*
 * Downloads and stores locations, fetches nearby ones, and adds or removes a private location for
 * the stored student, each through a PlyoService whose RealmLocation objects are parsed by
 * LocationDeserializer. updateLocations replaces the Realm copy of each returned location and then
 * refreshes the geofences of the app-wide location manager. getNearbyLocations keeps its result in
 * memory in RealmLocation.nearby_locations and asks the app to rearrange and reload locations.
 * Each request is enqueued asynchronously, and no request is sent when no student is stored.
 */
package com.caldefen.android.plyo.networking

import android.util.Log
import com.google.gson.GsonBuilder
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.models.realm.RealmLocation
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.deserializers.LocationDeserializer
import io.realm.Realm
import java.util.ArrayList
import java.util.HashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Location_Networking(plyo_uid: String) {
    private val service: PlyoService

    init {
        val serializer = GsonBuilder().registerTypeAdapter(RealmLocation::class.java, LocationDeserializer()).create()
        val client = PlyoHashAuthInterceptor.getPlyoAuthClient(plyo_uid)

        val retrofit = Retrofit.Builder()
                .baseUrl("https://api.sample-backend.example/v10/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(serializer))
                .build()
        service = retrofit.create(PlyoService::class.java)
    }

    /**
     * Called with the ids that Location_Check_Networking found new or outdated; the ids are sent
     * together with the student's plyo_uid.
     */
    fun updateLocations(location_ids: ArrayList<Int>) {
        val student = Student.studentFromRealm ?: return

        val callback = object : Callback<List<RealmLocation>> {
            override fun onFailure(call: Call<List<RealmLocation>>, t: Throwable) {
                Log.e("Refresh Locations", "Problem calling Plyo API", t)
            }

            override fun onResponse(call: Call<List<RealmLocation>>, response: Response<List<RealmLocation>>) {
                if (!response.isSuccessful) {

                }

                val locations = response.body() ?: return

                val realm = Realm.getDefaultInstance()

                locations.forEach() {
                    val location_from_realm = RealmLocation.location_model.getLocation(realm, it.id)

                    // Replacement is delete-then-add: an existing copy with the same id is removed
                    // in its own write transaction, which Realm requires for deleteFromRealm,
                    // before addLocation stores the downloaded object.
                    if (location_from_realm != null) {
                        realm.beginTransaction()
                        location_from_realm.deleteFromRealm()
                        realm.commitTransaction()
                    }

                    RealmLocation.location_model.addLocation(realm, it)
                }
                // The Realm instance is closed only after every returned location has been
                // written.
                realm.close()

                // These run once per response, after all writes, and the old geofences are removed
                // before the new set is registered.
                CaldeFen.mCaldeFen.location_manager.incrementLocationUpdateAttempts()
                CaldeFen.mCaldeFen.location_manager.removeGeofences()
                CaldeFen.mCaldeFen.location_manager.registerGeofences()
            }
        }

        // The ArrayList is copied into a read-only List before it is passed to the service.
        var id_array = location_ids.toList()
        service.updateLocations(student.plyo_uid, id_array).enqueue(callback)
    }

    fun getNearbyLocations(latitude: Float, longitude: Float) {
        val student = Student.studentFromRealm ?: return

        val callback = object : Callback<List<RealmLocation>> {
            override fun onFailure(call: Call<List<RealmLocation>>, t: Throwable) {
                Log.e("Nearby Locations", "Problem calling Plyo API", t)
            }

            override fun onResponse(call: Call<List<RealmLocation>>, response: Response<List<RealmLocation>>) {
                if (!response.isSuccessful) {

                }

                // The downloaded flag is set before the body check, so a response without a body
                // still marks nearby locations as downloaded.
                RealmLocation.downloaded_nearby_locations = true

                val locations = response.body() ?: return

                // Clearing empties the old list object, so any code still holding that reference
                // also sees it empty; the new list is a fresh copy of the response body.
                RealmLocation.nearby_locations.clear()
                RealmLocation.nearby_locations = ArrayList<RealmLocation>(locations)

                // Both calls run after the new list is in place, so proximity arrangement and
                // reload see the downloaded locations.
                CaldeFen.mCaldeFen.location_manager.requestArrangeLocationsByProximity()
                CaldeFen.mCaldeFen.reloadLocations()
            }
        }

        val post_data = HashMap<String, Any>()
        post_data.put("student_id", student.id)
        post_data.put("plyo_uid", student.plyo_uid)
        post_data.put("latitude", latitude)
        post_data.put("longitude", longitude)
        service.getNearbyLocations(post_data).enqueue(callback)
    }

    /**
     * callback receives the result. When no student is stored, the method returns and callback
     * is never called.
     */
    fun addLocation(location: RealmLocation, callback: Callback<Void>) {
        val student = Student.studentFromRealm ?: return

        val post_data = HashMap<String, Any>()
        post_data.put("student_id", student.id)
        post_data.put("plyo_uid", student.plyo_uid)
        // Only the location's id is sent, not its other fields.
        post_data.put("location_id", location.id)
        service.addPrivateLocation(post_data).enqueue(callback)
    }

    /**
     * When no student is stored, nothing is sent and callback is never called.
     */
    fun removeLocation(location: RealmLocation, callback: Callback<Void>) {
        val student = Student.studentFromRealm ?: return

        val post_data = HashMap<String, Any>()
        post_data.put("student_id", student.id)
        post_data.put("plyo_uid", student.plyo_uid)
        post_data.put("location_id", location.id)
        service.removePrivateLocation(post_data).enqueue(callback)
    }

    companion object {
        var sending_remove_location_request: Boolean = false
        var sending_toggle_location_request: Boolean = false
    }

}
