/*
 * Runs one queued upload job as a foreground WorkManager task. It reads the job, marks it RUNNING,
 * builds a streaming body (converting HEIC to JPEG first when needed), uploads it, stores the
 * returned photo and records device-asset provenance. Progress callbacks from the body go through
 * onProgress, which writes the percent to the job and refreshes the notification built by
 * foregroundInfo. The temp path of a converted file is written on every state update and the file
 * is deleted only after SUCCESS is stored. A failure becomes a retry or a final ERROR depending on
 * runAttemptCount against MAX_ATTEMPTS.
 */
package com.torterex.android.data.upload

import android.content.Context
import android.content.pm.ServiceInfo
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.torterex.android.GaloApplication
import com.torterex.android.data.db.entity.UploadJobEntity
import com.torterex.android.data.network.ErrorMapper
import com.torterex.android.data.network.StreamingRequestBody
import com.torterex.android.di.AppContainer
import com.torterex.android.domain.model.ApiException
import com.torterex.android.domain.model.LocalAssetState
import com.torterex.android.domain.model.SyncMode
import com.torterex.android.domain.model.UploadStatus
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * Uploads a single job in the foreground with a progress notification, streaming the file up and
 * retrying failures until MAX_ATTEMPTS is reached.
 */
class UploadWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    // The last percent we acted on — the progress callback fires very frequently,
    // so we only write to the DB / update the notification when the value actually changes.
    @Volatile
    private var lastPercent = -1

    override suspend fun doWork(): Result {
        // Without the application container there is no repository to record state in, so the work
        // fails without a retry.
        val container = (applicationContext as? GaloApplication)?.container
            ?: return Result.failure()
        val repo = container.uploadRepository
        val jobId = inputData.getString(UploadScheduler.KEY_JOB_ID) ?: return Result.failure()
        // A job missing from the database is reported as success, so WorkManager does not retry
        // it.
        val job = repo.getById(jobId) ?: return Result.success()
        // A job already marked as succeeded returns success without uploading again.
        if (job.status == "SUCCESS") return Result.success()

        // runAttemptCount is 0 on the first run and is stored as the job's attempts.
        val attempt = runAttemptCount
        repo.updateState(
            id = jobId,
            status = UploadStatus.RUNNING,
            progress = job.progress,
            error = null,
            attempts = attempt,
            convertedPath = job.convertedPath,
        )
        var tempPath: String? = job.convertedPath
        return try {
            // The worker is promoted to a data-sync foreground service before streaming begins;
            // percent 0 shows an indeterminate bar.
            setForeground(foregroundInfo(jobId, job.filename, 0))

            val source = Uri.parse(job.uri)
            // The lambda reads tempPath each time it runs, so progress writes carry the converted
            // path once it is assigned below.
            val prepared = prepareBody(source, job.filename, job.mimeType, job.size) { pct ->
                onProgress(repo, jobId, job.filename, pct, attempt, tempPath)
            }
            // Remember the converted temp file so it is stored on the job and deleted on success.
            prepared.tempPath?.let { tempPath = it }

            // Any exception from the upload, photo upsert or provenance step falls through to the
            // catch block below.
            val uploaded = container.api.upload(job.albumId, prepared.filename, prepared.body)
            container.photoRepository.upsert(uploaded)
            recordProvenance(container, job, uploaded.id)

            repo.updateState(jobId, UploadStatus.SUCCESS, 100, null, attempt, tempPath)
            // The temp file is removed only after SUCCESS is stored, and a failed delete is
            // ignored.
            tempPath?.let { runCatching { File(it).delete() } }
            Result.success()
        } catch (e: Exception) {
            val message = describe(e)
            // With MAX_ATTEMPTS 3, attempts 0 and 1 requeue and retry, and attempt 2 stores ERROR
            // with the message and stops.
            if (attempt + 1 >= MAX_ATTEMPTS) {
                repo.updateState(jobId, UploadStatus.ERROR, job.progress, message, attempt, tempPath)
                Result.failure()
            } else {
                // Reset to QUEUED, keeping the temp path.
                repo.updateState(jobId, UploadStatus.QUEUED, job.progress, message, attempt, tempPath)
                Result.retry()
            }
        }
    }

    /**
     * After a successful upload, record the device asset as UPLOADED (or AWAITING_FREE in MOVE mode).
     * No-ops for jobs without provenance.
     */
    private suspend fun recordProvenance(container: AppContainer, job: UploadJobEntity, photoId: String) {
        // Jobs without a device album or asset key have no local asset to mark, so nothing is
        // recorded.
        val deviceAlbumId = job.deviceAlbumId ?: return
        val assetKey = job.assetKey ?: return
        val mode = SyncMode.from(job.syncMode)
        val state = if (mode == SyncMode.MOVE) LocalAssetState.AWAITING_FREE else LocalAssetState.UPLOADED
        // mediaStoreId is the last path segment of the asset key, so a key ending in "/1234" gives
        // 1234; a non-numeric segment gives 0.
        container.syncRepository.recordUploaded(
            deviceAlbumId = deviceAlbumId,
            assetKey = assetKey,
            mediaStoreId = assetKey.substringAfterLast('/').toLongOrNull() ?: 0,
            uri = job.uri,
            displayName = job.filename,
            mimeType = job.mimeType,
            contentHash = job.contentHash,
            serverPhotoId = photoId,
            state = state,
        )
        // MOVE mode frees the local copy right away; offload failures are ignored.
        if (mode == SyncMode.MOVE) {
            // Offload runs only if the asset record is found, and any exception from it is
            // swallowed so the upload still counts as a success.
            container.syncRepository.getAsset(assetKey)?.let { asset ->
                runCatching { container.offloadManager.offload(asset, setOf(photoId)) }
            }
        }
    }

    /**
     * Open the upload body, converting HEIC→JPEG when needed. Returns the body plus any temp file
     * the conversion produced (deleted on success).
     */
    private suspend fun prepareBody(
        source: Uri,
        originalName: String,
        mimeType: String?,
        declaredSize: Long,
        onProgress: (Int) -> Unit,
    ): PreparedBody {
        // Files that need no conversion stream straight from the content resolver, and the stream
        // is opened by the body rather than here.
        if (!HeicConverter.needsConversion(originalName, mimeType)) {
            val body = StreamingRequestBody(
                contentLength = resolveLength(source, declaredSize),
                contentType = mimeType?.toMediaTypeOrNull(),
                openStream = { applicationContext.contentResolver.openInputStream(source)
                    ?: throw IOException("cannot read selected file") },
                onProgress = { sent, total -> onProgress(percent(sent, total)) },
            )
            return PreparedBody(originalName, body)
        }
        // The converted file has a known length, and its path is returned so the caller can delete
        // it after success.
        val converted = HeicConverter.convert(applicationContext, source, originalName)
        val file = converted.file
        val body = StreamingRequestBody(
            contentLength = file.length(),
            contentType = converted.mimeType.toMediaTypeOrNull(),
            openStream = { file.inputStream() },
            onProgress = { sent, total -> onProgress(percent(sent, total)) },
        )
        return PreparedBody(converted.filename, body, file.absolutePath)
    }

    /** Resolve the upload size to declare (needed for Content-Length), probing if not known. */
    private fun resolveLength(source: Uri, declaredSize: Long): Long =
        if (declaredSize > 0) declaredSize
        else runCatching {
            // The size is probed through an asset file descriptor; an exception, a null descriptor
            // or a negative length all yield -1, meaning unknown.
            applicationContext.contentResolver.openAssetFileDescriptor(source, "r")
        }.getOrNull()?.use {
            if (it.length >= 0) it.length else -1L
        } ?: -1L

    private fun onProgress(
        repo: UploadRepository,
        jobId: String,
        filename: String,
        percent: Int,
        attempt: Int,
        tempPath: String?,
    ) {
        // Progress callbacks repeating the same percent skip the database write and the
        // notification update.
        if (percent == lastPercent) return
        lastPercent = percent
        // Blocks the progress callback until the state and notification are updated.
        runBlocking(Dispatchers.IO) {
            repo.updateState(jobId, UploadStatus.RUNNING, percent, null, attempt, tempPath)
            setForeground(foregroundInfo(jobId, filename, percent))
        }
    }

    /**
     * The notification id is jobId.hashCode(), so every update for one job replaces the same
     * notification.
     */
    internal fun foregroundInfo(jobId: String, filename: String, percent: Int): ForegroundInfo {
        val notification = NotificationCompat.Builder(applicationContext, GaloApplication.UPLOAD_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Загрузка в galo")
            .setContentText(filename)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(100, percent, percent == 0)
            .build()
        return ForegroundInfo(
            jobId.hashCode(),
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
    }

    /**
     * API errors are mapped to a user message; other exceptions use their own message or a fixed
     * fallback text.
     */
    private fun describe(e: Exception): String = when (e) {
        is ApiException -> ErrorMapper.userMessage(e.error)
        else -> e.message ?: "Ошибка загрузки"
    }

    /**
     * For example, 512 of 2048 bytes gives 25; an unknown or zero total gives 0, which shows as
     * indeterminate.
     */
    private fun percent(sent: Long, total: Long): Int =
        if (total > 0) (sent * 100 / total).toInt().coerceIn(0, 100) else 0

    /**
     * tempPath stays null when the file was streamed unconverted.
     */
    private data class PreparedBody(
        val filename: String,
        val body: StreamingRequestBody,
        val tempPath: String? = null,
    )

    private companion object {
        /**
         * This counts total runs, including the first, before the job is marked ERROR.
         */
        const val MAX_ATTEMPTS = 3
    }
}
