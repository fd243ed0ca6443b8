/*
 * Reconciles the locally stored locations with the list the backend returns for the stored
 * student. checkLocations posts the student's id and plyo_uid. When the response arrives, the
 * callback compares each returned location with its Realm copy and deletes local locations whose
 * ids were not returned. It then passes the ids that are missing or outdated locally to
 * Location_Networking.updateLocations, which downloads and stores them.
 */
package com.caldefen.android.plyo.networking

import android.util.Log
import com.google.gson.GsonBuilder
import com.caldefen.android.plyo.models.realm.RealmLocation
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.deserializers.LocationCheckDeserializer
import io.realm.Realm
import java.util.ArrayList
import java.util.HashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Location_Check_Networking(plyo_uid: String) {
    private val service: PlyoService

    init {
        // Each RealmLocation in this service's responses is built by LocationCheckDeserializer,
        // and the callback reads only its id and date_modified.
        val serializer = GsonBuilder().registerTypeAdapter(RealmLocation::class.java, LocationCheckDeserializer()).create()
        val client = PlyoHashAuthInterceptor.getPlyoAuthClient(plyo_uid)

        val retrofit = Retrofit.Builder()
                .baseUrl("https://api.sample-backend.example/v10/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(serializer))
                .build()
        service = retrofit.create(PlyoService::class.java)
    }

    fun checkLocations() {
        // Without a stored student, nothing is posted and no callback runs.
        val student = Student.studentFromRealm ?: return

        val callback = object : Callback<List<RealmLocation>> {
            override fun onFailure(call: Call<List<RealmLocation>>, t: Throwable) {
                Log.e("Check Location", "Problem calling Plyo API", t)
            }

            override fun onResponse(call: Call<List<RealmLocation>>, response: Response<List<RealmLocation>>) {
                if (!response.isSuccessful) {
                }

                // An absent body ends the callback before any local location is deleted or
                // refreshed.
                val locations = response.body() ?: return

                val realm = Realm.getDefaultInstance()

                val location_ids = mutableListOf<Int>()
                val refresh_location_ids = mutableListOf<Int>()

                locations.forEach() {
                    val location_from_realm = RealmLocation.location_model.getLocation(realm, it.id)
                    location_ids.add(it.id)

                    if (location_from_realm != null) {
                        // An id is queued for refresh only when the server copy is strictly newer
                        // or there is no local copy; equal date_modified values keep the local
                        // copy as it is.
                        if (it.date_modified > location_from_realm.date_modified) {
                            refresh_location_ids.add(it.id)
                        }
                    } else {
                        refresh_location_ids.add(it.id)
                    }
                }

                // location_ids holds every returned id, whether refreshed or not, so unchanged
                // locations survive this delete.
                RealmLocation.location_model.delLocationsBesides(realm, location_ids)

                if (!refresh_location_ids.isEmpty()) {
                    val location_networking = Location_Networking(student.plyo_uid)
                    location_networking.updateLocations(ArrayList<Int>(refresh_location_ids))
                }

            }
        }

        val post_data = HashMap<String, Any>()
        post_data.put("student_id", student.id)
        post_data.put("plyo_uid", student.plyo_uid)
        // The request runs asynchronously; the reconciliation above happens only when the callback
        // fires.
        service.checkLocations(post_data).enqueue(callback)

    }
}
