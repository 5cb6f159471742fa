package com.torterex.android.data.network.dto

import kotlinx.serialization.Serializable

/** New album body. */
@Serializable
data class CreateAlbumRequest(
    val title: String,
)
