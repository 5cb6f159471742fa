package com.torterex.android.data.media

import android.content.Context
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.torterex.android.domain.model.DeviceAlbum
import com.torterex.android.domain.model.DeviceMedia
import com.torterex.android.domain.model.MediaKind

/** Reads the device photo/video library via MediaStore and deletes items from it. */
class MediaStoreDeviceSource(
    private val context: Context,
) {

    /**
     * Each call queries both collections again, with no caching between calls.
     */
    fun albums(): List<DeviceAlbum> = DeviceMediaMapping.albums(allMedia())

    /**
     * Filtering happens in memory after the full query, and an empty albumId matches items with no
     * bucket id.
     */
    fun items(albumId: String): List<DeviceMedia> = allMedia().filter { it.albumId == albumId }

    /** Consent intent for deleting; null on pre-R, when empty or on failure. */
    fun deleteConsent(uris: List<Uri>): IntentSender? {
        // createDeleteRequest is only available from Android R, so older levels get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || uris.isEmpty()) return null
        return runCatching {
            MediaStore.createDeleteRequest(context.contentResolver, uris).intentSender
        }.getOrNull()
    }

    /** Deletes rows directly and returns how many were deleted; failed deletes count as zero. */
    fun delete(uris: List<Uri>): Int = uris.sumOf { uri ->
        runCatching { context.contentResolver.delete(uri, null, null) }.getOrDefault(0)
    }

    /**
     * Images come before videos and no sort order is requested, so order within each list is
     * whatever MediaStore returns.
     */
    private fun allMedia(): List<DeviceMedia> =
        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaKind.IMAGE) +
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaKind.VIDEO)

    /**
     * Any query failure, including a missing permission, yields an empty list instead of throwing.
     */
    private fun query(collection: Uri, kind: MediaKind): List<DeviceMedia> = runCatching {
        context.contentResolver.query(
            collection,
            DeviceMediaMapping.projection,
            null,
            null,
            null,
        )?.use { cursor -> DeviceMediaMapping.mediaFromCursor(cursor, collection, kind) }
    }.getOrNull().orEmpty()
}
