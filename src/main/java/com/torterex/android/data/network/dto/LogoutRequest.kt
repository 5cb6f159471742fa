package com.torterex.android.data.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Logout request body.
 *
 * [refreshToken] is serialized as `refresh_token`.
 */
@Serializable
data class LogoutRequest(
    @SerialName("refresh_token") val refreshToken: String,
)
