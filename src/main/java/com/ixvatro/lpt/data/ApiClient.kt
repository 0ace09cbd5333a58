package com.ixvatro.lpt.data

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Retrofit client of the backend. The token travels as a Bearer header on every request; an HTTP
 * 401 answer calls [onUnauthorized].
 */
class ApiClient {
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    @Volatile
    private var token: String? = null

    var onUnauthorized: () -> Unit = {}

    private val http = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
            token?.let { request.header("Authorization", "Bearer $it") }
            chain.proceed(request.build()).also { if (it.code == 401) onUnauthorized() }
        }
        .build()

    private var built: Result<LptApi>? = null

    /**
     * Rebuilt by [setBaseUrl]; the repository reads it on every call, so a URL that Retrofit refuses
     * throws here, inside the repository's error handling, and not where the URL is set.
     */
    val api: LptApi get() = built!!.getOrThrow()

    fun setBaseUrl(baseUrl: String) {
        // Retrofit resolves "login" against the last path segment, so ".../api" must end in a slash.
        built = runCatching {
            Retrofit.Builder()
                .baseUrl(baseUrl.trim().trimEnd('/') + "/")
                .client(http)
                .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(LptApi::class.java)
        }
    }

    fun setToken(token: String?) {
        this.token = token
    }
}
