/*
 * Lists a device album's media as LocalAsset records with the SHA-256 of each item's content, and
 * serves stored hashes from other albums plus content streams for the sync layer.
 */
package com.torterex.android.data.sync

import android.content.Context
import android.net.Uri
import com.torterex.android.data.db.dao.SyncDao
import com.torterex.android.data.db.entity.DeviceAssetEntity
import com.torterex.android.data.media.MediaStoreDeviceSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.InputStream

/**
 * Локальные ассеты альбома из [MediaStoreDeviceSource] вместе с SHA-256 их содержимого,
 * посчитанным при перечислении через [openStream].
 */
class DeviceLocalAssetProvider(
    private val context: Context,
    private val dao: SyncDao,
    private val deviceSource: MediaStoreDeviceSource,
) : LocalAssetProvider {

    override suspend fun assets(deviceAlbumId: String): List<LocalAsset> = withContext(Dispatchers.IO) {
        // Each item is read in full to hash it, on the IO dispatcher, so listing costs one read of
        // every file; an unreadable item is still listed, with a null hash.
        deviceSource.items(deviceAlbumId).map { item ->
            LocalAsset(
                DeviceAssetEntity.key(deviceAlbumId, item.id),
                item.id,
                item.displayName,
                item.mimeType,
                item.kind,
                hash(item.uri),
                item.uri,
            )
        }
    }

    override suspend fun hashesOutside(deviceAlbumId: String): Set<String> =
        dao.hashesOutside(deviceAlbumId).toSet()

    override fun openStream(uri: String): InputStream? = runCatching {
        context.contentResolver.openInputStream(Uri.parse(uri))
    }.getOrNull()

    /**
     * Any failure to open or read the content yields null, and use closes the stream afterwards.
     */
    private fun hash(uri: String): String? = runCatching {
        openStream(uri)?.use { ContentHash.sha256(it) }
    }.getOrNull()
}
