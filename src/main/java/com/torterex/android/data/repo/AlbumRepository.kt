/*
 * Serves albums from the local store as flows of domain models and writes into that store from the
 * remote API and pushed events, so observers see each change through observeAlbums.
 */
package com.torterex.android.data.repo

import com.torterex.android.data.mapper.toDomain
import com.torterex.android.data.mapper.toEntity
import com.torterex.android.data.network.ObjectUrlResolver
import com.torterex.android.data.network.PersonalEvent
import com.torterex.android.domain.model.Album
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AlbumRepository(
    private val remote: AlbumRemoteSource,
    private val local: AlbumLocalSource,
    private val photos: PhotoLocalSource,
    private val resolver: ObjectUrlResolver,
) {

    fun observeAlbums(): Flow<List<Album>> =
        local.observeEntities().map { entities -> entities.map { it.toDomain(resolver) } }

    /**
     * Null means the id is absent from the local store; each emission scans the whole list.
     */
    fun observeAlbum(albumId: String): Flow<Album?> = observeAlbums().map { items -> items.firstOrNull { it.id == albumId } }

    /**
     * All remote albums are mapped before replaceAll, so a failed fetch leaves the store
     * untouched; any exception returns false.
     */
    suspend fun refresh() = try {
        val latest = remote.fetchAlbums().map { dto -> dto.toEntity() }
        local.replaceAll(latest)
        true
    } catch (e: Exception) {
        false
    }

    suspend fun loadAlbum(albumId: String) = try {
        local.upsert(listOf(remote.fetchAlbum(albumId).toEntity()))
        true
    } catch (e: Exception) {
        false
    }

    suspend fun apply(event: PersonalEvent) {
        when (event) {
            is PersonalEvent.AlbumUpserted -> local.upsert(listOf(event.album.toEntity()))
            is PersonalEvent.AlbumDeleted -> {
                local.deleteByIds(listOf(event.albumId))
                photos.clearAlbum(event.albumId)
            }
            // Reconnection triggers a full refresh whose result is dropped.
            PersonalEvent.Reconnected -> refresh()
        }
    }
}
