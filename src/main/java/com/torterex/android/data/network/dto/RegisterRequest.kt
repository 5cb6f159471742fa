/*
 * Serializable registration body that requires password and name, while email and phone default to
 * empty strings.
 */
package com.torterex.android.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String = "",
    val phone: String = "",
    val password: String,
    val name: String,
)
