package com.caldefen.android.plyo.networking

import com.caldefen.android.plyo.models.in_memory.Redemption
import com.caldefen.android.plyo.models.realm.PromoCode
import com.caldefen.android.plyo.models.realm.Student
import java.util.ArrayList
import java.util.HashMap
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Each instance builds its own Retrofit service whose client is set up with plyo_uid. Responses
 * use Gson's default mapping: PromoCode and Redemption fields are named as the JSON keys.
 */
class Redemption_Networking(plyo_uid: String) {

    private val service = Retrofit.Builder()
        .baseUrl("https://api.sample-backend.example/v10/")
        .client(PlyoHashAuthInterceptor.getPlyoAuthClient(plyo_uid))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(PlyoService::class.java)

    /**
     * Redeems the reward for the stored student. The server lowers the student's points and
     * answers with the promo code (empty code when the reward has none). When no student is
     * stored, nothing is sent and the callback is never called.
     */
    fun createRedemption(callback: Callback<PromoCode>, reward_id: Int) {
        val student = Student.getStudentFromRealm() ?: return

        val params = HashMap<String, Any>()
        params["student_id"] = student.id
        params["plyo_uid"] = student.plyo_uid
        params["reward_id"] = reward_id

        service.createRedemption(params).enqueue(callback)
    }

    /**
     * The stored student's redemption history. When no student is stored, nothing is sent.
     */
    fun getRedemptions(callback: Callback<ArrayList<Redemption>>) {
        val student = Student.getStudentFromRealm() ?: return

        val params = HashMap<String, Any>()
        params["student_id"] = student.id
        params["plyo_uid"] = student.plyo_uid

        service.getRedemptions(params).enqueue(callback)
    }
}
