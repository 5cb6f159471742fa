package com.torterex.android.data.sync

import com.torterex.android.data.db.dao.SyncDao
import com.torterex.android.data.db.entity.DeviceAssetEntity
import com.torterex.android.data.db.entity.SyncedAlbumEntity
import com.torterex.android.domain.model.LocalAssetState
import com.torterex.android.domain.model.SyncMode
import com.torterex.android.domain.sync.SyncPolicy
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Drives reconciliation of synced albums.
 *
 * Invariants enforced here:
 *  - **Mutex** — a reconcile, a retarget and a restore's write never interleave.
 *  - **Server-less modes are inert** — an album whose mode does not contact the server
 *    returns early before any upload/rename/server-delete.
 *  - **Server state is reflected locally** — a PREVIEW photo missing from the server's
 *    live content is marked `ORPHANED`; an ORPHANED one present again is flipped back to `PREVIEW`.
 */
class SyncCoordinator(
    private val dao: SyncDao,
    private val local: LocalAssetProvider,
    private val remote: SyncRemote,
    private val uploadQueue: SyncUploadQueue,
    private val offloader: AssetOffloader,
    /** Shared with [RestoreManager], whose in-place writes take it too. */
    private val mutex: Mutex,
) {
    /** Reconcile one album. Returns true if there was something to reconcile. */
    suspend fun reconcile(deviceAlbumId: String): Boolean = mutex.withLock {
        reconcileLocked(deviceAlbumId)
    }

    /**
     * Re-point a device album's link to a different server album, without touching the device.
     * Existing server photos are **moved** to the new album, then the album is reconciled.
     *
     * The move is **verified** against the new server album's content: the link is
     * re-pointed only when every moved photo actually lands there, otherwise the link is left
     * on the old album.
     */
    suspend fun retarget(
        deviceAlbumId: String,
        deviceAlbumName: String,
        newServerAlbumId: String,
        mode: SyncMode,
    ): RetargetResult = mutex.withLock {
        val prevServerAlbumId = dao.getSyncedAlbum(deviceAlbumId)?.serverAlbumId?.takeIf { it.isNotBlank() }
        // distinct() is used because several device assets may point at the same server photo.
        val serverIds = dao.getAssets(deviceAlbumId).mapNotNull { it.serverPhotoId }.distinct()
        // Only move photos that are still in the previous server album. If that album is
        // unreachable, refuse and leave the link intact.
        val strandedCopies: Int
        // In these cases nothing is moved and the link is rewritten directly: no previous album,
        // the same album, or no server photos.
        if (prevServerAlbumId == null || prevServerAlbumId == newServerAlbumId || serverIds.isEmpty()) {
            strandedCopies = 0
        } else {
            // A failed read and an unreachable album both end up as null here. Either way the
            // method refuses before any move, and the link stays on the old album.
            val prevIds = runCatching { remote.serverChecksums(prevServerAlbumId) }.getOrNull()?.values?.toSet()
                ?: return@withLock RetargetResult.Refused(
                    "Прежний серверный альбом недоступен — фото перенести нельзя.",
                )
            val toMove = serverIds.filter { it in prevIds }
            // Example: 5 distinct ids with 3 still in the previous album gives toMove = 3 and
            // alreadyThere = 2.
            val alreadyThere = serverIds.size - toMove.size
            strandedCopies = alreadyThere
            if (toMove.isNotEmpty()) {
                // If the move fails, the method refuses before relinking, so the stored link still
                // names the old album.
                if (runCatching { remote.movePhotos(toMove, newServerAlbumId) }.isFailure) {
                    return@withLock RetargetResult.Refused("Не удалось перенести фото в новый альбом.")
                }
                // The new album is read back rather than trusting movePhotos, because only photos
                // actually found there count as landed.
                val after = runCatching { remote.serverChecksums(newServerAlbumId) }.getOrNull()
                    ?: return@withLock RetargetResult.Refused("Не удалось проверить перенос в новый альбом.")
                val afterIds = after.values.toSet()
                // Only ids that were moved are checked. Ids that were already outside the previous
                // album are not required to appear.
                val lostCount = toMove.count { it !in afterIds }
                if (lostCount > 0) return@withLock RetargetResult.Refused("В новый альбом не перенеслось фото: $lostCount.")
            }
        }
        // All moved photos verified on the new album before relinking.
        dao.upsertSyncedAlbum(
            SyncedAlbumEntity(
                deviceAlbumId = deviceAlbumId,
                deviceAlbumName = deviceAlbumName,
                serverAlbumId = newServerAlbumId,
                mode = mode.name,
                updatedAt = System.currentTimeMillis(),
            ),
        )
        // Reconcile under the new mapping while still holding the mutex. The link already stands,
        // so a server failure here is left to the next sync, as the other callers of reconcile do.
        runCatching { reconcileLocked(deviceAlbumId) }
        RetargetResult.Linked(strandedCopies = strandedCopies)
    }

    /** Reconcile every synced album. Returns true if any album was reconciled. */
    suspend fun reconcileAll(deviceAlbumIds: Collection<String>): Boolean {
        var changed = false
        // Each album takes and releases the mutex separately, so a retarget may run between two
        // albums. There is no short-circuit: every album is reconciled even after one returns
        // true.
        for (id in deviceAlbumIds) if (reconcile(id)) changed = true
        return changed
    }

    /**
     * Callers must already hold the mutex. retarget calls this directly because kotlinx Mutex is
     * not reentrant, so going through reconcile() from inside retarget would suspend forever.
     */
    private suspend fun reconcileLocked(deviceAlbumId: String): Boolean {
        val album = dao.getSyncedAlbum(deviceAlbumId) ?: return false
        val mode = SyncMode.from(album.mode)
        // Modes that don't contact the server never reconcile with it.
        if (!SyncPolicy.contactsServer(mode)) return false
        // A blank server album id counts as unlinked, and nothing is reconciled.
        val serverAlbumId = album.serverAlbumId.takeIf { it.isNotBlank() } ?: return false

        // This call is not wrapped in runCatching, so a server failure propagates out before any
        // local state changes. withLock still releases the mutex.
        val serverByChecksum = remote.serverChecksums(serverAlbumId)
        val livePhotoIds = serverByChecksum.values.toSet()
        val localAssets = local.assets(deviceAlbumId)
        // Reflect live server state locally — mark vanished-from-server photos ORPHANED.
        val knownAssets = reflectLostCopies(dao.getAssets(deviceAlbumId), livePhotoIds)
            .map {
                IndexedAsset(
                    assetKey = it.assetKey,
                    serverPhotoId = it.serverPhotoId,
                    contentHash = it.contentHash,
                    displayName = it.displayName,
                    state = it.state,
                )
            }
        val hashesPresentElsewhere = local.hashesOutside(deviceAlbumId)
        val actions = SyncPlanner.plan(localAssets, knownAssets, serverByChecksum, hashesPresentElsewhere)

        for (action in actions) {
            apply(deviceAlbumId, serverAlbumId, mode, action, livePhotoIds)
        }

        // MOVE mode: offload uploaded device copies; those that need user consent are
        // marked AWAITING_FREE.
        if (mode == SyncMode.MOVE) {
            offloadUploaded(deviceAlbumId, localAssets, livePhotoIds)
        }
        return true
    }

    /**
     * Offloads device copies of uploaded assets that are still in the album. A copy that needs
     * a write or delete consent is marked AWAITING_FREE. Failures are isolated per asset.
     */
    private suspend fun offloadUploaded(
        deviceAlbumId: String,
        localAssets: List<LocalAsset>,
        livePhotoIds: Set<String>,
    ) {
        // Only rows whose device copy is still listed in the album are offloaded.
        val live = localAssets.mapTo(HashSet()) { it.assetKey }
        for (asset in dao.getAssets(deviceAlbumId)) {
            if (asset.serverPhotoId == null || asset.assetKey !in live) continue
            // Skip previews, orphaned and server-only copies.
            if (asset.state == "PREVIEW" ||
                asset.state == "ORPHANED" ||
                asset.state == "SERVER_ONLY"
            ) continue
            // A thrown exception becomes null and is ignored like Failed, so one bad asset does
            // not stop the others.
            when (runCatching { offloader.offload(asset, livePhotoIds) }.getOrNull()) {
                is OffloadResult.NeedsWriteConsent,
                is OffloadResult.NeedsDeleteConsent,
                -> dao.markState(asset.assetKey, "AWAITING_FREE")

                is OffloadResult.Done, OffloadResult.Failed, OffloadResult.NotOnServer, null -> Unit
            }
        }
    }

    /**
     * Marks PREVIEW copies whose server photo is gone as ORPHANED, and ORPHANED copies whose
     * server photo is present again as PREVIEW.
     */
    private suspend fun reflectLostCopies(
        assets: List<DeviceAssetEntity>,
        livePhotoIds: Set<String>,
    ): List<DeviceAssetEntity> = assets.map { asset ->
        val photoId = asset.serverPhotoId
        if (photoId == null) {
            asset
        } else {
            // The checksum map's values are compared with server photo ids here and in retarget.
            val present = photoId in livePhotoIds
            when {
                asset.state == "PREVIEW" && !present -> {
                    dao.markState(asset.assetKey, "ORPHANED")
                    asset.copy(state = "ORPHANED")
                }
                asset.state == "ORPHANED" && present -> {
                    dao.markState(asset.assetKey, "PREVIEW")
                    asset.copy(state = "PREVIEW")
                }
                else -> asset
            }
        }
    }

    /**
     * Moves existing server photos to another server album **without touching the device** — the
     * link is unchanged. No-op on an empty batch.
     */
    suspend fun moveToServerAlbum(photoIds: List<String>, serverAlbumId: String) {
        if (photoIds.isEmpty()) return
        remote.movePhotos(photoIds, serverAlbumId)
    }

    private suspend fun apply(
        deviceAlbumId: String,
        serverAlbumId: String,
        mode: SyncMode,
        action: SyncAction,
        livePhotoIds: Set<String>,
    ) {
        when (action) {
            is SyncAction.Link -> record(deviceAlbumId, action.asset, action.photoId, mode)
            is SyncAction.Upload -> if (!uploadQueue.isPending(action.asset.assetKey)) {
                uploadQueue.enqueue(deviceAlbumId, serverAlbumId, action.asset, mode)
            }
            is SyncAction.RenameOnServer -> {
                // The rename runs on the server first. If the call throws, the local display name
                // is left unchanged.
                remote.renamePhoto(action.photoId, action.newName)
                dao.updateDisplayNameByServerPhoto(action.photoId, action.newName)
            }
            is SyncAction.DeleteOnServer -> {
                // The local row is deleted whether or not the server photo still existed.
                if (action.photoId in livePhotoIds) remote.deletePhoto(action.photoId) // already-gone is not an error
                dao.deleteAsset(action.assetKey)
            }
        }
    }

    private suspend fun record(deviceAlbumId: String, asset: LocalAsset, photoId: String, mode: SyncMode) {
        // MOVE records AWAITING_FREE (not UPLOADED): the device copy can be freed later.
        val state = if (mode == SyncMode.MOVE) LocalAssetState.AWAITING_FREE else LocalAssetState.UPLOADED
        dao.upsertAssets(
            listOf(
                DeviceAssetEntity(
                    assetKey = asset.assetKey,
                    deviceAlbumId = deviceAlbumId,
                    mediaStoreId = asset.mediaStoreId,
                    uri = asset.uri,
                    displayName = asset.displayName,
                    mimeType = asset.mimeType,
                    0L,
                    0L,
                    contentHash = asset.contentHash,
                    serverPhotoId = photoId,
                    uploadedAt = System.currentTimeMillis(),
                    state = state.name,
                ),
            ),
        )
    }

}
