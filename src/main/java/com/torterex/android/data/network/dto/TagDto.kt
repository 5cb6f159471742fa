/*
 * Serializable tag whose fields both have defaults, so JSON missing either key still decodes.
 */
package com.torterex.android.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class TagDto(
    val id: String = "",
    val name: String = ""
)
