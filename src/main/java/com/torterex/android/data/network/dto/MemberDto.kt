package com.torterex.android.data.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Membership entry with the member's role and user.
 */
@Serializable
data class MemberDto(
    @SerialName("user_id") val userId: String = "",
    val role: String = "",
    val user: UserDto = UserDto(),
)
