package com.torterex.android.domain.model

/**
 * Grupo del carrete para mostrar en la rejilla. Es el análogo local de [Album]; el alias
 * por carpeta vive en [DeviceAlbumMeta].
 *
 * [id] identifica la carpeta, [relativePath] es su ruta relativa y [coverUri] la URI del
 * fichero de portada (null si no hay).
 */
data class DeviceAlbum(
    val id: String,
    val name: String,
    val itemCount: Int,
    val coverUri: String?,
    val relativePath: String,
    val updatedAtMillis: Long? = null,
)
