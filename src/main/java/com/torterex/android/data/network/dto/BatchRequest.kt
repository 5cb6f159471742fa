package com.torterex.android.data.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Body of the batch move and copy calls: the photos and the target album. */
@Serializable
data class BatchRequest(
    @SerialName("photo_ids") val photoIds: List<String>,
    @SerialName("album_id") val albumId: String,
)
