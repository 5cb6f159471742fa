/*
 * Declares local photo storage keyed by album: a flow of an album's photos, batch upsert, single
 * delete, whole-album clear and a count.
 */
package com.torterex.android.data.repo

import com.torterex.android.data.db.entity.PhotoEntity
import kotlinx.coroutines.flow.Flow

interface PhotoLocalSource {
    fun observeForAlbum(albumId: String): Flow<List<PhotoEntity>>
    suspend fun upsertAll(photos: List<PhotoEntity>)
    suspend fun deleteById(id: String)
    suspend fun clearAlbum(albumId: String)
    suspend fun countForAlbum(albumId: String): Int
}
