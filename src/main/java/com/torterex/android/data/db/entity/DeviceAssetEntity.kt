/*
 * Room row for the "device_assets" table, one per phone photo, linking its MediaStore item to the
 * server photo id, upload time and state; assetKey from key() is the primary key.
 */
package com.torterex.android.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 本地（手机）照片索引：记录上传状态与服务器端 photoId 的映射关系。
 */
@Entity(tableName = "device_assets")
data class DeviceAssetEntity(
    @PrimaryKey val assetKey: String,
    val deviceAlbumId: String,
    val mediaStoreId: Long,
    val uri: String,
    val displayName: String,
    @ColumnInfo(name = "mediaType") val mimeType: String?,
    val size: Long,
    val dateModified: Long,
    val contentHash: String?,
    val serverPhotoId: String?,
    val uploadedAt: Long?,
    val state: String,
) {
    companion object {
        /**
         * Joins album id and MediaStore id with a slash, e.g. "cam" and 42 give "cam/42", so one
         * media id in two albums gets two rows.
         */
        fun key(deviceAlbumId: String, mediaStoreId: Long): String =
            "$deviceAlbumId/$mediaStoreId"
    }
}
