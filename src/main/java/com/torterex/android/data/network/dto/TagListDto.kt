package com.torterex.android.data.network.dto

import kotlinx.serialization.Serializable

/** Lista de etiquetas. */
@Serializable
data class TagListDto(
    val tags: List<TagDto> = emptyList(),
)
