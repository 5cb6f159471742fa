/*
 * Rebuilds the local sync records for one device album from the provenance stamps stored in its
 * media items, running on the IO dispatcher. Each item with a stamp that carries a server photo id
 * gets an asset row. If the stamp also names a server album, the album link is merged with any
 * existing link. The result counts the items that were recovered this way.
 */
package com.torterex.android.data.sync

import android.content.Context
import android.net.Uri
import com.torterex.android.data.db.dao.SyncDao
import com.torterex.android.data.db.entity.DeviceAssetEntity
import com.torterex.android.data.db.entity.SyncedAlbumEntity
import com.torterex.android.data.media.MediaStoreDeviceSource
import com.torterex.android.domain.model.SyncMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SyncRecovery(
    private val context: Context,
    private val dao: SyncDao,
    private val deviceSource: MediaStoreDeviceSource,
) {
    suspend fun recover(deviceAlbumId: String): Int = withContext(Dispatchers.IO) {
        var recovered = 0
        for (item in deviceSource.items(deviceAlbumId)) {
            // Items with no readable stamp, or with a stamp that lacks a server photo id, are
            // skipped and not counted.
            val provenance = ProvenanceStamp.read(context, Uri.parse(item.uri)) ?: continue
            val serverPhotoId = provenance.serverPhotoId ?: continue
            // The row takes its hash and server photo id from the stamp, while the null and
            // "PREVIEW" values are the same on every recovered row.
            dao.upsertAssets(
                listOf(
                    DeviceAssetEntity(
                        DeviceAssetEntity.key(deviceAlbumId, item.id),
                        deviceAlbumId,
                        item.id,
                        item.uri,
                        item.displayName,
                        item.mimeType,
                        item.size,
                        item.dateModified,
                        provenance.originalHash,
                        serverPhotoId,
                        null,
                        "PREVIEW",
                    ),
                ),
            )
            // The album link is written again for every stamped item, so updatedAt ends up at
            // the time of the last item.
            val serverAlbumId = provenance.serverAlbumId
            if (serverAlbumId != null) {
                val existing = dao.getSyncedAlbum(deviceAlbumId)
                // The stored mode is the enum name only when the stamped text parses. Otherwise it
                // is null here.
                val mode = provenance.mode?.let { SyncMode.parseOrNull(it)?.name }
                // Values already in the link win, and blank ones fall back to the stamp. With no
                // existing link and an unparseable mode, the album gets the item's album name, the
                // stamped server id and "MOVE".
                val name = existing?.deviceAlbumName?.ifBlank { null } ?: item.albumName
                val aid = existing?.serverAlbumId?.ifBlank { null } ?: serverAlbumId
                val m = existing?.mode ?: mode ?: "MOVE"
                dao.upsertSyncedAlbum(
                    SyncedAlbumEntity(
                        deviceAlbumId = deviceAlbumId,
                        deviceAlbumName = name,
                        serverAlbumId = aid,
                        mode = m,
                        updatedAt = System.currentTimeMillis(),
                    ),
                )
            }
            recovered++
        }
        // The count includes stamped items that had no server album id.
        recovered
    }
}
