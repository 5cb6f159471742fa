package com.torterex.android.data.network.dto

import kotlinx.serialization.Serializable

/**
 * `/me` payload: the user and, when the server sends them, the user's preferences.
 */
@Serializable
data class UserEnvelopeDto(
    val user: UserDto = UserDto(),
    val preferences: PreferencesDto? = null,
)
