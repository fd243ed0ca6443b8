/*
 * Builds a Retrofit PlyoService for one plyo_uid, using the authenticated client from
 * PlyoHashAuthInterceptor and Gson's default conversion, and offers daily-exercise operations on
 * it; createDailyExercise reads the stored student and puts its student_id and plyo_uid into a
 * map.
 */
package com.caldefen.android.plyo.networking

import com.caldefen.android.plyo.models.realm.DailyExercise
import com.caldefen.android.plyo.models.realm.Student
import java.util.Date
import java.util.HashMap
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DailyExercise_Networking {
    private val service: PlyoService

    /**
     * Each instance gets its own Retrofit and service, so the plyo_uid given here applies to every
     * call made through this instance.
     */
    constructor(plyo_uid: String) {
        val client = PlyoHashAuthInterceptor.getPlyoAuthClient(plyo_uid)
        val retrofit = Retrofit.Builder()
                .baseUrl("https://api.sample-backend.example/v10/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        service = retrofit.create(PlyoService::class.java)
    }

    fun createDailyExercise(daily_exercise: DailyExercise) {
        val student = Student.studentFromRealm ?: return
        val post_data = HashMap<String, Any>()
        post_data.put("student_id", student.id)
        post_data.put("plyo_uid", student.plyo_uid)
    }

    fun retrieveDailyExercise(date: Date, callback: Callback<DailyExercise>) {

    }

    fun updateDailyExercise(daily_exercise: DailyExercise) {

    }
}
