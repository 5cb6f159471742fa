package com.torterex.android.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Photo metadata, including its media URLs, tags and EXIF data as JSON. */
@Entity(tableName = "photos")
data class PhotoEntity(
    @PrimaryKey val id: String,
    val albumId: String,
    val originalFilename: String,
    val kind: String,
    val mimeType: String?,
    val width: Int,
    val height: Int,
    val durationMs: Long,
    val size: Long,
    val takenAt: String?,
    val caption: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val isPanorama: Boolean,
    val thumbUrl: String?,
    val mediumUrl: String?,
    val previewUrl: String?,
    val playbackUrl: String?,
    val originalUrl: String?,
    val downloadUrl: String?,
    val createdAt: String?,
    val tagsJson: String = "[]",
    val exifJson: String = "{}",
    val uploaderName: String? = null,
    val uploaderAvatarUrl: String? = null,
)
