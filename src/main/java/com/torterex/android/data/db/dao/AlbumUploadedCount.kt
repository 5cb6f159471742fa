package com.torterex.android.data.db.dao

/** Per-album count of distinct assets. */
data class AlbumUploadedCount(val deviceAlbumId: String, val count: Int)
