package com.torterex.android.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A persisted background upload job. */
@Entity(tableName = "upload_queue")
data class UploadJobEntity(
    @PrimaryKey val id: String,
    val albumId: String,
    val uri: String,
    val filename: String,
    val mimeType: String?,
    val size: Long,
    @ColumnInfo(name = "state") val status: String,
    val progress: Int,
    val error: String?,
    val attempts: Int,
    val wifiOnly: Boolean,
    val createdAt: Long,
    /** Path of the converted temp file, if conversion was applied. */
    val convertedPath: String?,
    val deviceAlbumId: String? = null,
    val assetKey: String? = null,
    val contentHash: String? = null,
    val syncMode: String? = null,
    /** "sync" for a device-album sync upload, "upload" for one the user picked. */
    val kind: String = "upload",
)
