/*
 * Decodes a preferences JSON object; a missing photo_info key leaves photoInfo null.
 */
package com.torterex.android.data.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PreferencesDto(
    @SerialName("photo_info") val photoInfo: PhotoInfoPrefsDto? = null,
)
