/*
 * Implements PhotoLocalSource by passing each call through unchanged to PhotoDao, so row ordering,
 * conflict handling on upsert and per-album scoping are defined by the DAO queries.
 */
package com.torterex.android.data.repo

import com.torterex.android.data.db.dao.PhotoDao
import com.torterex.android.data.db.entity.PhotoEntity
import kotlinx.coroutines.flow.Flow

class RoomPhotoLocalSource(private val dao: PhotoDao) : PhotoLocalSource {
    override fun observeForAlbum(albumId: String): Flow<List<PhotoEntity>> = dao.observeForAlbum(albumId)
    override suspend fun upsertAll(photos: List<PhotoEntity>) { dao.upsertAll(photos) }
    override suspend fun deleteById(id: String) { dao.deleteById(id) }
    override suspend fun clearAlbum(albumId: String) { dao.clearAlbum(albumId) }
    override suspend fun countForAlbum(albumId: String) = dao.countForAlbum(albumId)
}
