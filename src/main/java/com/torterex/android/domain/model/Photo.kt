/*
 * Holds one media item of an album as an immutable value: its ids, kind, dimensions, duration,
 * size, caption and nullable URLs for several renditions.
 */
package com.torterex.android.domain.model

/**
 * Location, tags, exif and uploader fields have defaults (null or empty), so callers may omit
 * them; every other field must be passed.
 */
data class Photo(
    val id: String,
    val albumId: String,
    val originalFilename: String,
    val kind: MediaKind,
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
    val tags: List<Tag> = emptyList(),
    val exif: Map<String, String> = emptyMap(),
    val uploaderName: String? = null,
    val uploaderAvatarUrl: String? = null,
)
