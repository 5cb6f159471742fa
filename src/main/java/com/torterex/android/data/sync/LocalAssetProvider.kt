package com.torterex.android.data.sync

import java.io.InputStream

/** Reads local MediaStore assets and their original bytes. */
interface LocalAssetProvider {
    /**
     * Lists the local assets that belong to the given device album.
     */
    suspend fun assets(deviceAlbumId: String): List<LocalAsset>

    /** Opens the asset's original bytes. Caller owns closing the stream. */
    fun openStream(uri: String): InputStream?

    /** Content hashes of local assets outside the given album. */
    suspend fun hashesOutside(deviceAlbumId: String): Set<String>
}
