package com.torterex.android.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cover id and URLs are nullable, so an album can exist without a cover.
 */
@Entity(tableName = "albums")
data class AlbumEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "name") val title: String,
    val description: String,
    val ownerId: String,
    val coverPhotoId: String?,
    val coverThumbUrl: String?,
    val coverMediumUrl: String?,
    val photosCount: Int,
    val membersCount: Int,
    val updatedAt: String?,
    val createdAt: String? = null,
    /** Albums carry no capture time, so this stays null and the DAO's order falls back to createdAt. */
    val takenAt: String? = null,
)
