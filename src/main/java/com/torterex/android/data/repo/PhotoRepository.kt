/*
 * Writes remote photo fetches into the local store and exposes that store as the observable read
 * path, mapping rows to domain photos with the resolver. Callers learn of new data through
 * observePhotos, not through return values. Fetch failures are caught and reported as false or as
 * an offline page.
 */
package com.torterex.android.data.repo

import android.util.Log
import com.torterex.android.data.mapper.toDomain
import com.torterex.android.data.mapper.toEntity
import com.torterex.android.data.network.ObjectUrlResolver
import com.torterex.android.data.network.dto.PhotoDto
import com.torterex.android.domain.model.Photo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PhotoRepository(
    private val remote: PhotoRemoteSource,
    private val local: PhotoLocalSource,
    internal val resolver: ObjectUrlResolver,
) {
    fun observePhotos(albumId: String): Flow<List<Photo>> =
        local.observeForAlbum(albumId).map { rows -> rows.map { it.toDomain(resolver) } }

    /**
     * Any failure yields a null cursor with online false, so a null cursor alone does not
     * mean the last page was reached.
     */
    suspend fun loadNextPage(albumId: String, cursor: String?): PageResult = try {
        // The fetch runs before the upsert, so a fetch failure writes nothing to the local store.
        val page = remote.fetchPage(albumId, cursor)
        local.upsertAll(page.photos.map { it.toEntity() })
        PageResult(page.nextCursor, online = true)
    } catch (_: Exception) {
        PageResult(null, online = false)
    }

    suspend fun loadSince(albumId: String, since: String): Boolean = try {
        val page = remote.fetchSince(albumId, since)
        local.upsertAll(page.photos.map { it.toEntity() })
        true
    } catch (e: Exception) {
        // This is the only loader that logs its failure before returning false.
        Log.w("PhotoRepository", "loadSince failed", e)
        false
    }

    suspend fun upsert(photo: PhotoDto) {
        local.upsertAll(listOf(photo.toEntity()))
    }

    suspend fun refreshPhoto(photoId: String): Boolean = try {
        // The catch covers the ApiException declared by fetchPhoto as well as failures of the
        // local write.
        local.upsertAll(listOf(remote.fetchPhoto(photoId).toEntity()))
        true
    } catch (_: Exception) {
        false
    }

    /**
     * Only the local row is deleted; the remote source is not called.
     */
    suspend fun remove(photoId: String) {
        local.deleteById(photoId)
    }
}
