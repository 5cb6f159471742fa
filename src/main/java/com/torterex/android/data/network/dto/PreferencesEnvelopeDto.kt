/*
 * Unwraps a JSON "preferences" key; if it is absent, an empty PreferencesDto with null photoInfo
 * is used.
 */
package com.torterex.android.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PreferencesEnvelopeDto(
    val preferences: PreferencesDto = PreferencesDto(),
)
