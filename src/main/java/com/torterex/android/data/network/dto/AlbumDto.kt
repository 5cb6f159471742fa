/*
 * Describes one album as decoded by kotlinx.serialization, mapping snake_case JSON keys to Kotlin
 * properties through @SerialName.
 */
package com.torterex.android.data.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON decode to empty strings, zero counts
 * or null rather than failing; timestamps stay unparsed strings.
 */
@Serializable
data class AlbumDto(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    @SerialName("owner_id") val ownerId: String = "",
    @SerialName("cover_photo_id") val coverPhotoId: String? = null,
    @SerialName("cover_thumb_url") val coverThumbUrl: String? = null,
    @SerialName("cover_medium_url") val coverMediumUrl: String? = null,
    @SerialName("photos_count") val photosCount: Int = 0,
    @SerialName("members_count") val membersCount: Int = 0,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
