package com.torterex.android.domain.model

/**
 * Локальная запись о привязке: устройственный альбом → серверный альбом.
 */
data class SyncedAlbum(
    val deviceAlbumId: String,
    val deviceAlbumName: String,
    val serverAlbumId: String,
    val mode: SyncMode,
)
