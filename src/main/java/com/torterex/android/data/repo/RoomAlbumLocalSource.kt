/*
 * Implements AlbumLocalSource on AlbumDao by passing each call through unchanged, so the replace,
 * upsert, delete and count behaviour is whatever the DAO queries define.
 */
package com.torterex.android.data.repo

import com.torterex.android.data.db.dao.AlbumDao
import com.torterex.android.data.db.entity.AlbumEntity
import kotlinx.coroutines.flow.Flow

class RoomAlbumLocalSource(private val dao: AlbumDao) : AlbumLocalSource {
    override fun observeEntities(): Flow<List<AlbumEntity>> = dao.observeAll()
    override suspend fun replaceAll(albums: List<AlbumEntity>) { dao.replaceAll(albums) }
    override suspend fun upsert(albums: List<AlbumEntity>) { dao.upsertAll(albums) }
    override suspend fun deleteByIds(ids: List<String>) { dao.deleteByIds(ids) }
    override suspend fun count() = dao.count()
}
