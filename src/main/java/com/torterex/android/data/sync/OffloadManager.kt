package com.torterex.android.data.sync

import android.content.ContentValues
import android.content.Context
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.torterex.android.data.db.dao.SyncDao
import com.torterex.android.data.db.entity.DeviceAssetEntity
import com.torterex.android.data.media.PreviewGenerator
import com.torterex.android.domain.model.MediaKind
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Replaces a synced asset on the device with a small preview once its server
 * copy is confirmed. Photos are rewritten **in the same `content://` Uri**
 * (opened `rwt` → truncate), so the gallery entry keeps its Uri while the
 * stored bytes shrink. Videos are deleted and replaced by a small preview
 * **image** in the same folder. Both previews carry a [Provenance] stamp.
 *
 * An asset whose server photo id is not among the live server photo ids
 * produces a non-`Done` result and is left untouched.
 *
 * Work is serialized by [mutex] so two offloads never interleave the
 * same-Uri `rwt` truncate-write or the temp-file generate.
 */
class OffloadManager(
    private val context: Context,
    private val dao: SyncDao,
) : AssetOffloader {

    private val mutex = Mutex()

    override suspend fun offload(
        asset: DeviceAssetEntity,
        liveServerPhotoIds: Set<String>,
    ): OffloadResult {
        // Copied to a local so the null check smart-casts it for the membership test.
        val serverPhotoId = asset.serverPhotoId

        // Gate: the asset must have a server copy that is currently live.
        if (serverPhotoId == null || serverPhotoId !in liveServerPhotoIds) {
            Log.i(TAG, "skip offload ${asset.assetKey}: no confirmed server copy")
            return OffloadResult.NotOnServer
        }

        return withContext(Dispatchers.IO) {
            // The lock is taken on the IO dispatcher, so the waits and the blocking file work stay
            // off the caller's thread.
            mutex.withLock {
                try {
                    val uri = Uri.parse(asset.uri)
                    val syncedAlbum = dao.getSyncedAlbum(asset.deviceAlbumId)
                    val albumId = syncedAlbum?.serverAlbumId
                    val mode = syncedAlbum?.mode

                    val result = if (kindOf(asset.mimeType) == MediaKind.VIDEO) {
                        offloadVideo(asset, uri, albumId, mode)
                    } else {
                        offloadPhoto(asset, uri, albumId, mode)
                    }
                    Log.i(TAG, "offload ${asset.assetKey}: $result")
                    result
                } catch (e: Throwable) {
                    Log.w(TAG, "offload ${asset.assetKey} failed", e)
                    OffloadResult.Failed
                }
            }
        }
    }

    /**
     * Returns null below API 30 or for an empty list, so callers must handle having no consent
     * prompt.
     */
    fun writeConsent(uris: List<Uri>): IntentSender? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && uris.isNotEmpty())
            MediaStore.createWriteRequest(context.contentResolver, uris).intentSender
        else null

    fun deleteConsent(uris: List<Uri>): IntentSender? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && uris.isNotEmpty())
            MediaStore.createDeleteRequest(context.contentResolver, uris).intentSender
        else null

    // ------------------------------------------------------------------ images

    /**
     * Shrink the original in place. Date-taken is carried over from the
     * original's EXIF so the slimmed original keeps its capture date.
     */
    private suspend fun offloadPhoto(
        asset: DeviceAssetEntity,
        uri: Uri,
        serverAlbumId: String?,
        syncMode: String?,
    ): OffloadResult {
        val preview = PreviewGenerator.tempPreviewFile(context, asset.assetKey)
        // Read the original's EXIF before it is overwritten so the date-taken
        // can be copied onto the preview.
        val exif = runCatching {
            context.contentResolver.openInputStream(uri)?.use { ExifInterface(it) }
        }.getOrNull()
        if (!PreviewGenerator.generate(context, uri, MediaKind.IMAGE, preview)) return OffloadResult.Failed
        ProvenanceStamp.copyDateTaken(exif, preview)
        ProvenanceStamp.write(preview, provenanceOf(asset, serverAlbumId, syncMode))
        try {
            writeInPlace(uri, preview)
            // The state moves to PREVIEW only after the truncate-write finished without throwing.
            markPreview(asset)
            return OffloadResult.Done
        } catch (_: SecurityException) {
            // Returns the Uri so the caller can build a request with writeConsent and retry after
            // the user grants access.
            return OffloadResult.NeedsWriteConsent(listOf(uri))
        } finally {
            // The temp file is removed on success, on consent and on any error thrown from the
            // write.
            preview.delete()
        }
    }

    /**
     * "rwt" = read + write + TRUNCATE: the gallery entry keeps its Uri while a
     * small preview replaces the bytes behind it.
     */
    private fun writeInPlace(uri: Uri, preview: File) {
        // A null descriptor becomes an IllegalStateException, which offload turns into Failed.
        val pfd = context.contentResolver.openFileDescriptor(uri, "rwt")
            ?: throw IllegalStateException("cannot open $uri")
        pfd.use { descriptor ->
            FileOutputStream(descriptor.fileDescriptor).use { out ->
                preview.inputStream().use { it.copyTo(out) }
            }
        }
    }

    // ------------------------------------------------------------------ videos

    /**
     * The original video is deleted and replaced with a small JPEG preview in
     * the same gallery folder. Without permission to delete, delete consent is
     * requested instead.
     */
    private suspend fun offloadVideo(
        asset: DeviceAssetEntity,
        uri: Uri,
        serverAlbumId: String?,
        syncMode: String?,
    ): OffloadResult {
        val poster = PreviewGenerator.tempPreviewFile(context, asset.assetKey)
        if (!PreviewGenerator.generate(context, uri, MediaKind.VIDEO, poster)) return OffloadResult.Failed
        ProvenanceStamp.write(poster, provenanceOf(asset, serverAlbumId, syncMode))
        // Read the folder before the delete, because the row and its relative path are gone
        // afterwards.
        val dir = relativePathOf(uri) // keep the poster in the same album folder
        try {
            // Delete runs before the poster is inserted, so a missing delete permission returns
            // consent before any poster row exists.
            context.contentResolver.delete(uri, null, null) // may throw → no consent yet
            return if (insertPoster(asset, poster, dir) != null) {
                markPreview(asset)
                OffloadResult.Done
            } else {
                OffloadResult.Failed
            }
        } catch (_: SecurityException) {
            return OffloadResult.NeedsDeleteConsent(listOf(uri))
        } finally {
            poster.delete()
        }
    }

    /** Insert the reduced video frame as a small JPEG into the original's folder. */
    private fun insertPoster(asset: DeviceAssetEntity, poster: File, relativePath: String): Uri? {
        // Drops only the last extension: "clip.final.mp4" becomes "clip.final-preview.jpg"; a name
        // without a dot keeps its whole name.
        val name = asset.displayName.substringBeforeLast('.') + "-preview.jpg"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
            // IS_PENDING = 1 hides the new row from other apps until its bytes are written; it is
            // reset to 0 below.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val dest = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: return null
        context.contentResolver.openOutputStream(dest)?.use { out ->
            poster.inputStream().use { it.copyTo(out) }
        }
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        context.contentResolver.update(dest, values, null, null)
        return dest
    }

    /** The gallery folder a media row lives in (e.g. "DCIM/Camera/"), or "DCIM/" when unknown. */
    private fun relativePathOf(uri: Uri): String {
        val path = runCatching {
            context.contentResolver.query(
                uri, arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null, null,
            )?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()
        // A failed query, a missing row, or a null or blank path all fall back to "DCIM/".
        return path.orEmpty().ifBlank { "DCIM/" }
    }

    // ------------------------------------------------------------------ shared

    private fun provenanceOf(asset: DeviceAssetEntity, serverAlbumId: String?, syncMode: String?) = Provenance(
        serverAlbumId = serverAlbumId,
        serverPhotoId = asset.serverPhotoId,
        originalHash = asset.contentHash,
        deviceAlbumId = asset.deviceAlbumId,
        mode = syncMode ?: "MOVE",
        assetKey = asset.assetKey,
    )

    private suspend fun markPreview(asset: DeviceAssetEntity) {
        dao.markState(asset.assetKey, "PREVIEW")
    }

    /**
     * A null or non-video MIME type is treated as an image and takes the in-place rewrite path.
     */
    private fun kindOf(mimeType: String?): MediaKind =
        if (mimeType != null && mimeType.startsWith("video/")) MediaKind.VIDEO else MediaKind.IMAGE

    private companion object {
        const val TAG = "OffloadManager"
    }
}
