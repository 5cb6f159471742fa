package com.torterex.android.data.network.dto

import kotlinx.serialization.Serializable

/**
 * A response without photos decodes to an empty list instead of failing.
 */
@Serializable
data class UploadResponseDto(
    /** Las fotos resultantes del upload. */
    val photos: List<PhotoDto> = emptyList()
)
