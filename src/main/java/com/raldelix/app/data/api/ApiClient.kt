/*
 * Builds the Retrofit client for the Xtream API with 30-second connect and read timeouts. It keeps
 * one cached Retrofit instance and reuses it until a different base URL is requested. getXtreamApi
 * creates the service interface from that client.
 */
package com.raldelix.app.data.api

import com.raldelix.app.BuildConfig

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private var retrofit: Retrofit? = null

    fun getClient(baseUrl: String): Retrofit {
        val clientBuilder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)

        // Debug builds log full request and response bodies.
        if (BuildConfig.DEBUG) {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            clientBuilder.addInterceptor(logging)
        }

        val client = clientBuilder.build()

        val safeBaseUrl = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"

        // The cached instance is compared against the normalized URL, so the same host with or
        // without a trailing slash reuses it.
        if (retrofit == null || retrofit?.baseUrl().toString() != safeBaseUrl) {
            retrofit = Retrofit.Builder()
                .baseUrl(safeBaseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        return retrofit!!
    }

    fun getXtreamApi(baseUrl: String): XtreamApi {
        return getClient(baseUrl).create(XtreamApi::class.java)
    }
}
