/*
 * Runs a gallery check with index recovery for every linked or indexed device album, then requeues
 * pending uploads. A failure in any step makes the run report retry so that WorkManager runs it
 * again.
 */
package com.torterex.android.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.torterex.android.GaloApplication
import kotlinx.coroutines.flow.first

class SyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        val container =
            (applicationContext as? GaloApplication)?.container ?: return ListenableWorker.Result.failure()
        val repository = container.syncRepository

        val links = try {
            // Only the first emission of the links flow is read, and a failure there retries.
            repository.observeLinks().first()
        } catch (_: Throwable) {
            return ListenableWorker.Result.retry()
        }
        // A failed index lookup counts as no albums, and the set drops albums that are both linked
        // and indexed.
        val galleryIds = (links.map { it.deviceAlbumId } + runCatching {
            repository.indexedAlbumIds()
        }.getOrDefault(emptyList())).toSet()
        var needsRetry = false
        for (deviceAlbumId in galleryIds) {
            // Each album is checked on its own, so one failure does not stop the rest.
            runCatching { container.syncCheck.checkGallery(deviceAlbumId, recoverIndex = true) }
                .onFailure { needsRetry = true }
        }
        // Requeue pending uploads as well.
        runCatching { container.uploadRepository.requeuePending() }.onFailure { needsRetry = true }
        return if (needsRetry) ListenableWorker.Result.retry() else ListenableWorker.Result.success()
    }
}
