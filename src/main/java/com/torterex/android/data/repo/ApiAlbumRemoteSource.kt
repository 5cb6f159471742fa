/*
 * Implements the album remote source by passing each call straight to the API, which may throw
 * ApiException.
 */
package com.torterex.android.data.repo

import com.torterex.android.data.network.GaloApi
import com.torterex.android.domain.model.ApiException

internal class ApiAlbumRemoteSource(private val api: GaloApi) : AlbumRemoteSource {
    @Throws(ApiException::class)
    override suspend fun fetchAlbums() = api.albums()

    @Throws(ApiException::class)
    override suspend fun fetchAlbum(albumId: String) = api.album(albumId)
}
