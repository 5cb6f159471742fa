package com.torterex.android.data.db.entity

/**
 * Cover id and URLs are nullable, so an album can exist without a cover.
 */
data class AlbumEntity(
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
