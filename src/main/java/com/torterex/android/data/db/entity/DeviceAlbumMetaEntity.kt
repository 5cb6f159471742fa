package com.torterex.android.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 本地（手机）相册元信息。
 */
@Entity(tableName = "device_albums")
data class DeviceAlbumMetaEntity(
    @PrimaryKey @ColumnInfo(name = "id") val deviceAlbumId: String,
    @ColumnInfo(name = "name") val displayName: String?,
    val coverUri: String?,
    val updatedAt: Long,
)
