/*
 * Sends referral requests to the Plyo API through a Retrofit service built per instance with an
 * authenticated client for the given uid. Each method puts the student's id and plyo_uid into a
 * map, adding the code when creating a referral, and enqueues the call asynchronously. Results for
 * creating a referral and fetching the code go to callbacks supplied by the caller. The
 * new-referral count is handled here: it credits points to the student stored in Realm and then
 * reloads the home screen.
 */
package com.caldefen.android.plyo.networking

import android.util.Log

import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.models.realm.Student

import io.realm.Realm

import java.util.HashMap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Referral_Networking(plyo_uid: String) {

    /**
     * Built once in the constructor, so every request from this instance uses the auth client tied
     * to plyo_uid.
     */
    private val service = Retrofit.Builder()
        .baseUrl("https://api.sample-app.example/v10/")
        .client(PlyoHashAuthInterceptor.getPlyoAuthClient(plyo_uid))
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(PlyoService::class.java)

    fun createReferral(callback: Callback<Referral?>, referral_code: String, student: Student) {
        val create_referral_data = HashMap<String, Any?>()
        create_referral_data["referral_code"] = referral_code
        create_referral_data["referee_id"] = student.id
        create_referral_data["plyo_uid"] = student.plyo_uid

        service.createReferral(create_referral_data).enqueue(callback)
    }

    fun retrieveNewReferralCount(student: Student) {
        val callback = object : Callback<NewReferralCount?> {
            override fun onFailure(call: Call<NewReferralCount?>?, t: Throwable?) {
                Log.e("Retrieve New Ref Count", "Problem calling Plyo API", t)
            }

            override fun onResponse(call: Call<NewReferralCount?>?, response: Response<NewReferralCount?>?) {
                response?.body()?.new_referral_count?.let {
                    // A zero or negative count skips both the Realm write and the reload.
                    if (it > 0) {
                        //let's add points for each new referral! 50 points!
                        val student = Student.studentFromRealm ?: return
                        val realm = Realm.getDefaultInstance()
                        // Realm objects can only be changed inside a write transaction, so the
                        // point update sits between begin and commit; a count of 3 adds 150.
                        realm.beginTransaction()
                        student.points += (50 * it)
                        realm.commitTransaction()
                        realm.close()

                        //reload home activity to display these new points
                        CaldeFen.mCaldeFen.reloadHomeActivity()
                    }
                }
            }
        }

        val student_data = HashMap<String, Any?>()
        student_data.put("student_id", student.id)
        student_data.put("plyo_uid", student.plyo_uid)

        service.retrieveNewReferralCount(student_data).enqueue(callback)
    }

    fun retrieveReferralCode(callback: Callback<ReferralCode?>, student: Student) {
        val student_data = HashMap<String, Any?>()
        student_data.put("student_id", student.id)
        student_data.put("plyo_uid", student.plyo_uid)

        service.retrieveReferralCode(student_data).enqueue(callback)
    }

}
