package com.torterex.android.ui.albums

import com.torterex.android.domain.model.DeviceAlbum
import com.torterex.android.domain.model.SyncMode
import com.torterex.android.domain.model.SyncUpload
import com.torterex.android.domain.sync.AlbumSyncProgress

/**
 * Maps each device album to its upload progress. See [AlbumSyncProgress.resolve] for the
 * per-album rule. Albums for which no progress is resolved are omitted.
 */
internal fun albumSyncProgressByDevice(
    devices: List<DeviceAlbum>,
    modeByDevice: Map<String, SyncMode>,
    uploads: List<SyncUpload>,
    uploadedCounts: Map<String, Int>,
    missingCounts: Map<String, Int> = emptyMap(),
): Map<String, AlbumSyncProgress> {
    // Grouped once so each device looks up its uploads by id; uploads for albums not in devices
    // are ignored.
    val uploadsByAlbum = uploads.groupBy { it.deviceAlbumId }
    // Absent map entries default to DISABLED, no uploads and zero counts.
    return devices.mapNotNull { dev ->
        AlbumSyncProgress.resolve(
            mode = modeByDevice[dev.id] ?: SyncMode.DISABLED,
            uploads = uploadsByAlbum[dev.id] ?: emptyList(),
            uploadedCount = uploadedCounts[dev.id] ?: 0,
            totalCount = dev.itemCount,
            missingCount = missingCounts[dev.id] ?: 0,
        )?.let { dev.id to it }
    }.toMap()
}
