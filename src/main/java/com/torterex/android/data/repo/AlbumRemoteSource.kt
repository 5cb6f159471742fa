/*
 * Declares remote album fetches, the whole list or one album by id, each declared to throw
 * ApiException.
 */
package com.torterex.android.data.repo

import com.torterex.android.data.network.dto.AlbumDto
import com.torterex.android.domain.model.ApiException

/** Remote album API boundary. */
interface AlbumRemoteSource {
    @Throws(ApiException::class)
    suspend fun fetchAlbums(): List<AlbumDto>

    @Throws(ApiException::class)
    suspend fun fetchAlbum(albumId: String): AlbumDto
}
