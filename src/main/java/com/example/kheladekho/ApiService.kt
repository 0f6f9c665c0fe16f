/*
 * Declares the three Retrofit GET calls the app makes and builds the client that runs them. Each
 * call is given its whole URL at call time. An absolute @Url replaces the base URL passed to
 * create, and a relative one is resolved against it. Even so, baseUrl must be a valid URL whose
 * path ends in a slash, or Retrofit's builder throws.
 */
package com.example.kheladekho

import android.os.Handler
import android.os.Looper

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Url

interface ApiService {

    @GET
    fun getConfig(@Url url: String): Call<AppConfig>

    @GET
    fun getChannels(@Url url: String): Call<StreamResponse>

    @GET
    fun getPlayUrl(@Url url: String): Call<PlayResponse>

    companion object {
        fun create(baseUrl: String, client: OkHttpClient): ApiService {
            // PlayerActivity touches views in the callbacks: deliver them on the main thread
            val mainHandler = Handler(Looper.getMainLooper())
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor { mainHandler.post(it) }
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        }
    }
}
