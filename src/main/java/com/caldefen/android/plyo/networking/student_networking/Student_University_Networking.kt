package com.caldefen.android.plyo.networking.student_networking

import com.google.gson.GsonBuilder
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.PlyoHashAuthInterceptor
import com.caldefen.android.plyo.networking.PlyoService
import com.caldefen.android.plyo.networking.deserializers.StudentUniversityUpdateDeserializer
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.HashMap

/**
 * Builds its own Retrofit service with the auth client for plyo_uid. The
 * sending_update_university_request flag in the companion is shared by every instance: set when an
 * update goes out, and cleared by the caller's callback.
 */
class Student_University_Networking(plyo_uid: String)
{
    /*--------------------------------------- Object ------------------------------------------*/
    companion object
    {
        // Whether an update_university request is currently being sent
        var sending_update_university_request = false
    }



    /*--------------------------------------- Properties ---------------------------------------*/

    private val service: PlyoService



    /*--------------------------------------- Constructor --------------------------------------*/

    init
    {
        // Student responses go through StudentUniversityUpdateDeserializer instead of Gson's
        // field-by-field mapping, so the callback gets whatever Student that deserializer builds.
        val gson_updating_student = GsonBuilder()
                .registerTypeAdapter(Student::class.java, StudentUniversityUpdateDeserializer())
                .create()

        this.service = Retrofit.Builder()
                .baseUrl("https://app-server.example/v10/")
                .client(PlyoHashAuthInterceptor.getPlyoAuthClient(plyo_uid))
                .addConverterFactory(GsonConverterFactory.create(gson_updating_student))
                .build()
                .create(PlyoService::class.java)
    }



    /*--------------------------------------- Functions ----------------------------------------*/

    fun updateUniversity(university_id: Int, callback: Callback<Student>)
    {
        val local_student = Student.getStudentFromRealm()

        // With no stored student, or while an update is in flight, no request is sent and the
        // callback is never called.
        if(local_student != null && !sending_update_university_request)
        {
            sending_update_university_request = true
            val hash_map = HashMap<String, Any>()
            hash_map["student_id"] = local_student.id
            hash_map["plyo_uid"] = local_student.plyo_uid
            hash_map["university_id"] = university_id


            service.updateUniversity(hash_map).enqueue(callback)
        }
    }
}
