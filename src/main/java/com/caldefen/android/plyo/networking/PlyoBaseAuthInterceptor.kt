package com.caldefen.android.plyo.networking

import android.content.Context
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * The app-level client, signed with the app's own key instead of a student's, for calls made
 * before any student exists (the university list).
 *
 * This is also the one place that reads the JVM system property "plyo.api.url" (for example
 * http://127.0.0.1:8080/). When it is set, every API request and every Picasso image load keeps
 * its path but goes to that scheme, host and port. Unset, the hosts written in the code are used.
 */
object PlyoBaseAuthInterceptor {

    private const val app_key = "plyo-android"

    // Read on every request, so the property may be set or changed after the clients are built.
    val api_host_interceptor = Interceptor { chain ->
        val request = chain.request()
        val api_url = System.getProperty("plyo.api.url")?.let { HttpUrl.parse(it) }

        if (api_url == null) {
            chain.proceed(request)
        } else {
            val url = request.url().newBuilder()
                    .scheme(api_url.scheme())
                    .host(api_url.host())
                    .port(api_url.port())
                    .build()
            chain.proceed(request.newBuilder().url(url).build())
        }
    }

    val plyo_auth_client: OkHttpClient by lazy { PlyoHashAuthInterceptor.getPlyoAuthClient(app_key) }

    private var image_host_installed = false

    /**
     * Makes Picasso.get() load every image through api_host_interceptor. Called by the
     * Application; later calls do nothing, since Picasso keeps one singleton per process.
     */
    @Synchronized
    fun installImageHost(context: Context) {
        if (image_host_installed) return

        val client = OkHttpClient.Builder()
                .addInterceptor(api_host_interceptor)
                .build()

        Picasso.setSingletonInstance(Picasso.Builder(context)
                .downloader(OkHttp3Downloader(client))
                .build())
        image_host_installed = true
    }
}
