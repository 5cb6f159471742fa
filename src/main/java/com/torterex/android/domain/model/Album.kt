package com.torterex.android.domain.model

/**
 * Álbum del servicio. NO es el agrupador del carrete local (eso es [DeviceAlbum]).
 */
data class Album(
    val id: String,
    val title: String,
    val description: String,
    val ownerId: String,
    val coverPhotoId: String?,
    val coverThumbUrl: String?,
    val coverMediumUrl: String?,
    val photosCount: Int,
    val membersCount: Int,
    val updatedAt: String?,
)
