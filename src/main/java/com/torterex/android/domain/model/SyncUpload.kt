/*
 * Keeps a device album's upload status, progress and wifiOnly flag together.
 */
package com.torterex.android.domain.model

data class SyncUpload(
    val deviceAlbumId: String,
    val status: UploadStatus,
    val progress: Int,
    val wifiOnly: Boolean,
)
