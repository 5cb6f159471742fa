/*
 * Declares the local album cache: an entity stream, a row count, and whole-list replace, batch
 * upsert and id-based delete.
 */
package com.torterex.android.data.repo

import com.torterex.android.data.db.entity.AlbumEntity
import kotlinx.coroutines.flow.Flow

/** Local album cache boundary. */
interface AlbumLocalSource {
    fun observeEntities(): Flow<List<AlbumEntity>>
    suspend fun count(): Int
    suspend fun replaceAll(albums: List<AlbumEntity>)
    suspend fun upsert(albums: List<AlbumEntity>)
    suspend fun deleteByIds(ids: List<String>)
}
