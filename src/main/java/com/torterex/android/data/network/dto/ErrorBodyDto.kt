/*
 * Error code and message, falling back to a generic internal error when either field is absent.
 */
package com.torterex.android.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ErrorBodyDto(
    val code: String = "internal_error",
    val message: String = "internal server error",
)
