/*
 * Connects a local sync database (through SyncDao) with the phone's MediaStore (through
 * MediaStoreDeviceSource). Database reads come back as Flows, with row lists turned into maps
 * keyed by device album id. Writes store album-to-server links, per-album custom names and covers,
 * and upload records, with enums saved by name. Name and cover edits first read the current
 * metadata row so that writing one field keeps the other. Device media is removed from the index
 * only after the device source reports that it deleted something.
 */
package com.torterex.android.data.repo

import android.content.IntentSender
import android.net.Uri
import com.torterex.android.data.db.dao.SyncDao
import com.torterex.android.data.db.entity.DeviceAlbumMetaEntity
import com.torterex.android.data.db.entity.DeviceAssetEntity
import com.torterex.android.data.db.entity.SyncedAlbumEntity
import com.torterex.android.data.media.MediaStoreDeviceSource
import com.torterex.android.domain.model.DeviceAlbum
import com.torterex.android.domain.model.DeviceAlbumMeta
import com.torterex.android.domain.model.DeviceMedia
import com.torterex.android.domain.model.LocalAssetState
import com.torterex.android.domain.model.SyncMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SyncRepository(
    private val dao: SyncDao,
    private val deviceSource: MediaStoreDeviceSource,
) {
    fun observeLinks(): Flow<List<SyncedAlbumEntity>> = dao.observeSyncedAlbums()

    fun observeAssets(deviceAlbumId: String): Flow<List<DeviceAssetEntity>> =
        dao.observeAssets(deviceAlbumId)

    /**
     * Each count row becomes one map entry keyed by its device album id, and a later duplicate id
     * replaces an earlier one. Albums with no row are left out of the map, so callers get null for
     * them, not 0.
     */
    fun observeUploadedCounts(): Flow<Map<String, Int>> =
        dao.observeUploadedCounts().map { rows -> rows.associate { it.deviceAlbumId to it.count } }

    /**
     * This uses the same row-to-map conversion as the uploaded counts, so an album with no row is
     * absent from the map.
     */
    fun observeMissingCopyCounts(): Flow<Map<String, Int>> =
        dao.observeMissingCopyCounts().map { rows -> rows.associate { it.deviceAlbumId to it.count } }

    suspend fun assets(deviceAlbumId: String): List<DeviceAssetEntity> = dao.getAssets(deviceAlbumId)

    /** Ids of device albums that have been indexed. */
    suspend fun indexedAlbumIds(): List<String> = dao.indexedAlbumIds()

    suspend fun deleteAsset(assetKey: String) {
        dao.deleteAsset(assetKey)
    }

    suspend fun getAsset(assetKey: String): DeviceAssetEntity? = dao.getAsset(assetKey)

    suspend fun currentLink(deviceAlbumId: String): SyncedAlbumEntity? = dao.getSyncedAlbum(deviceAlbumId)

    fun deviceAlbums(): List<DeviceAlbum> = deviceSource.albums()

    fun deviceItems(albumId: String): List<DeviceMedia> = deviceSource.items(albumId)

    /**
     * The whole link row is written in one upsert, keyed by device album id. The mode is stored as
     * its enum name, and updatedAt is set to the current time.
     */
    suspend fun link(deviceAlbumId: String, deviceAlbumName: String, serverAlbumId: String, mode: SyncMode) {
        dao.upsertSyncedAlbum(
            SyncedAlbumEntity(
                deviceAlbumId = deviceAlbumId,
                deviceAlbumName = deviceAlbumName,
                serverAlbumId = serverAlbumId,
                mode = mode.name,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    suspend fun unlink(deviceAlbumId: String) {
        dao.deleteSyncedAlbum(deviceAlbumId)
    }

    // --- album metadata (custom name / cover) ---

    fun observeAlbumMeta(): Flow<Map<String, DeviceAlbumMeta>> = dao.observeAlbumMeta().map { rows ->
        rows.associate { it.deviceAlbumId to DeviceAlbumMeta(it.deviceAlbumId, it.displayName, it.coverUri) }
    }

    /**
     * This returns null when no metadata row exists for the album. Otherwise it copies the
     * entity's fields into the domain model.
     */
    suspend fun albumMeta(deviceAlbumId: String): DeviceAlbumMeta? =
        dao.getAlbumMeta(deviceAlbumId)?.let { DeviceAlbumMeta(it.deviceAlbumId, it.displayName, it.coverUri) }

    /** Set a custom display name; blank clears it. The existing cover is kept. */
    suspend fun setAlbumName(deviceAlbumId: String, name: String?) {
        // The current row is read first so the full-row upsert can carry the current cover
        // forward. Example: "  Trip " is stored as "Trip", while "   " or null clears the name and
        // keeps the cover.
        val existing = dao.getAlbumMeta(deviceAlbumId)
        dao.upsertAlbumMeta(
            DeviceAlbumMetaEntity(
                deviceAlbumId = deviceAlbumId,
                displayName = name?.trim()?.takeIf { it.isNotEmpty() },
                coverUri = existing?.coverUri,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * This works like setAlbumName in reverse: it keeps the existing name and writes the cover as
     * given, so a null coverUri clears the cover.
     */
    suspend fun setAlbumCover(deviceAlbumId: String, coverUri: String?) {
        val existing = dao.getAlbumMeta(deviceAlbumId)
        dao.upsertAlbumMeta(
            DeviceAlbumMetaEntity(
                deviceAlbumId = deviceAlbumId,
                displayName = existing?.displayName,
                coverUri = coverUri,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    /** Forget this phone's album: wipe its index, local custom metadata, and server link. */
    suspend fun forgetAlbum(deviceAlbumId: String) {
        // These are three separate suspend calls. If one throws, the calls after it do not run, so
        // the album's metadata or link can be left in place.
        dao.clearAlbum(deviceAlbumId)
        dao.deleteAlbumMeta(deviceAlbumId)
        dao.deleteSyncedAlbum(deviceAlbumId)
    }

    // --- device-side cleanup ---

    /** Create the system consent request to delete these MediaStore rows. */
    fun deleteConsent(uris: List<Uri>): IntentSender? = deviceSource.deleteConsent(uris)

    /** Delete one asset from the phone and drop its index row. Returns true if deleted. */
    suspend fun removeDeviceAsset(assetKey: String, uri: Uri): Boolean {
        // The result is true only when the source reports at least one deleted row, and only then
        // is the index row dropped. Example: if delete returns 0, the method returns false and the
        // index row stays.
        val deleted = deviceSource.delete(listOf(uri)) > 0
        if (deleted) dao.deleteAsset(assetKey)
        return deleted
    }

    /** Current MediaStore Uris of every phone item in an album. */
    fun deviceItemUris(albumId: String): List<Uri> = deviceSource.items(albumId).map { Uri.parse(it.uri) }

    /**
     * This upserts a single asset row, sets uploadedAt to the current time and stores the state as
     * its enum name.
     */
    suspend fun recordUploaded(
        deviceAlbumId: String,
        assetKey: String,
        mediaStoreId: Long,
        uri: String,
        displayName: String,
        mimeType: String?,
        contentHash: String?,
        serverPhotoId: String,
        state: LocalAssetState,
    ) {
        // Size and modification time are not tracked here; they are stored as 0.
        dao.upsertAssets(
            listOf(
                DeviceAssetEntity(
                    assetKey = assetKey,
                    deviceAlbumId = deviceAlbumId,
                    mediaStoreId = mediaStoreId,
                    uri = uri,
                    displayName = displayName,
                    mimeType = mimeType,
                    size = 0L,
                    dateModified = 0L,
                    contentHash = contentHash,
                    serverPhotoId = serverPhotoId,
                    uploadedAt = System.currentTimeMillis(),
                    state = state.name,
                ),
            ),
        )
    }
}
