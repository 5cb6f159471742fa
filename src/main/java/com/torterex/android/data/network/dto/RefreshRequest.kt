/*
 * Serializable request body holding a refresh token, encoded under the JSON key refresh_token.
 */
package com.torterex.android.data.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    @SerialName("refresh_token") val refreshToken: String,
)
