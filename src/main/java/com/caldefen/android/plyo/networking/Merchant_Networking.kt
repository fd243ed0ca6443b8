package com.caldefen.android.plyo.networking

import android.util.Log
import com.google.gson.GsonBuilder
import com.caldefen.android.plyo.models.in_memory.Merchant
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.deserializers.MerchantDeserializer
import java.util.ArrayList
import java.util.HashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Merchant_Networking(plyo_uid: String) {
    private val service: PlyoService

    init {
        // Merchant responses are parsed by MerchantDeserializer, which leaves each reward list
        // empty; rewards are fetched per merchant by MerchantRefreshRewards_Networking.
        val serializer = GsonBuilder().registerTypeAdapter(Merchant::class.java, MerchantDeserializer()).create()
        val client = PlyoHashAuthInterceptor.getPlyoAuthClient(plyo_uid)

        val retrofit = Retrofit.Builder()
                .baseUrl("https://api.sample-backend.example/v10/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(serializer))
                .build()
        service = retrofit.create(PlyoService::class.java)
    }

    /**
     * Downloads the merchants offered at this position and state and hands them to
     * Merchant.handleDownloadedMerchants. When no student is stored, nothing is sent.
     */
    fun getMerchants(latitude: Float, longitude: Float, state: String) {
        val student = Student.getStudentFromRealm() ?: return

        val callback = object : Callback<ArrayList<Merchant>> {
            override fun onFailure(call: Call<ArrayList<Merchant>>, t: Throwable) {
                Log.e("Merchants", "Problem calling Plyo API", t)
            }

            override fun onResponse(call: Call<ArrayList<Merchant>>, response: Response<ArrayList<Merchant>>) {
                // An error status gives a null body and leaves the downloaded merchants as they were.
                val merchants = response.body() ?: return

                Merchant.handleDownloadedMerchants(merchants)
            }
        }

        val post_data = HashMap<String, Any>()
        post_data.put("student_id", student.id)
        post_data.put("plyo_uid", student.plyo_uid)
        post_data.put("latitude", latitude)
        post_data.put("longitude", longitude)
        post_data.put("state", state)
        service.getAdvertisers(post_data).enqueue(callback)
    }
}
