package com.torterex.android.ui.albums

import com.torterex.android.domain.model.Album
import com.torterex.android.domain.model.DeviceAlbum
import com.torterex.android.domain.model.SyncMode
import com.torterex.android.domain.sync.AlbumSyncProgress

/**
 * One entry in the unified Albums tab. Each variant carries a [key] that identifies it in the list.
 */
sealed interface AlbumListItem {
    /**
     * Keys must be unique across both variants; the type prefix keeps a device album and a server
     * album that share an id apart.
     */
    val key: String

    /** An album that exists on this device. */
    data class DeviceAlbumItem(
        val album: DeviceAlbum,
        /** Title of the linked server album, if any. */
        val linkedServerTitle: String?,
        /** The sync rule on this device, controlling whether/where the album syncs. */
        val mode: SyncMode,
        /** Upload progress while the album is actively syncing; null when not actively syncing. */
        val progress: AlbumSyncProgress? = null,
    ) : AlbumListItem {
        /**
         * For example, album id 42 yields "device:42", never equal to the server key "server:42".
         */
        override val key: String get() = "device:${album.id}"
    }

    /** An album that exists on the server. */
    data class ServerAlbum(
        val album: Album,
        /** Names of the device albums this server album is linked to locally (0..n). */
        val linkedDeviceNames: List<String>,
    ) : AlbumListItem {
        override val key: String get() = "server:${album.id}"
    }
}
