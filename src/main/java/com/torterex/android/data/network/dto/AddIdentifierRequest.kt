/*
 * Serializable request payload holding an email and a phone, each defaulting to an empty string
 * when omitted.
 */
package com.torterex.android.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AddIdentifierRequest(
    val email: String = "",
    val phone: String = "",
)
