package com.torterex.android.domain.attributes

import com.torterex.android.domain.model.DeviceMedia

/**
 * Resolve a origem canônica de uma foto: órfã, do servidor (quando há um id
 * de servidor não vazio) ou local.
 */
object PhotoAttributeResolver {
    fun resolve(
        media: DeviceMedia,
        serverPhotoId: String?,
        orphaned: Boolean = false,
    ): PhotoAttributeSource =
        when {
            // Orphaned wins even when a server id is present. A blank id such as "  " falls
            // through to Local.
            orphaned -> PhotoAttributeSource.Orphaned(media)
            !serverPhotoId.isNullOrBlank() -> PhotoAttributeSource.Server(serverPhotoId)
            else -> PhotoAttributeSource.Local(media)
        }
}
