package com.torterex.android.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Maps a device album to a server album; one row per device album, [id] in link order. */
@Entity(tableName = "synced_albums", indices = [Index(value = ["deviceAlbumId"], unique = true)])
data class SyncedAlbumEntity(
    val deviceAlbumId: String,
    val deviceAlbumName: String,
    val serverAlbumId: String,
    val mode: String,
    val updatedAt: Long,
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
)
