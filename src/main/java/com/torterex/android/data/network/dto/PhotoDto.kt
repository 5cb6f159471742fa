package com.torterex.android.data.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A photo or video as the server sends it. Every field has a default, so absent JSON keys decode to
 * empty, zero or null; object URLs are relative and resolved by ObjectUrlResolver.
 */
@Serializable
data class PhotoDto(
    val id: String = "",
    @SerialName("album_id") val albumId: String = "",
    @SerialName("original_filename") val originalFilename: String = "",
    val kind: String = "",
    @SerialName("mime_type") val mimeType: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    @SerialName("duration_ms") val durationMs: Long = 0,
    val size: Long = 0,
    @SerialName("taken_at") val takenAt: String? = null,
    val caption: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val tags: List<TagDto> = emptyList(),
    @SerialName("thumb_url") val thumbUrl: String? = null,
    @SerialName("medium_url") val mediumUrl: String? = null,
    @SerialName("preview_url") val previewUrl: String? = null,
    @SerialName("playback_url") val playbackUrl: String? = null,
    @SerialName("original_url") val originalUrl: String? = null,
    @SerialName("download_url") val downloadUrl: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    val exif: Map<String, JsonElement> = emptyMap(),
    val uploader: UserDto? = null,
    @SerialName("original_checksum") val originalChecksum: String? = null,
)
