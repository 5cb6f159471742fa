package com.torterex.android.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Login request body.
 */
@Serializable
data class LoginRequest(
    val identifier: String,
    val password: String,
)
