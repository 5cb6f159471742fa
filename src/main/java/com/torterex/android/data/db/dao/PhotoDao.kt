/*
 * Room access to cached server photos, looked up by id or grouped by albumId, with newest-first
 * order that uses createdAt when takenAt is null.
 */
package com.torterex.android.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.torterex.android.data.db.entity.PhotoEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PhotoDao {

    /**
     * Room re-queries on any change to the photos table, so edits in other albums also trigger an
     * emission.
     */
    @Query("SELECT * FROM photos WHERE albumId = :albumId ORDER BY COALESCE(takenAt, createdAt) DESC")
    fun observeForAlbum(albumId: String): Flow<List<PhotoEntity>>

    @Query("SELECT * FROM photos WHERE albumId = :albumId ORDER BY COALESCE(takenAt, createdAt) DESC")
    suspend fun getForAlbum(albumId: String): List<PhotoEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM photos WHERE id = :id")
    suspend fun getById(id: String): PhotoEntity?

    @Query("SELECT COUNT(*) FROM photos WHERE albumId = :albumId")
    suspend fun countForAlbum(albumId: String): Int

    /**
     * REPLACE deletes a row whose key collides and inserts the new one, so every column is
     * overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(photos: List<PhotoEntity>)

    /**
     * Deletes only this album's photos; the album row itself stays.
     */
    @Query("DELETE FROM photos WHERE albumId = :albumId")
    suspend fun clearAlbum(albumId: String)

    @Query("DELETE FROM photos WHERE id = :id")
    suspend fun deleteById(id: String)
}
