/*
 * Refreshes the rewards of a merchant that is already held in memory. getMerchant posts the
 * student and advertiser ids. On a successful response, it sorts the returned rewards, keeps the
 * redeemable ones, links each back to the merchant and asks the app to reload its rewards screen.
 */
package com.caldefen.android.plyo.networking

import android.util.Log
import com.google.gson.GsonBuilder
import com.caldefen.android.plyo.CaldeFen
import com.caldefen.android.plyo.models.in_memory.Merchant
import com.caldefen.android.plyo.models.in_memory.Reward
import com.caldefen.android.plyo.models.realm.Student
import com.caldefen.android.plyo.networking.deserializers.MerchantRewardListDeserializer
import java.util.HashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MerchantRefreshRewards_Networking(plyo_uid: String) {
    private val service: PlyoService

    init {
        // Rewards inside the response are built by MerchantRewardListDeserializer.
        val serializer = GsonBuilder().registerTypeAdapter(Reward::class.java, MerchantRewardListDeserializer()).create()
        val client = PlyoHashAuthInterceptor.getPlyoAuthClient(plyo_uid)
        val retrofit = Retrofit.Builder()
                .baseUrl("https://api.sample-backend.example/v10/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(serializer))
                .build()
        service = retrofit.create(PlyoService::class.java)
    }

    fun getMerchant(merchant_id: Int) {
        val callback = object : Callback<Merchant> {
            override fun onFailure(call: Call<Merchant>, t: Throwable) {
                Log.e("Refresh Rewards", "Problem calling Plyo API", t)
            }

            override fun onResponse(call: Call<Merchant>, response: Response<Merchant>) {
                if (!response.isSuccessful) {
                    // An unsuccessful response leaves the merchant's current rewards untouched.
                    return
                }

                // The result is applied to the Merchant returned by Merchant.getMerchant; when
                // that gives null, the response is dropped and no reload happens.
                val merchant = Merchant.getMerchant(merchant_id)

                if (merchant != null) {
                    // Rewards are ordered by ascending point_cost, so costs 50, 10, 30 become 10,
                    // 30, 50, and the filter below keeps that order; a reward with 2 of 3 allowed
                    // redemptions stays, while one with 3 of 3 is dropped.
                    merchant.rewards = response.body()!!.rewards.sortedBy { it.point_cost }.toMutableList()
                    // Keep only rewards the user can still redeem
                    merchant.rewards = merchant.rewards.filter { it.user_redemptions_total < it.per_user_maximum_redemptions_total }.toMutableList()

                    // Each kept reward is linked back to the merchant it now belongs to.
                    merchant.rewards.forEach {
                        it.merchant = merchant
                    }

                    CaldeFen.mCaldeFen.reloadRewardsActivity()
                }
            }
        }

        // The student check comes after the callback is built, so with no stored student the
        // callback is discarded and nothing is sent.
        val student = Student.studentFromRealm ?: return
        val post_data = HashMap<String, Any>()
        post_data.put("student_id", student.id)
        post_data.put("plyo_uid", student.plyo_uid)
        post_data.put("advertiser_id", merchant_id)
        service.retrieveAdvertiser(post_data).enqueue(callback)
    }
}
