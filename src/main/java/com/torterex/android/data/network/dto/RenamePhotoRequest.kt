/*
 * Serializable request body holding a single filename, encoded under the JSON key
 * original_filename.
 */
package com.torterex.android.data.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RenamePhotoRequest(
    @SerialName("original_filename") val originalFilename: String,
)
