/*
 * Posts a university request for the student stored in Realm. Unlike the other request classes,
 * the auth client is keyed by the email passed to the constructor rather than a uid. The body
 * identifies the student by name and email instead of id. createUniversityRequest builds the map,
 * enqueues it asynchronously and logs transport failures.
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

class UniversityRequest_Networking(email: String) {

//** Properties

    private val service: PlyoService = Retrofit.Builder()
            .baseUrl("https://api.service.example/v10/")
            .client(PlyoHashAuthInterceptor.getPlyoAuthClient(email))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PlyoService::class.java)

//** Methods

// POST Request

    fun createUniversityRequest (university: String) {

        // Nothing is sent when Realm holds no student, so the caller gets no signal either way.
        Student.getStudentFromRealm()?.let { student ->

            val request_body: HashMap<String, Any> = hashMapOf(
                    "name" to student.name,
                    "email" to student.email,
                    "university" to university
            )

            service.createUniversityRequest(request_body)
                    .enqueue(object : Callback<Void> {
                        // HTTP error statuses do not land here, only failures to complete the
                        // exchange.
                        override fun onFailure(call: Call<Void>?, t: Throwable?) {
                            Log.e("UniversityRequest", "Problem calling Plyo API", t)
                        }

                        override fun onResponse(call: Call<Void>, response: Response<Void>) {

                            if (response != null && response.isSuccessful) {
                            }
                        }
                    })
        }
    }
}
