package com.elromex.machtlove.data

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object Api {
    // The backend address; the system property "machtlove.api" points a run at another server.
    val BASE: String = System.getProperty("machtlove.api") ?: "https://api.example"

    val json = Json {
        // New server fields must not break decoding.
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val tok = Store.token
            // Token is read once, so the header and the 401 check use the same value.
            val req = chain.request()
            val r = if (tok != null)
                req.newBuilder().header("Authorization", "Bearer $tok").build()
            else req
            val response = chain.proceed(r)
            // Sessão expirada fora das rotas de autenticação encerra o login.
            if (response.code == 401 && tok != null && !r.url.encodedPath.startsWith("/auth")) {
                // The 401 response still goes on to the caller after logout.
                Store.logout()
            }
            response
        }
        .build()

    val service: ApiService = Retrofit.Builder()
        .baseUrl(BASE)
        .client(http)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(ApiService::class.java)

    // URLs já absolutas ficam como estão, caminhos relativos ganham BASE.
    fun url(path: String?): String? = when {
        path == null -> null
        // Matches https too. BASE has no trailing slash, so relative paths need a leading one.
        path.startsWith("http") -> path
        else -> BASE + path
    }
}
