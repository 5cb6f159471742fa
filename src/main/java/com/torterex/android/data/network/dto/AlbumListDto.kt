/*
 * Serializable holder for a list of albums.
 */
package com.torterex.android.data.network.dto

import kotlinx.serialization.Serializable

/**
 * A missing albums field decodes as an empty list.
 */
@Serializable
internal data class AlbumListDto(
    val albums: List<AlbumDto> = emptyList(),
)
