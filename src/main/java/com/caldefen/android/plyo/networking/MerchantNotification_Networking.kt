/*
 * Fetches one advertiser as a Merchant for the stored student and parses the response with
 * MerchantNotificationDeserializer; the caller's callback receives the result.
 */
package com.caldefen.android.plyo.networking

import com.google.gson.GsonBuilder
import com.caldefen.android.plyo.models.in_memory.Merchant
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.deserializers.MerchantNotificationDeserializer
import java.util.HashMap
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MerchantNotification_Networking(plyo_uid: String) {
    private val service: PlyoService

    init {
        val serializer = GsonBuilder().registerTypeAdapter(Merchant::class.java, MerchantNotificationDeserializer()).create()
        val client = PlyoHashAuthInterceptor.getPlyoAuthClient(plyo_uid)

        val retrofit = Retrofit.Builder()
                .baseUrl("https://api.sample-backend.example/v10/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(serializer))
                .build()
        service = retrofit.create(PlyoService::class.java)
    }

    fun getAdvertiser(callback: Callback<Merchant>, merchant_id: Int) {
        // When no student is stored, the method returns without sending anything, so the callback
        // is never called.
        val student = Student.studentFromRealm ?: return

        val post_data = HashMap<String, Any>()
        post_data.put("student_id", student.id)
        post_data.put("plyo_uid", student.plyo_uid)
        // The merchant_id argument is sent under the key advertiser_id.
        post_data.put("advertiser_id", merchant_id)
        // The request runs asynchronously, and the callback runs later on Retrofit's callback
        // thread, which on Android is the main thread by default.
        service.retrieveAdvertiserForNotification(post_data).enqueue(callback)
    }
}
