/*
 * Fetches the list of universities from version 10 of the API using the shared base-auth client.
 * The converter runs each University in the returned list through UniversityDeserializer, and the
 * result goes to the caller's callback asynchronously.
 */
package com.caldefen.android.plyo.networking

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.caldefen.android.plyo.models.realm.University
import com.caldefen.android.plyo.networking.deserializers.UniversityDeserializer
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class University_Networking {

    private val service: PlyoService

    init {
        // Registering the adapter makes every University in a response go through
        // UniversityDeserializer, not Gson's reflection.
        val gson: Gson = GsonBuilder()
            .registerTypeAdapter(University::class.java, UniversityDeserializer())
            .create()

        service = Retrofit.Builder()
            .baseUrl("https://plyo.herokuapp.com/v10/")
            .client(PlyoBaseAuthInterceptor.plyo_auth_client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(PlyoService::class.java)
    }

    fun getUniversities(callback: Callback<List<University>>) {
        // Left empty, so the request carries no extra parameters.
        val map: MutableMap<String, Any> = HashMap()
        service.getUniversities(map)
            .enqueue(callback)
    }

}
