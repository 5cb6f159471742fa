package com.torterex.android.data.db.entity

/** Maps a device album to a server album. */
data class SyncedAlbumEntity(
    val deviceAlbumId: String,
    val deviceAlbumName: String,
    val serverAlbumId: String,
    val mode: String,
    val updatedAt: Long,
)
