package com.torterex.android.domain.model

/**
 * Metadato del carrete LOCAL por carpeta: [deviceAlbumId] es el id de la carpeta,
 * [displayName] el alias opcional y [coverUri] la portada opcional.
 */
data class DeviceAlbumMeta(
    val deviceAlbumId: String,
    val displayName: String?,
    val coverUri: String?,
)
