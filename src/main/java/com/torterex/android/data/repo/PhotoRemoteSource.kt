/*
 * Suspending network contract for an album's photos: a cursor-paged listing, a listing since a
 * given value, and one photo by id.
 */
package com.torterex.android.data.repo

import com.torterex.android.data.network.dto.PhotoDto
import com.torterex.android.data.network.dto.PhotoListDto
import com.torterex.android.domain.model.ApiException

interface PhotoRemoteSource {
    suspend fun fetchPage(albumId: String, cursor: String?): PhotoListDto
    suspend fun fetchSince(albumId: String, since: String): PhotoListDto

    @Throws(ApiException::class)
    suspend fun fetchPhoto(photoId: String): PhotoDto
}
