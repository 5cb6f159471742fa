package com.torterex.android.data.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A public link to an album; [token] is the part after /share/.
 */
@Serializable
data class ShareLinkDto(
    val id: String = "",
    val token: String = "",
    @SerialName("expires_at") val expiresAt: String? = null,
)
