package com.torterex.android.data.network.dto

import kotlinx.serialization.Serializable

// Wraps an album together with the caller's optional `role`.
@Serializable
data class AlbumEnvelopeDto(
    val album: AlbumDto,
    val role: String? = null,
)
