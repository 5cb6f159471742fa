package com.torterex.android.data.sync

import android.content.Context
import android.net.Uri
import com.torterex.android.data.db.dao.SyncDao
import com.torterex.android.data.db.entity.DeviceAssetEntity
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Re-downloads the originals of offloaded files, writing them back IN
 * PLACE at their original `content://` URI, and marks each restored asset
 * LOCAL. Never moves or renames.
 */
class RestoreManager(
    private val context: Context,
    private val dao: SyncDao,
    private val fetcher: OriginalFetcher,
    /** The lock [SyncCoordinator] reconciles under. */
    private val lock: Mutex,
) {
    /**
     * Restores every asset that has a server photo. Free-space friendly: it
     * stops rather than filling the device.
     */
    suspend fun restore(assets: List<DeviceAssetEntity>): RestoreReport =
        withContext(Dispatchers.IO) {
            var restored = 0
            var bytes = 0L
            var needsConsent = 0
            for (a in assets) {
                // State is not checked here; restoreTargets is the filter that also requires
                // PREVIEW.
                val photoId = a.serverPhotoId ?: continue
                // A failed fetch or an empty body skips the asset uncounted and leaves its state
                // unchanged.
                val data = runCatching { fetcher.fetch(photoId) }.getOrNull()
                if (data == null || data.isEmpty()) continue
                // Checked per asset, not for the whole list: a 5 MB original with 4 MB free ends
                // the run with outOfSpace set, and the counts so far are kept.
                if (!canRestore(data.size.toLong(), availableBytes())) {
                    return@withContext RestoreReport(restored, bytes, needsConsent, outOfSpace = true)
                }
                try {
                    // Under the sync lock: a reconcile never hashes a file while it is rewritten.
                    lock.withLock {
                        writeInPlace(Uri.parse(a.uri), data)
                        dao.markState(a.assetKey, "LOCAL")
                    }
                    restored++
                    bytes += data.size
                } catch (e: SecurityException) {
                    // No write access to the original: counted, not aborted.
                    needsConsent++
                } catch (e: Exception) {
                    // Write failure: the asset's state is left unchanged so a
                    // later pass retries it.
                }
            }
            return@withContext RestoreReport(restored, bytes, needsConsent, outOfSpace = false)
        }

    /**
     * This measures the cache directory's volume. Any failure reads as 0, so the next non-empty
     * download stops the run.
     */
    fun availableBytes(): Long =
        runCatching { context.cacheDir.usableSpace }.getOrDefault(0L)

    fun canRestore(requiredBytes: Long, availableBytes: Long): Boolean =
        Companion.canRestore(requiredBytes, availableBytes)

    private fun writeInPlace(uri: Uri, data: ByteArray) {
        // A null descriptor raises IllegalStateException, which the caller's generic catch treats
        // as a retryable write failure.
        context.contentResolver.openFileDescriptor(uri, "rwt")
            ?.use { pfd ->
                // "t" truncates: a PREVIEW→LOCAL write must not inherit any
                // trailing bytes from the image it replaced.
                FileOutputStream(pfd.fileDescriptor).use { it.write(data) }
            }
            ?: error("cannot open $uri")
    }

    /**
     * Pure rules with no Context, callable without an instance.
     */
    companion object {
        /** Assets a restore should touch: in PREVIEW state AND mapped to a server object. */
        fun restoreTargets(assets: List<DeviceAssetEntity>): List<DeviceAssetEntity> =
            assets.filter { it.serverPhotoId != null && it.state == "PREVIEW" }

        /** True only if free space can absorb the download. */
        fun canRestore(requiredBytes: Long, availableBytes: Long): Boolean =
            availableBytes >= requiredBytes
    }
}
