/*
 * Forwards sync uploads to an upload repository, passing the asset's fields, the mode's enum name
 * and a Wi-Fi-only flag.
 */
package com.torterex.android.data.sync

import com.torterex.android.data.upload.UploadRepository
import com.torterex.android.domain.model.SyncMode

/** Adapts [UploadRepository] to the [SyncUploadQueue] port. */
class RepositorySyncUploadQueue(
    private val uploads: UploadRepository,
    private val wifiOnly: () -> Boolean,
) : SyncUploadQueue {
    override suspend fun enqueue(deviceAlbumId: String, serverAlbumId: String, asset: LocalAsset, mode: SyncMode) {
        // The lambda is called on each enqueue, so a changed Wi-Fi setting applies to later
        // uploads.
        uploads.enqueueSync(deviceAlbumId, serverAlbumId, asset.assetKey, asset.uri, asset.displayName, asset.mimeType,
            contentHash = asset.contentHash, mode = mode.name, wifiOnly = wifiOnly())
    }
    override suspend fun isPending(assetKey: String) = uploads.isPending(assetKey)
}
