/*
 * Upload queue contract: check whether an asset key is pending, or enqueue a local asset.
 */
package com.torterex.android.data.sync

import com.torterex.android.domain.model.SyncMode

interface SyncUploadQueue {
    suspend fun isPending(assetKey: String): Boolean
    suspend fun enqueue(deviceAlbumId: String, serverAlbumId: String, asset: LocalAsset, mode: SyncMode)
}
