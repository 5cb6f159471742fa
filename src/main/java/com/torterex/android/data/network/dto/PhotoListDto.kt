/*
 * Decodes one JSON page of photos and its next_cursor string; absent keys become an empty list and
 * null.
 */
package com.torterex.android.data.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhotoListDto(
    val photos: List<PhotoDto> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
)
