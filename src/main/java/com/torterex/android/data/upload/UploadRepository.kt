/*
 * Turns content URIs and device-album assets into upload job rows and schedules each one with
 * UploadScheduler, keyed by the job's id. Every job starts as "QUEUED" with zero progress and
 * attempts. The row is written before scheduling, so the work started for that id can load it
 * through getById. Status changes are written back through updateState. observeJobs and
 * observeSyncUploads expose those rows as domain models.
 */
package com.torterex.android.data.upload

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.torterex.android.data.db.dao.UploadDao
import com.torterex.android.data.db.entity.UploadJobEntity
import com.torterex.android.domain.model.SyncUpload
import com.torterex.android.domain.model.UploadJob
import com.torterex.android.domain.model.UploadStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.util.UUID

/**
 * Arguments are positional, so their order must match the UploadJob constructor; the stored status
 * string is mapped back through UploadStatus.from.
 */
internal fun UploadJobEntity.toDomain(): UploadJob = UploadJob(
    id,
    albumId,
    filename,
    mimeType,
    size,
    UploadStatus.from(status),
    progress,
    error,
    attempts,
    wifiOnly,
    createdAt,
)

class UploadRepository(
    private val context: Context,
    private val dao: UploadDao,
) {
    fun observeJobs(): Flow<List<UploadJob>> =
        dao.observeAll().map { list -> list.map { it.toDomain() } }

    // Rows with a null deviceAlbumId are dropped by mapNotNull, so only jobs tied to a device
    // album show up here.
    fun observeSyncUploads(): Flow<List<SyncUpload>> =
        dao.observeSyncJobs().map { list ->
            list.mapNotNull { job ->
                job.deviceAlbumId?.let {
                    SyncUpload(
                        deviceAlbumId = it,
                        status = UploadStatus.from(job.status),
                        progress = job.progress,
                        wifiOnly = job.wifiOnly,
                    )
                }
            }
        }

    // Returns how many URIs were turned into jobs; each URI gets a fresh random id, so passing the
    // same URI twice creates two separate jobs.
    suspend fun enqueue(albumId: String, uris: List<Uri>, wifiOnly: Boolean): Int {
        var count = 0
        for (uri in uris) {
            val meta = queryMeta(uri) ?: continue
            val job = UploadJobEntity(
                id = UUID.randomUUID().toString(),
                albumId = albumId,
                uri = uri.toString(),
                filename = meta.name,
                mimeType = meta.mimeType,
                size = meta.size,
                status = "QUEUED",
                progress = 0,
                error = null,
                attempts = 0,
                wifiOnly = wifiOnly,
                createdAt = System.currentTimeMillis(),
                convertedPath = null,
            )
            // The row must exist before scheduling, because the scheduled work only carries the
            // job id.
            dao.upsert(job)
            UploadScheduler.enqueue(context, job.id, wifiOnly)
            count++
        }
        return count
    }

    /**
     * 系统相册同步入列。
     * status=QUEUED、progress=0、attempts=0。
     */
    suspend fun enqueueSync(
        deviceAlbumId: String,
        serverAlbumId: String,
        assetKey: String,
        uri: String,
        filename: String,
        mimeType: String?,
        contentHash: String?,
        mode: String,
        wifiOnly: Boolean,
    ) {
        // Size is left at 0 here because no metadata query is made for sync assets; kind "sync"
        // and deviceAlbumId mark the row as a sync job.
        val job = UploadJobEntity(
            id = UUID.randomUUID().toString(),
            albumId = serverAlbumId,
            uri = uri,
            filename = filename,
            mimeType = mimeType,
            size = 0L,
            status = "QUEUED",
            progress = 0,
            error = null,
            attempts = 0,
            wifiOnly = wifiOnly,
            createdAt = System.currentTimeMillis(),
            convertedPath = null,
            deviceAlbumId = deviceAlbumId,
            assetKey = assetKey,
            contentHash = contentHash,
            syncMode = mode,
            kind = "sync",
        )
        dao.upsert(job)
        UploadScheduler.enqueue(context, job.id, wifiOnly)
    }

    suspend fun requeuePending() {
        // Running jobs are reset first so that getPending can include them; rescheduling is
        // harmless for work still queued, since UploadScheduler uses the job id as a unique name
        // with KEEP.
        dao.resetRunning()
        dao.getPending().forEach { UploadScheduler.enqueue(context, it.id, it.wifiOnly) }
    }

    suspend fun getById(id: String): UploadJobEntity? = dao.getById(id)

    // Scans every pending row, so the cost grows with the queue length.
    suspend fun isPending(assetKey: String): Boolean =
        dao.getPending().any { it.assetKey == assetKey }

    suspend fun updateState(
        id: String,
        status: UploadStatus,
        progress: Int,
        error: String?,
        attempts: Int,
        convertedPath: String?,
    ) {
        // The status is stored as the enum name, which UploadStatus.from reads back.
        dao.updateState(id, status.name, progress, error, attempts, convertedPath)
    }

    suspend fun clearCompleted() {
        dao.clearCompleted()
    }

    private data class UriMeta(val name: String, val mimeType: String?, val size: Long)

    private fun queryMeta(uri: Uri): UriMeta? {
        val resolver = context.contentResolver
        /**
         * runCatching turns a provider exception into a null MIME type instead of aborting the
         * enqueue.
         */
        val mime = runCatching { resolver.getType(uri) }.getOrNull()
        val cursor = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        }.getOrNull()
        cursor?.use {
            if (it.moveToFirst()) {
                val nameIdx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIdx = it.getColumnIndex(OpenableColumns.SIZE)
                val name = if (nameIdx >= 0) it.getString(nameIdx) else null
                val size = if (sizeIdx >= 0 && !it.isNull(sizeIdx)) it.getLong(sizeIdx) else 0L
                return UriMeta(name ?: "file", mime, size)
            }
        }
        return UriMeta(uri.lastPathSegment ?: "file", mime, 0)
    }
}
