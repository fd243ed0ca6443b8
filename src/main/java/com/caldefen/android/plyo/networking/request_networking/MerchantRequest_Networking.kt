/*
 * Posts a free-text merchant request for the student stored in Realm. The Retrofit service is
 * built per instance, with an auth client keyed by the constructor's uid and Gson conversion.
 * createMerchantRequest puts the student's id and uid beside the request text in a map body. It
 * then enqueues the call asynchronously and logs failures under the MerchantRequest tag.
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

class MerchantRequest_Networking(plyo_uid: String) {

//** Properties

    private val service: PlyoService = Retrofit.Builder()
            .baseUrl("https://api.service.example/v10/")
            .client(PlyoHashAuthInterceptor.getPlyoAuthClient(plyo_uid))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PlyoService::class.java)

//** Methods

// POST Request

    fun createMerchantRequest (request: String) {

        // With no stored student the call is skipped silently.
        Student.getStudentFromRealm()?.let { student ->

            val request_body: HashMap<String, Any> = hashMapOf(
                    "student_id" to student.id,
                    "plyo_uid" to student.plyo_uid,
                    "request" to request
            )

            service.createMerchantRequest(request_body)
                    .enqueue(object : Callback<Void> {
                        // Called for transport errors only, while non-2xx responses still reach
                        // onResponse.
                        override fun onFailure(call: Call<Void>?, t: Throwable?) {
                            Log.e("MerchantRequest", "Problem calling Plyo API", t)
                        }

                        override fun onResponse(call: Call<Void>, response: Response<Void>) {

                            if (response != null && response.isSuccessful) {
                            }
                        }
                    })
        }
    }

}
