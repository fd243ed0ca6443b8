/*
 * Sends a gym request for the student stored in Realm to the Plyo API as a POST. The Retrofit
 * service is built once per instance, with an auth client keyed by the constructor's uid and Gson
 * converting bodies. createGymRequest reads the stored student and builds a map body from the
 * student's id and uid plus the four gym fields. It then enqueues the call asynchronously and logs
 * failures.
 */
package com.caldefen.android.plyo.networking.request_networking

import android.util.Log
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.PlyoHashAuthInterceptor
import com.caldefen.android.plyo.networking.PlyoService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class GymRequest_Networking(plyo_uid: String) {

//** Properties

    private val service: PlyoService = Retrofit.Builder()
            .baseUrl("https://api.service.example/v10/")
            .client(PlyoHashAuthInterceptor.getPlyoAuthClient(plyo_uid))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PlyoService::class.java)

//** Methods

// POST Request

    fun createGymRequest (gym: String, city: String, state: String, address: String) {

        // If no student is stored in Realm, nothing is sent and neither callback runs.
        Student.getStudentFromRealm()?.let { student ->

            val request_body: HashMap<String, Any> = hashMapOf(
                    "student_id" to student.id,
                    "plyo_uid" to student.plyo_uid,
                    "gym" to gym,
                    "city" to city,
                    "state" to state,
                    "address" to address
            )

            service.createGymRequest(request_body)
                    .enqueue(object : Callback<Void> {
                        // Runs only for transport problems such as no network or a timeout,
                        // because HTTP error statuses arrive in onResponse instead.
                        override fun onFailure(call: Call<Void>?, t: Throwable?) {
                            Log.e("GymRequest", "Problem calling Plyo API", t)
                        }

                        override fun onResponse(call: Call<Void>, response: Response<Void>) {

                            if (response != null && response.isSuccessful) {
                            }
                        }
                    })
        }
    }
}
