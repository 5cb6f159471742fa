/*
 * Wraps a single photo; decoding fails when the photo key is absent.
 */
package com.torterex.android.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PhotoEnvelopeDto(
    val photo: PhotoDto,
)
