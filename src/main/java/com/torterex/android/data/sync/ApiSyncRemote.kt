/*
 * Forwards each sync operation to the matching GaloApi call with its arguments unchanged, so
 * results and any thrown exceptions reach the caller directly.
 */
package com.torterex.android.data.sync

import com.torterex.android.data.network.GaloApi

/** Реализация [SyncRemote] поверх эндпоинтов [GaloApi]. */
class ApiSyncRemote(private val api: GaloApi) : SyncRemote {

    override suspend fun serverChecksums(serverAlbumId: String): Map<String, String> =
        api.albumChecksums(serverAlbumId)

    override suspend fun renamePhoto(photoId: String, newName: String) {
        api.renamePhoto(photoId, newName)
    }

    override suspend fun deletePhoto(photoId: String) {
        api.deletePhoto(photoId)
    }

    /**
     * All ids move in one request rather than one per photo.
     */
    override suspend fun movePhotos(photoIds: List<String>, serverAlbumId: String) {
        api.movePhotos(photoIds, serverAlbumId)
    }
}
