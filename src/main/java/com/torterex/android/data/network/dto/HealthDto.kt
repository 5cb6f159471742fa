/*
 * Health payload where status defaults to empty and db, s3 and video stay null when omitted.
 */
package com.torterex.android.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class HealthDto(
    val status: String = "",
    val db: String? = null,
    val s3: String? = null,
    val video: String? = null,
)
