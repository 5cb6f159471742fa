/*
 * Adapts the photo remote source to the API: fetchPage pages by cursor, fetchSince asks for photos
 * after a since value with limit 200, and fetchPhoto loads one photo.
 */
package com.torterex.android.data.repo

import com.torterex.android.data.network.GaloApi
import com.torterex.android.domain.model.ApiException

internal class ApiPhotoRemoteSource(private val api: GaloApi) : PhotoRemoteSource {
    override suspend fun fetchPage(albumId: String, cursor: String?) = api.photos(albumId, cursor = cursor)
    override suspend fun fetchSince(albumId: String, since: String) = api.photos(albumId, since = since, limit = 200)

    @Throws(ApiException::class)
    override suspend fun fetchPhoto(photoId: String) = api.photo(photoId)
}
