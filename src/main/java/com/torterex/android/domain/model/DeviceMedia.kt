/*
 * Describes one media item read from a device album, with size, dimensions, timestamps, path and
 * kind.
 */
package com.torterex.android.domain.model

/**
 * dateTaken may be null, while dateModified is always present.
 */
data class DeviceMedia(
    val id: Long,
    val uri: String,
    val albumId: String,
    val albumName: String,
    val displayName: String,
    val mimeType: String?,
    val size: Long,
    val width: Int,
    val height: Int,
    val dateModified: Long,
    val dateTaken: Long?,
    val relativePath: String,
    val kind: MediaKind
)
