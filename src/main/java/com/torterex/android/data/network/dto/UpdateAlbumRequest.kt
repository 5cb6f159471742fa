package com.torterex.android.data.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so one request can carry any subset of album changes.
 */
@Serializable
data class UpdateAlbumRequest(
    /** Cambia el título si no es null. */
    val title: String? = null,
    /** Cambia la descripción si no es null. */
    val description: String? = null,
    /** Establece la foto de cubierta. */
    @SerialName("cover_photo_id") val coverPhotoId: String? = null,
    /** Si true, quita la foto de cubierta. */
    @SerialName("clear_cover") val clearCover: Boolean? = null
)
