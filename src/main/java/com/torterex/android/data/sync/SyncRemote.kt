/*
 * Declares the suspend server calls that sync uses: per-album checksums, photo rename, delete, and
 * batch move.
 */
package com.torterex.android.data.sync

interface SyncRemote {
    suspend fun serverChecksums(serverAlbumId: String): Map<String, String>
    suspend fun renamePhoto(photoId: String, newName: String)
    suspend fun deletePhoto(photoId: String)
    suspend fun movePhotos(photoIds: List<String>, serverAlbumId: String)
}
