/*
 * Converts MediaStore query rows into DeviceMedia values and groups those values into DeviceAlbum
 * entries. The projection lists exactly the columns that mediaFromCursor resolves, so a cursor
 * missing any of them throws before a row is read. albums works on the resulting list: it groups
 * items by album id, derives a name, count, cover and newest timestamp for each group, and sorts
 * the groups by lowercased name.
 */
package com.torterex.android.data.media

import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.torterex.android.domain.model.DeviceAlbum
import com.torterex.android.domain.model.DeviceMedia
import com.torterex.android.domain.model.MediaKind

/** Mapping from MediaStore cursor rows to media and from media to albums. */
object DeviceMediaMapping {

    /**
     * Each entry here is looked up with getColumnIndexOrThrow in mediaFromCursor, so dropping one
     * makes that call throw IllegalArgumentException.
     */
    val projection: Array<String> = arrayOf(
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.MIME_TYPE,
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.DATE_MODIFIED,
        MediaStore.MediaColumns.DATE_TAKEN,
        MediaStore.MediaColumns.BUCKET_ID,
        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
        MediaStore.MediaColumns.RELATIVE_PATH,
        MediaStore.MediaColumns.WIDTH,
        MediaStore.MediaColumns.HEIGHT,
    )

    /**
     * Reads rows from the cursor's current position with moveToNext and leaves closing the cursor
     * to the caller. Each item's uri is the collection uri with the row id appended, so id 42
     * gives that collection's uri plus /42. A null bucket id becomes an empty string, which puts
     * all such rows in one album.
     */
    fun mediaFromCursor(cursor: Cursor, collection: Uri, kind: MediaKind): List<DeviceMedia> {
        // Column indices are resolved once per cursor instead of per row.
        val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
        val displayNameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
        val mimeTypeCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
        val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
        val dateModifiedCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
        val dateTakenCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
        val bucketIdCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_ID)
        val bucketNameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
        val relativePathCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
        val widthCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH)
        val heightCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT)
        val result = ArrayList<DeviceMedia>(cursor.count)
        while (cursor.moveToNext()) {
            val id = cursor.getLong(idCol)
            result.add(
                DeviceMedia(
                    id = id,
                    uri = ContentUris.withAppendedId(collection, id).toString(),
                    albumId = cursor.getString(bucketIdCol) ?: "",
                    albumName = cursor.getString(bucketNameCol).orEmpty(),
                    displayName = cursor.getString(displayNameCol).orEmpty(),
                    mimeType = cursor.getString(mimeTypeCol),
                    size = cursor.getLong(sizeCol),
                    width = cursor.getInt(widthCol),
                    height = cursor.getInt(heightCol),
                    dateModified = cursor.getLong(dateModifiedCol),
                    dateTaken = if (cursor.isNull(dateTakenCol)) null else cursor.getLong(dateTakenCol),
                    relativePath = cursor.getString(relativePathCol).orEmpty(),
                    kind = kind,
                ),
            )
        }
        return result
    }

    fun albums(media: List<DeviceMedia>): List<DeviceAlbum> = media
        .groupBy { it.albumId }
        .map { (id, items) ->
            val newest = items.maxByOrNull { it.dateTaken ?: (it.dateModified * 1000) }
            // Groups from groupBy are never empty, so first() does not throw. relativePath comes
            // from the earliest row in cursor order, and a group whose names are all blank gets
            // the fallback name.
            DeviceAlbum(
                id = id,
                name = items.firstOrNull { it.albumName.isNotBlank() }?.albumName
                    .orEmpty()
                    .ifBlank { "Без названия" },
                itemCount = items.size,
                coverUri = newest?.uri,
                relativePath = items.first().relativePath,
                updatedAtMillis = newest?.let { it.dateTaken ?: (it.dateModified * 1000) },
            )
        }
        .sortedBy { it.name.lowercase() }
}
