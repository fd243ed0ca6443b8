/*
 * Sends sign-in and password-reset calls to the Plyo API, handing each result to a Retrofit
 * callback the caller supplies. The init block builds one service whose HTTP client is
 * authenticated with the constructor's email and whose Gson reads Student bodies through
 * StudentDeserializer. Each method packs its arguments into a string-keyed map body and enqueues
 * the call asynchronously, so results arrive only through the callback. The verify and complete
 * reset calls both carry reset_code, and only the complete call also carries the new password and
 * decodes a Student.
 */
package com.caldefen.android.plyo.networking.student_networking

import com.google.gson.GsonBuilder
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.PlyoHashAuthInterceptor
import com.caldefen.android.plyo.networking.PlyoService
import com.caldefen.android.plyo.networking.deserializers.StudentDeserializer
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Student_Email_Networking(email: String) {

//** Properties

    private val service: PlyoService

    init {
        // Registering the deserializer makes Student responses, from both sign-in and completed
        // reset, go through StudentDeserializer instead of Gson's default reflection.
        val gson = GsonBuilder()
                .registerTypeAdapter(Student::class.java, StudentDeserializer())
                .create()

        service = Retrofit.Builder()
                .baseUrl("https://api.service.example/v10/")
                .client(PlyoHashAuthInterceptor.getPlyoAuthClient(email))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(PlyoService::class.java)
    }


//** Methods

// Sign In

    fun signInPlyoUser(callback: Callback<Student>, email: String, password: String) {

        val request_body: HashMap<String, Any> = hashMapOf(
                "email" to email,
                "password" to password
        )

        // The constructor's email authenticates the client, while this email travels in the body,
        // and nothing checks that the two match.
        service.signInPlyoUser(request_body).enqueue(callback)
    }

// Password Reset

    fun createPlyoUserPasswordReset(callback: Callback<Void>, email: String) {

        val request_body: HashMap<String, Any> = hashMapOf(
                "email" to email
        )

        service.createPlyoUserPasswordReset(request_body).enqueue(callback)
    }

    fun verifyPlyoUserPasswordReset(callback: Callback<Void>, email: String, reset_code: String) {

        val request_body: HashMap<String, Any> = hashMapOf(
                "email" to email,
                "reset_code" to reset_code
        )

        service.verifyPlyoUserPasswordReset(request_body).enqueue(callback)
    }

    fun completePlyoUserPasswordReset(callback: Callback<Student>, email: String, reset_code: String, password: String) {

        val request_body: HashMap<String, Any> = hashMapOf(
                "email" to email,
                "reset_code" to reset_code,
                "password" to password
        )

        service.completePlyoUserPasswordReset(request_body).enqueue(callback)
    }
}
