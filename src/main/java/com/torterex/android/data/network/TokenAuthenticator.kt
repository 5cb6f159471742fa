package com.torterex.android.data.network

import com.torterex.android.data.auth.TokenStore
import com.torterex.android.data.network.dto.RefreshRequest
import com.torterex.android.data.network.dto.TokenEnvelopeDto
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route

/**
 * [ApiClient]'s 401 handler: trades the stored refresh token for a new pair on [refreshClient],
 * saves it and retries the request once with the new access token. Gives up (null, so the 401
 * reaches the caller) when there is no refresh token, no refresh URL, or the refresh fails.
 */
internal class TokenAuthenticator(
    private val tokenStore: TokenStore,
    private val refreshClient: OkHttpClient,
    private val refreshUrl: () -> String?,
) : Authenticator {

    /** Synchronized: the server rotates refresh tokens, so parallel 401s must refresh only once. */
    @Synchronized
    override fun authenticate(route: Route?, response: Response): Request? {
        if (response.priorResponse != null) return null // already retried once
        // Another call refreshed while this one waited: retry with the token it saved.
        val current = tokenStore.accessToken()
        if (!current.isNullOrBlank() && response.request.header("Authorization") != "Bearer $current") {
            return response.request.withToken(current)
        }
        val refreshToken = tokenStore.refreshToken()?.takeIf { it.isNotBlank() } ?: return null
        val url = refreshUrl() ?: return null
        val body = galoJson.encodeToString(RefreshRequest.serializer(), RefreshRequest(refreshToken))
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val tokens = runCatching {
            refreshClient.newCall(Request.Builder().url(url).post(body).build()).execute().use {
                if (!it.isSuccessful) null
                else galoJson.decodeFromString(TokenEnvelopeDto.serializer(), it.body?.string().orEmpty()).tokens
            }
        }.getOrNull()?.takeIf { it.accessToken.isNotBlank() } ?: return null
        tokenStore.save(tokens.accessToken, tokens.refreshToken)
        return response.request.withToken(tokens.accessToken)
    }

    private fun Request.withToken(token: String): Request =
        newBuilder().header("Authorization", "Bearer $token").build()
}
