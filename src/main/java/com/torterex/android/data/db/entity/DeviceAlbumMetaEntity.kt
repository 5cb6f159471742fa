package com.torterex.android.data.db.entity

/**
 * 本地（手机）相册元信息。
 */
data class DeviceAlbumMetaEntity(
    val deviceAlbumId: String,
    val displayName: String?,
    val coverUri: String?,
    val updatedAt: Long,
)
