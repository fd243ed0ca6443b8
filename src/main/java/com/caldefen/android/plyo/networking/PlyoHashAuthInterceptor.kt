package com.caldefen.android.plyo.networking

import okhttp3.OkHttpClient
import java.security.MessageDigest

/**
 * Builds the OkHttp client for one key: a student's plyo_uid, or the email before a uid exists.
 * Every request of that client carries the key in the "Plyo-Auth-Key" header and, in
 * "Plyo-Auth-Hash", the hex SHA-256 of the key followed by the app secret, so the server can check
 * that the request was signed by the app for that key. Every client shares the base client's connection
 * pool, its dispatcher and the API host setting of PlyoBaseAuthInterceptor.
 */
object PlyoHashAuthInterceptor {

    const val key_header = "Plyo-Auth-Key"
    const val hash_header = "Plyo-Auth-Hash"
    const val app_secret = "plyo-android-app-secret"

    private val base_client = OkHttpClient.Builder()
            .addInterceptor(PlyoBaseAuthInterceptor.api_host_interceptor)
            .build()

    fun hash(key: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest((key + app_secret).toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun getPlyoAuthClient(key: String): OkHttpClient {
        val key_hash = hash(key)

        return base_client.newBuilder()
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder()
                            .header(key_header, key)
                            .header(hash_header, key_hash)
                            .build())
                }
                .build()
    }
}
