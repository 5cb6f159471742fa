/*
 * Holds visible names and label mappings, each defaulting empty when omitted.
 */
package com.torterex.android.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PhotoInfoPrefsDto(
    val visible: List<String> = emptyList(),
    val labels: Map<String, String> = emptyMap(),
)
