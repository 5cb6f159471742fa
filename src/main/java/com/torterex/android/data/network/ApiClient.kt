package com.torterex.android.data.network

import com.torterex.android.data.auth.TokenStore
import com.torterex.android.domain.ConnectionPolicy
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * The single HTTP entry point. Owns the one [client] (auth interceptor + refreshing
 * authenticator, bounded timeouts) and the separate no-read-timeout [sseClient] (SSE long-poll
 * must not reuse the 30 s read timeout); tracks the configured server base URL; and resolves the
 * relative `object_url` every response carries.
 */
class ApiClient(
    private val tokenStore: TokenStore,
    private val baseUrlProvider: () -> String,
    private val insecureAllowedProvider: () -> Boolean = { false },
    debugLogging: Boolean = false,
) {
    /** Resolves relative object URLs against the configured base URL. */
    val objectUrls = ObjectUrlResolver(baseUrlProvider)

    /** Refresh / single-shot calls only. Kept out of [client] so a failed refresh can’t recurse
     *  through the authenticator. */
    private val refreshClient: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

    /** Main request client: Bearer auth + 401→refresh→retry. */
    val client: OkHttpClient =
        refreshClient.newBuilder()
            .addInterceptor(AuthHeaderInterceptor(tokenStore))
            .authenticator(TokenAuthenticator(tokenStore, refreshClient, ::refreshUrlOrNull))
            .apply {
                if (debugLogging) {
                    addInterceptor(
                        HttpLoggingInterceptor().apply {
                            level = HttpLoggingInterceptor.Level.BASIC
                            redactHeader("Authorization")
                        },
                    )
                }
            }
            .build()

    /** SSE client: never reuse the 30 s read timeout on a long-poll. Consumers cancel the
     *  stream themselves, not by a read timeout. */
    val sseClient: OkHttpClient =
        refreshClient.newBuilder()
            .addInterceptor(AuthHeaderInterceptor(tokenStore))
            .readTimeout(0, TimeUnit.MILLISECONDS) // unbounded (SSE long-poll)
            .build()

    /** Configured base URL without a trailing slash; throws if unset. */
    fun baseUrl(): String {
        val url = baseUrlProvider()?.trim()?.trimEnd('/')
        if (url.isNullOrEmpty()) throw IllegalStateException("server base URL is not configured")
        ConnectionPolicy.check(url, insecureAllowedProvider())
        return url
    }

    fun endpoint(path: String): String = "${baseUrl()}/${path.trimStart('/')}"

    /** Token refresh endpoint URL. */
    fun refreshUrl(): String = endpoint("api/auth/refresh")

    private fun refreshUrlOrNull(): String? = runCatching { refreshUrl() }.getOrNull()

    /** Adds `Authorization` header when the request doesn’t already carry one. */
    private class AuthHeaderInterceptor(
        private val tokenStore: TokenStore,
    ) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            if (request.header("Authorization") != null) return chain.proceed(request)
            val token = tokenStore.accessToken()
            val authed = if (token.isNullOrBlank()) request
            else request.newBuilder().header("Authorization", "Bearer $token").build()
            return chain.proceed(authed)
        }
    }
}
