package com.caldefen.android.plyo.networking.student_networking

import com.google.gson.GsonBuilder
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.PlyoHashAuthInterceptor
import com.caldefen.android.plyo.networking.PlyoService
import com.caldefen.android.plyo.networking.deserializers.StudentCreateDeserializer
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Sign-up: a provisional account is created for the email, the server mails it a verification
 * code, and the code plus a password create the student. No uid exists yet, so the client is
 * keyed by the email.
 */
class Student_Create_Account_Networking(email: String) {

//** Properties

    private val service: PlyoService

    init {
        // The new Student is built by StudentCreateDeserializer, which starts the onboarding.
        val gson = GsonBuilder()
                .registerTypeAdapter(Student::class.java, StudentCreateDeserializer())
                .create()

        service = Retrofit.Builder()
                .baseUrl("https://api.service.example/v10/")
                .client(PlyoHashAuthInterceptor.getPlyoAuthClient(email))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(PlyoService::class.java)
    }


//** Methods

// Provisional Account

    /**
     * Also used to resend the verification email: each call mails a new code.
     */
    fun createProvisionalAccount(callback: Callback<Void>, first_name: String, last_name: String, email: String) {

        val request_body: HashMap<String, Any> = hashMapOf(
                "first_name" to first_name,
                "last_name" to last_name,
                "email" to email
        )

        service.createProvisionalAccount(request_body).enqueue(callback)
    }

    fun verifyProvisionalAccount(callback: Callback<Void>, email: String, verification_code: String) {

        val request_body: HashMap<String, Any> = hashMapOf(
                "email" to email,
                "verification_code" to verification_code
        )

        service.verifyProvisionalAccount(request_body).enqueue(callback)
    }

// Create Student

    fun createStudent(callback: Callback<Student>, email: String, verification_code: String, password: String) {

        val request_body: HashMap<String, Any> = hashMapOf(
                "email" to email,
                "verification_code" to verification_code,
                "password" to password
        )

        service.createStudent(request_body).enqueue(callback)
    }
}
