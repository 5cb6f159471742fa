/*
 * Wraps an optional error body, which stays null when the payload carries no error field.
 */
package com.torterex.android.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ErrorEnvelopeDto(val error: ErrorBodyDto? = null)
