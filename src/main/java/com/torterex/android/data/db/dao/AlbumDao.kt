/*
 * Room access to the cached server albums: a Flow and a one-shot read in the same order, a count,
 * upserts, deletes, and a transactional full replace.
 */
package com.torterex.android.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.torterex.android.data.db.entity.AlbumEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface AlbumDao {

    /**
     * Albums without takenAt sort by createdAt; equal dates fall back to name, so two albums dated
     * alike list "A" before "B".
     */
    @Query("SELECT * FROM albums ORDER BY COALESCE(takenAt, createdAt) DESC, name ASC")
    fun observeAll(): Flow<List<AlbumEntity>>

    @Query("SELECT * FROM albums ORDER BY COALESCE(takenAt, createdAt) DESC, name ASC")
    suspend fun getAll(): List<AlbumEntity>

    @Query("SELECT COUNT(*) FROM albums")
    suspend fun count(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(albums: List<AlbumEntity>)

    @Query("DELETE FROM albums")
    suspend fun clear()

    @Query("DELETE FROM albums WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    /**
     * Clear and insert run in one transaction, so a failure rolls back to the old rows and
     * observers see only the finished result; an empty list leaves the table empty.
     */
    @Transaction
    suspend fun replaceAll(albums: List<AlbumEntity>) {
        clear()
        upsertAll(albums)
    }
}
