package com.torterex.android.domain.attributes

import com.torterex.android.domain.model.Album
import com.torterex.android.domain.model.DeviceAlbum

/**
 * Origem dos dados de um álbum para resolução centralizada de atributos.
 */
sealed interface AlbumAttributeSource {
    /**
     * A null role grants no edit rights, so sharing stays off even when linked.
     */
    data class Local(
        val device: DeviceAlbum,
        val title: String,
        val coverUrl: String?,
        val linkedServer: Album?,
        val role: String?,
    ) : AlbumAttributeSource

    data class Server(
        val album: Album,
        val role: String,
    ) : AlbumAttributeSource
}
