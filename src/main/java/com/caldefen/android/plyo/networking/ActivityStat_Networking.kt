/*
 * Sends a student's activity stat settings to the Plyo service through Retrofit, with Gson
 * conversion and an authenticated client. Each request reads the stored student, and for indexes
 * and goals also the steps, gym and heart rate stats. It then builds a parameter map and enqueues
 * the call asynchronously. If the student or any needed stat is missing, the method returns
 * without sending anything. Responses to the index and tracking calls are ignored, while the goals
 * call hands its result to the caller's callback.
 */
package com.caldefen.android.plyo.networking

import com.caldefen.android.plyo.models.realm.ActivityStat
import com.caldefen.android.plyo.models.realm.Student

import java.util.HashMap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ActivityStat_Networking(plyo_uid: String) {

    /**
     * Built once per instance, using an auth client tied to the plyo_uid passed to the
     * constructor.
     */
    private val service = Retrofit.Builder()
        .baseUrl("https://api.service.example/v10/")
        .client(PlyoHashAuthInterceptor.getPlyoAuthClient(plyo_uid))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(PlyoService::class.java)

    //*********************************************************
    //* 1) Update student indexes                             *
    //* 2) Update student activity tracking                   *
    //* 3) Update student goals (caller handles the response) *
    //*********************************************************

    fun updateActivityStatIndexes() {

        val student = Student.getStudentFromRealm() ?: return

        val steps_stat = ActivityStat.getActivityStat("steps") ?: return
        val gym_stat = ActivityStat.getActivityStat("gym") ?: return
        val heart_rate_stat = ActivityStat.getActivityStat("heart rate") ?: return

        // Both handlers are empty, so a failed upload is neither retried nor reported.
        val callback = object: Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
            }
        }

        val params = HashMap<String, Any>()
        params["student_id"] = student.id
        params["plyo_uid"] = student.plyo_uid
        params["steps_index"] = steps_stat.getIndex()
        params["gym_index"] = gym_stat.getIndex()
        params["heart_rate_index"] = heart_rate_stat.getIndex()

        val call = service.updateActivityStatIndexes(params)
        call.enqueue(callback)
    }

    fun updateActivityStatTracking(activity_stat: ActivityStat) {

        val student = Student.getStudentFromRealm() ?: return

        val callback = object: Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {}
        }

        val params = HashMap<String, Any>()
        params["student_id"] = student.id
        params["plyo_uid"] = student.plyo_uid
        // Only the activity type and its tracked flag are sent, one stat per call.
        params["activity_type"] = activity_stat.getActivity_type()
        params["is_tracked"] = activity_stat.is_tracked()

        val call = service.updateActivityStatTracking(params)
        call.enqueue(callback)
    }

    /**
     * If the student or any of the three stats is missing, the method returns before enqueuing. In
     * that case the caller's callback is never invoked.
     */
    fun updateActivityStatGoals(callback: Callback<ActivityStatGoals>) {

        val student = Student.getStudentFromRealm() ?: return

        val steps_stat = ActivityStat.getActivityStat("steps") ?: return
        val gym_stat = ActivityStat.getActivityStat("gym") ?: return
        val heart_rate_stat = ActivityStat.getActivityStat("heart rate") ?: return

        val params = HashMap<String, Any>()
        params["student_id"] = student.id
        params["plyo_uid"] = student.plyo_uid
        params["steps_goal"] = steps_stat.getGoal()
        params["heart_rate_goal"] = heart_rate_stat.getGoal()
        params["gym_goal"] = gym_stat.getGoal()

        val call = service.updateActivityStatGoals(params)
        call.enqueue(callback)
    }

    companion object
}
