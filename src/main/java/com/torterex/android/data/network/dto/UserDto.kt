package com.torterex.android.data.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An account as the server shows it. Email and phone are null when the account has none.
 */
@Serializable
data class UserDto(
    val id: String = "",
    val name: String = "",
    val email: String? = null,
    val phone: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
)
