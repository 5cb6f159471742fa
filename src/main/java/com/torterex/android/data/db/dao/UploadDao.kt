/*
 * Room access to the upload_queue table, where job state is a plain string: QUEUED and RUNNING
 * count as pending, SUCCESS rows can be purged, and resetRunning turns RUNNING back into QUEUED.
 * The state strings written through updateState must match these literals for the filters to find
 * the jobs.
 */
package com.torterex.android.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.torterex.android.data.db.entity.UploadJobEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface UploadDao {

    /**
     * Oldest job first; re-emits on any change to the queue.
     */
    @Query("SELECT * FROM upload_queue ORDER BY createdAt")
    fun observeAll(): Flow<List<UploadJobEntity>>

    /**
     * Returns null when no job has this id.
     */
    @Query("SELECT * FROM upload_queue WHERE id = :id")
    suspend fun getById(id: String): UploadJobEntity?

    @Query("SELECT * FROM upload_queue WHERE state IN ('QUEUED', 'RUNNING') ORDER BY createdAt")
    suspend fun getPending(): List<UploadJobEntity>

    /** Jobs of kind `sync`, oldest first. */
    @Query("SELECT * FROM upload_queue WHERE kind = 'sync' ORDER BY createdAt")
    fun observeSyncJobs(): Flow<List<UploadJobEntity>>

    /**
     * REPLACE on an existing id overwrites every column, progress and attempts included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(job: UploadJobEntity)

    /**
     * All five columns are written together, so callers must pass the current attempts and
     * convertedPath to keep them, and null clears error or convertedPath; state must be one of the
     * literals the other queries filter on, such as 'QUEUED', 'RUNNING' or 'SUCCESS'.
     */
    @Query(
        "UPDATE upload_queue SET state = :status, progress = :progress, error = :error, " +
            "attempts = :attempts, convertedPath = :convertedPath WHERE id = :id",
    )
    suspend fun updateState(
        id: String,
        status: String,
        progress: Int,
        error: String?,
        attempts: Int,
        convertedPath: String?,
    )

    /**
     * No effect when the id is absent.
     */
    @Query("DELETE FROM upload_queue WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Only jobs in state 'SUCCESS' are removed; failed and pending jobs stay.
     */
    @Query("DELETE FROM upload_queue WHERE state = 'SUCCESS'")
    suspend fun clearCompleted()

    /** Returns running jobs to `QUEUED`. */
    @Query("UPDATE upload_queue SET state = 'QUEUED' WHERE state = 'RUNNING'")
    suspend fun resetRunning()
}
